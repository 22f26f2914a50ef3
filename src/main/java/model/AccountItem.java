package model;

/**
 * A row of the category list: the category, whether it is active and its task count.
 */
public class AccountItem {

    private final String id;
    private final String name;
    private final String activeFlag;
    private final String amount;

    public AccountItem(String id, String name, String activeFlag, String amount) {
        this.id = id;
        this.name = name;
        this.activeFlag = activeFlag;
        this.amount = amount;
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

    public String getAmount() {
        return amount;
    }
}
