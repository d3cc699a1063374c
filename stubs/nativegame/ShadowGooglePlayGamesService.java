/*
 * Stand-in for the native game's side of GooglePlayGamesService: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these in place of the named class's instance and static methods; their
 * arguments, arrays included, go only to NativeGame.record.
 */
@Implements(className = "com.gallador.cocoskit.services.googleplaygames.GooglePlayGamesService")
public class ShadowGooglePlayGamesService {
    @Implementation
    protected void onSignInError(int inErrorCode, String inErrorMessage) {
        NativeGame.record("GooglePlayGamesService", "onSignInError", inErrorCode, inErrorMessage);
    }

    @Implementation
    protected void onConnected() {
        NativeGame.record("GooglePlayGamesService", "onConnected");
    }

    @Implementation
    protected static void reportRecordingChange(boolean recording) {
        NativeGame.record("GooglePlayGamesService", "reportRecordingChange", recording);
    }

    @Implementation
    protected static void onLeaderboardResult(String buffId, String localPlayerId, String[] names, String[] scoreHolderIds, long[] scoresNumeric, String[] scoresString, long[] rank) {
        NativeGame.record("GooglePlayGamesService", "onLeaderboardResult", buffId, localPlayerId, names, scoreHolderIds, scoresNumeric, scoresString, rank);
    }
}
