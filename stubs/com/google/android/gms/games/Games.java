/*
 * Stand-in for Play Games services (reached through the Play services app, which this host
 * lacks): the Games API and its parts. What they keep (achievements, scores) is this device's,
 * kept per player for as long as the process lives.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.video.Videos;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Players Players = new Players();
    public static final Videos Videos = new Videos();

    private Games() {}
}
