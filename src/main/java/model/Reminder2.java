package model;

/**
 * A task as the main list and the widget show it. All values are the stored strings, plus the
 * date group label (Overdue, Today, ...) and the due text computed for display.
 */
public class Reminder2 {

    private final String id;
    private final String text;
    private final String date;
    private final String time;
    private final String repeatType;
    private final String completedFlag;
    private final String createdTimestamp;
    private final String modifiedTimestamp;
    private final String dateTag;
    private final String dueText;

    public Reminder2(String id, String text, String date, String time, String repeatType, String completedFlag,
                     String createdTimestamp, String modifiedTimestamp, String dateTag, String dueText) {
        this.id = id;
        this.text = text;
        this.date = date;
        this.time = time;
        this.repeatType = repeatType;
        this.completedFlag = completedFlag;
        this.createdTimestamp = createdTimestamp;
        this.modifiedTimestamp = modifiedTimestamp;
        this.dateTag = dateTag;
        this.dueText = dueText;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getRepeatType() {
        return repeatType;
    }

    public String getCompletedFlag() {
        return completedFlag;
    }

    public String getCreatedTimestamp() {
        return createdTimestamp;
    }

    public String getDateTag() {
        return dateTag;
    }

    public String getDueText() {
        return dueText;
    }
}
