package model;

/**
 * A row of the category list: the category, whether it is active and its task count.
 */
public class AccountItem {

    private final String id;
    private final String name;
    private final String activeFlag;
    private final String taskCount;

    public AccountItem(String id, String name, String activeFlag, String taskCount) {
        this.id = id;
        this.name = name;
        this.activeFlag = activeFlag;
        this.taskCount = taskCount;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getActiveFlag() {
        return activeFlag;
    }

    public String getTaskCount() {
        return taskCount;
    }
}
