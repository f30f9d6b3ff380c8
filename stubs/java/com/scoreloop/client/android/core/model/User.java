/*
 * Stand-in for Scoreloop core's User: the player of a session, known by its identifier.
 */
package com.scoreloop.client.android.core.model;

public class User {
    private final String identifier;

    User(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
