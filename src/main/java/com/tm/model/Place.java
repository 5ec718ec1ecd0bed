package com.tm.model;

/**
 * A place the user has set up (home or work), by the name it is shown under.
 */
public class Place {

    /** The places that can be set up. */
    public enum PlaceType {
        HOME, WORK
    }

    public final String name;

    public Place(String name) {
        this.name = name;
    }
}
