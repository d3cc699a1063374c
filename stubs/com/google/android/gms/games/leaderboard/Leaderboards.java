/*
 * Stand-in for Play Games' Leaderboards API. It keeps every score submitted, with its player and
 * time; a load ranks each player's best score (higher is better) in the time span asked for
 * (daily and weekly as the last 24 hours and 7 days here) and answers a window of them, with rank,
 * display score and holder. This device has no friends lists, so both collections hold every
 * player who submitted here.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Leaderboards {
    public interface LoadScoresResult extends Result {
        LeaderboardScoreBuffer getScores();
    }

    private static final long DAY = 24L * 60 * 60 * 1000;
    static final String[] COLUMNS = {"player_id", "player_name", "raw_score", "display_score", "rank"};

    private static final class Submission {
        final Player player;
        final long score;
        final long time = System.currentTimeMillis();

        Submission(Player player, long score) {
            this.player = player;
            this.score = score;
        }
    }

    private final Map<String, List<Submission>> submissions = new HashMap<>();

    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Submission submission = new Submission(client.signedInPlayer(), score);
        submissions.computeIfAbsent(leaderboardId, id -> new ArrayList<>()).add(submission);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS")
                .putExtra("player", client.signedInPlayer().getPlayerId());
    }

    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        client.signedInPlayer(); // throws when not connected, as Play services does
        return load(leaderboardId, span, leaderboardCollection, 0, maxResults);
    }

    public synchronized PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        String playerId = client.signedInPlayer().getPlayerId();
        List<Submission> ranked = ranked(leaderboardId, span);
        int at = 0;
        while (at < ranked.size() && !ranked.get(at).player.getPlayerId().equals(playerId))
            at++;
        int start = at == ranked.size() ? 0 : Math.max(0, Math.min(at - maxResults / 2, ranked.size() - maxResults));
        return load(leaderboardId, span, leaderboardCollection, start, start + maxResults);
    }

    /** pageDirection 0 extends the buffer to the next (lower) scores, 1 to the previous ones. */
    public PendingResult<LoadScoresResult> loadMoreScores(GoogleApiClient client, LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        client.signedInPlayer();
        return pageDirection == 0
                ? load(buffer.leaderboardId, buffer.span, buffer.collection, buffer.start, buffer.end + maxResults)
                : load(buffer.leaderboardId, buffer.span, buffer.collection, Math.max(0, buffer.start - maxResults), buffer.end);
    }

    private synchronized PendingResult<LoadScoresResult> load(String leaderboardId, int span, int collection, int start, int end) {
        List<Submission> ranked = ranked(leaderboardId, span);
        end = Math.max(start, Math.min(end, ranked.size()));
        List<Object[]> rows = new ArrayList<>();
        for (int i = start; i < end; i++) {
            Submission s = ranked.get(i);
            int rank = i;
            while (rank > 0 && ranked.get(rank - 1).score == s.score)
                rank--;
            rows.add(new Object[] {s.player.getPlayerId(), s.player.getDisplayName(), s.score,
                    NumberFormat.getIntegerInstance().format(s.score), (long) rank + 1});
        }
        final LeaderboardScoreBuffer scores = new LeaderboardScoreBuffer(new DataHolder(COLUMNS, rows),
                leaderboardId, span, collection, start, end);
        final Status status = new Status(GamesStatusCodes.STATUS_OK);
        return new PendingResult<>(new LoadScoresResult() {
            public LeaderboardScoreBuffer getScores() { return scores; }
            public Status getStatus() { return status; }
        });
    }

    /** Each player's best score in the span, best first (the earlier of equal scores first). */
    private List<Submission> ranked(String leaderboardId, int span) {
        long since = span == 0 ? System.currentTimeMillis() - DAY : span == 1 ? System.currentTimeMillis() - 7 * DAY : Long.MIN_VALUE;
        Map<String, Submission> best = new LinkedHashMap<>();
        for (Submission s : submissions.getOrDefault(leaderboardId, new ArrayList<>()))
            if (s.time >= since)
                best.merge(s.player.getPlayerId(), s, (a, b) -> b.score > a.score ? b : a);
        List<Submission> ranked = new ArrayList<>(best.values());
        ranked.sort((a, b) -> a.score != b.score ? Long.compare(b.score, a.score) : Long.compare(a.time, b.time));
        return ranked;
    }
}
