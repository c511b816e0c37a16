package com.openfeint.api.resource;

/** Stand-in for an OpenFeint player (a game's social server): the members the Java side reads. */
public class User {
    public String name;
    public String profilePictureUrl;
    private final String id;

    User(String id, String name, String profilePictureUrl) {
        this.id = id;
        this.name = name;
        this.profilePictureUrl = profilePictureUrl;
    }

    public String userID() {
        return id;
    }
}
