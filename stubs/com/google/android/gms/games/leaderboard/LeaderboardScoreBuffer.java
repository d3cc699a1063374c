/*
 * Stand-in for Play Games' LeaderboardScoreBuffer: a window of ranked scores (rows of its
 * DataHolder) and the query it answers, which stays after release() so that more can be loaded.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataHolder;

public final class LeaderboardScoreBuffer {
    public final DataHolder mDataHolder;
    final String leaderboardId;
    final int span;
    final int collection;
    final int start;
    final int end;

    LeaderboardScoreBuffer(DataHolder dataHolder, String leaderboardId, int span, int collection, int start, int end) {
        mDataHolder = dataHolder;
        this.leaderboardId = leaderboardId;
        this.span = span;
        this.collection = collection;
        this.start = start;
        this.end = end;
    }

    public int getCount() {
        return mDataHolder.getCount();
    }

    public void release() {
        mDataHolder.close();
    }
}
