/*
 * Stand-in for Play Games' Achievements API. It keeps each player's achievements: the ones
 * unlocked and the steps of incremental ones (which never go down).
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Achievements {
    private final Map<String, Set<String>> unlocked = new HashMap<>();
    private final Map<String, Map<String, Integer>> steps = new HashMap<>();

    public synchronized void unlockImmediate(GoogleApiClient client, String id) {
        unlocked.computeIfAbsent(client.signedInPlayer().getPlayerId(), p -> new HashSet<>()).add(id);
    }

    public synchronized void incrementImmediate(GoogleApiClient client, String id, int numSteps) {
        progress(client).merge(id, numSteps, Integer::sum);
    }

    public synchronized void setStepsImmediate(GoogleApiClient client, String id, int numSteps) {
        progress(client).merge(id, numSteps, Math::max);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS")
                .putExtra("player", client.signedInPlayer().getPlayerId());
    }

    private Map<String, Integer> progress(GoogleApiClient client) {
        return steps.computeIfAbsent(client.signedInPlayer().getPlayerId(), p -> new HashMap<>());
    }

    /** What a player has unlocked, as the Play Games app shows it. */
    public synchronized Set<String> unlockedBy(String playerId) {
        return new HashSet<>(unlocked.getOrDefault(playerId, new HashSet<>()));
    }

    /** A player's steps in an incremental achievement, as the Play Games app shows them. */
    public synchronized int stepsOf(String playerId, String id) {
        return steps.getOrDefault(playerId, new HashMap<>()).getOrDefault(id, 0);
    }
}
