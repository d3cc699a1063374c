/*
 * Stand-in for Play Games' LeaderboardVariant: the collection values a score load takes.
 */
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {
    public static final int COLLECTION_PUBLIC = 0;
    public static final int COLLECTION_SOCIAL = 1;

    private LeaderboardVariant() {}
}
