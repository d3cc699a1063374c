/*
 * Stand-in for Play Games' LeaderboardScoreRef: one row of a score buffer's DataHolder.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.Player;

/**
 * Getters read the holder's row when called, so they throw once the holder is closed.
 */
public final class LeaderboardScoreRef {
    private final DataHolder holder;
    private final int row;

    public LeaderboardScoreRef(DataHolder holder, int row) {
        this.holder = holder;
        this.row = row;
    }

    public Player getScoreHolder() {
        return new Player(holder.getString("player_id", row), holder.getString("player_name", row));
    }

    public long getRawScore() {
        return holder.getLong("raw_score", row);
    }

    public String getDisplayScore() {
        return holder.getString("display_score", row);
    }

    public long getRank() {
        return holder.getLong("rank", row);
    }
}
