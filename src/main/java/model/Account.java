package model;

/**
 * A category (account) as the main screen's tabs hold it.
 */
public class Account {

    private final String id;
    private final String name;

    public Account(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }
}
