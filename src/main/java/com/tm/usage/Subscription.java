package com.tm.usage;

/**
 * A subscription (SIM or Wi-Fi) whose usage a card shows: its id, its type and the name the user
 * knows it by, if any.
 */
public class Subscription {

    private final int id;
    private final int type;
    private final String name;

    public Subscription(int id, int type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean hasName() {
        return name != null && !name.isEmpty();
    }
}
