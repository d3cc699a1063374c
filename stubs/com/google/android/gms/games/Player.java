/*
 * Stand-in for Play Games' Player: a player's id and display name.
 */
package com.google.android.gms.games;

public final class Player {
    private final String id;
    private final String name;

    public Player(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getPlayerId() {
        return id;
    }

    public String getDisplayName() {
        return name;
    }
}
