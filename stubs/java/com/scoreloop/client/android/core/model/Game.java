/*
 * Stand-in for Scoreloop core's Game: the game a session belongs to, known by its identifier.
 */
package com.scoreloop.client.android.core.model;

public class Game {
    private final String identifier;

    Game(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
