package com.gallador.cocoskit.services.googleplaygames;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScoreRef;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.video.Videos;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ThreadHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * mHelper is static and created in init(), and every static method here assumes init() has run.
 */
public class GooglePlayGamesService extends Service
{

	public static final String LOG_TAG 					= "GooglePlayServices_java";
	public static final int INTENT_REQUEST_CODE 			= 2045;
	public static final int CAPTURE_INTENT_REQUEST_CODE 	= 777;
	public static final int CLIENT_GAMES 					= 1;
	public int m_RequestedClients 							= CLIENT_GAMES;
	public static GameHelper mHelper;
	
	public String[] m_AdditionalScopes;
	public static VideoCaptureListener videoCaptureListener = null;
	public GameListener mGameListener;
	
	public static Map<String, LeaderboardScoreBuffer> mLBScoreBufferMap = new HashMap<String, LeaderboardScoreBuffer>();

	/**
	 * JNI App Interface methods
	 */
	@Override
	public void init()
	{
		Log.d(LOG_TAG, "init called");

		mHelper = new GameHelper( ActivityLocator.activity, m_RequestedClients );
		mGameListener = new GameListener();
		mHelper.setup(mGameListener);
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		// The helper sees every result, whatever the request code.
		mHelper.onActivityResult(requestCode, responseCode, intent);
		
		if (requestCode == INTENT_REQUEST_CODE)
		{
			// A reconnect-required result from the achievements or leaderboards screens
			// disconnects the helper.
			if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
			{
				mHelper.disconnect();
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Cached buffers are discarded. A later getMoreScoresForBufferId then logs and loads
		// nothing.
		mLBScoreBufferMap.clear();
	}

	@Override
	public void onStart()
	{
		Log.d( LOG_TAG, "onStart called" );

		mHelper.onStart(ActivityLocator.activity);
	}

	@Override
	public void onStop()
	{
		mHelper.onStop();
	}

	// Google Play Service Methods
	/**
	 * This is the interface to the native Google Play utilities...
	 */

	
	public static GoogleApiClient getAPIClient()
	{
		return mHelper.getApiClient();
	}
	
	/**
	 * isVideoRecordingSupported
	 * Checks the devices ability to record video within Google Play Games
	 * 
	 * @return boolean - whether the device can perform video recording with the Google Play Games Services
	 */
	public static boolean isVideoRecordingSupported()
	{
		// Returns false when not connected or on any exception.
		boolean supported = false;
		try
		{
			if( isConnected() )
			{
				supported = Games.Videos.isCaptureSupported( getAPIClient() );
			}
		}
		catch (Exception e)
		{
		}
		
		return supported;
	}
	
	/**
	 * startVideoRecording
	 * Starts video recording using Google Play Games Services
	 * 
	 */
	public static void startVideoRecording()
	{
		try
		{
			final Intent intent = Games.Videos.getCaptureOverlayIntent( getAPIClient() );
			
			// The listener is registered once and kept for the process lifetime.
			if(videoCaptureListener == null)
			{
				videoCaptureListener = new VideoCaptureListener();
				Games.Videos.registerCaptureOverlayStateChangedListener(getAPIClient(), videoCaptureListener);
			}
			
			if ( intent != null )
			{
				// The capture overlay is launched on the UI thread. Any exception above is
				// logged.
				ThreadHelper.impl.callOnUIThread ( new Runnable() 
				{
					public void run() 
					{
						ActivityLocator.activity.startActivityForResult(intent, CAPTURE_INTENT_REQUEST_CODE);
					}
				});
			}
		}
		catch (Exception e)
		{
			Log.e( LOG_TAG, "Exception in startVideoRecording.", e );
		}
	}
	
	private static class VideoCaptureListener implements Videos.CaptureOverlayStateListener
	{
		public boolean isRecording(int state) 
		{
			// Only a started capture counts as recording; a shown overlay, a stopped capture, a
			// dismissed overlay and any unknown state do not.
			if (state == 0) { return false; }				
			else if (state == Videos.CAPTURE_OVERLAY_STATE_SHOWN) { return false; }			
			else if (state == Videos.CAPTURE_OVERLAY_STATE_CAPTURE_STARTED) { return true; }		
			else if (state == Videos.CAPTURE_OVERLAY_STATE_CAPTURE_STOPPED) { return false; }		
			else { return false; }
		}

	@Override
	public void onCaptureOverlayStateChanged(int state)
	{
		final boolean isRecording = isRecording(state);
		// The native callback runs on the GL thread.
		ThreadHelper.impl.callOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				reportRecordingChange(isRecording);
			}
		});
	}
	}
	
	/**
	 * unlockAchievement
	 * Grants an achievement to the active user
	 * 
	 * @param inID the id of the achievement to unlock given to us by the Google Play Services portal
	 */
	public static void unlockAchievement( final String inID )
	{
		try
		{
			// The connection is checked on the calling thread, but the unlock runs later on the UI
			// thread. The inner catch covers failures there.
			if ( isConnected() )
			{
				Runnable task = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Games.Achievements.unlockImmediate(getAPIClient(), inID);
						}
						catch (Exception e)
						{	
							Log.e( LOG_TAG, String.format( "Exception in unlockAchievement %s.", inID ), e );
						}
					}
				};

				ThreadHelper.impl.callOnUIThread( task );
			}
			else
			{
				Log.d( LOG_TAG, "Call to unlockAchievement while player is NOT connected.");
			}
		}
		catch (Exception e)
		{	
			Log.e( LOG_TAG, String.format( "Exception in unlockAchievement %s.", inID ), e );
		}
	}
	
	/**
	 * incrementAchievement
	 * This will increase the steps needed for an incremental achievements progress
	 * 
	 * @param inID the id of the achievement to unlock given to us by the Google Play Services portal
	 * @param inProgress the number of steps to increase the achivement by
	 */
	public static void incrementAchievement( final String inID, final int inProgress )
	{
		// Zero or negative steps are ignored.
		if( inProgress <= 0 ) { return; }
		
		try
		{
			if ( isConnected() )
			{
				Runnable task = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Games.Achievements.incrementImmediate(getAPIClient(), inID, inProgress);
						}
						catch (Exception e)
						{	
							Log.e( LOG_TAG, String.format( "Exception in incrementAchievement %s by %d.", inID, inProgress ), e );
						}
					}
				};

				ThreadHelper.impl.callOnUIThread( task );
			}
			else
			{
				Log.d( LOG_TAG, "Call to incrementAchievement while player is NOT connected.");
			}
		}
		catch (Exception e)
		{	
			Log.e( LOG_TAG, String.format( "Exception in incrementAchievement %s by %d.", inID, inProgress ), e );
		}
	}
	
	/**
	 * setAchievementIncrement
	 * This will set the new number of steps obtained for a incremental achievement - if this value exceeds the required steps the achievement will be unlocked
	 * 
	 * @param inID the id of the achievement to unlock given to us by the Google Play Services portal
	 * @param inProgress the number of steps to set the achivement progress to
	 */
	public static void setAchievementIncrement( final String inID, final int inProgress )
	{
		// Zero or negative values are ignored, so progress cannot be set to 0 through this call.
		if( inProgress <= 0 ) { return; }
		
		try
		{
			if ( isConnected() )
			{
				Runnable task = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Games.Achievements.setStepsImmediate(getAPIClient(), inID, inProgress);
						}
						catch (Exception e)
						{	
							Log.e( LOG_TAG, String.format( "Exception in setAchievementIncrement %s by %d.", inID, inProgress ), e );
						}
					}
				};
				ThreadHelper.impl.callOnUIThread( task );
			}
			else
			{
				Log.d( LOG_TAG, "Call to setAchievementIncrement while player is NOT connected.");
			}
		}
		catch (Exception e)
		{	
			Log.e( LOG_TAG, String.format( "Exception in setAchievementIncrement %s by %d.", inID, inProgress ), e );
		}
	}
	
	/**
	 * showAchievements
	 * Display the GPG achievements screen
	 */
	public static void showAchievements()
	{
		try
		{
			if ( isConnected() )
			{
				// Request default achievements Intent
				Intent intent = Games.Achievements.getAchievementsIntent( getAPIClient() );
				// Start the Intent
				ActivityLocator.activity.startActivityForResult(intent, INTENT_REQUEST_CODE);
			}
			else
			{
				// When not connected, a sign-in is started instead of showing the screen.
				signIn();
			}
		}
		catch( Exception e )
		{
			Log.e( LOG_TAG, String.format( "Exception in showAchievements." ), e );
		}
	}

	/**
	 * showLeaderboards
	 * Display the GPG leaderboards screen
	 */
	public static void showLeaderboards()
	{
		// Unlike showAchievements, exceptions here propagate to the caller.
		if ( isConnected() )
		{
			// Request default leaderboard Intent
			Intent intent = Games.Leaderboards.getAllLeaderboardsIntent( getAPIClient() );
			// Start the Intent
			ActivityLocator.activity.startActivityForResult(intent, INTENT_REQUEST_CODE);  
		}
		else
		{
			signIn();
		}
	}

	public static void getTopLeaderboardScores(String inLeaderBoardID, String inBuffId, int inLeaderboardTimeSpan, boolean inIsSocialLeaderboard, int inScoresToCollect)
	{
		// When not connected, the request is skipped and native code never receives
		// onLeaderboardResult for this buffer id.
		if ( isConnected() )
		{
			PendingResult<Leaderboards.LoadScoresResult> results = Games.Leaderboards.loadTopScores(getAPIClient(), 
					inLeaderBoardID, 
					inLeaderboardTimeSpan, 
					(inIsSocialLeaderboard ? LeaderboardVariant.COLLECTION_SOCIAL : LeaderboardVariant.COLLECTION_PUBLIC), 
					inScoresToCollect); 
			results.setResultCallback(new LeaderboardListener(inBuffId));
		}
	}
	
	public static void getCenteredLeaderboardScores(String inLeaderBoardID, String inBuffId, int inLeaderboardTimeSpan, boolean inIsSocialLeaderboard, int inScoresToCollect)
	{
		if ( isConnected() )
		{
			PendingResult<Leaderboards.LoadScoresResult> results = Games.Leaderboards.loadPlayerCenteredScores(getAPIClient(), 
					inLeaderBoardID, 
					inLeaderboardTimeSpan, 
					(inIsSocialLeaderboard ? LeaderboardVariant.COLLECTION_SOCIAL : LeaderboardVariant.COLLECTION_PUBLIC), 
					inScoresToCollect); 
			results.setResultCallback(new LeaderboardListener(inBuffId));			
		}
	}
	
	/**
	 * inBuffId must match an earlier top or centered load that has not been cleared by onDestroy.
	 */
	public static void getMoreScoresForBufferId(String inBuffId, int inScoresToCollect, int inDirection)
	{
		if ( isConnected() )
		{
			if(mLBScoreBufferMap.containsKey(inBuffId))
			{
				LeaderboardScoreBuffer buffer = mLBScoreBufferMap.get(inBuffId);
				PendingResult<Leaderboards.LoadScoresResult> results = Games.Leaderboards.loadMoreScores(getAPIClient(),
						buffer,
						inScoresToCollect,
						inDirection);
				results.setResultCallback(new LeaderboardListener(inBuffId));		
			}
			else
			{
				Log.d(LOG_TAG, "Attempting to load more scores for a leaderboard which has not been loaded previously.");
			}
		}
	}
	
	public static void updateLeaderboardScore (String inLeaderBoardID, long inScore)
	{
		Log.d(LOG_TAG, "updateLeaderboard called: ID: " + inLeaderBoardID +" score: " +inScore);
		if ( isConnected() )
		{
			// Fire-and-forget: the submit result is not observed.
			Games.Leaderboards.submitScore(getAPIClient(), inLeaderBoardID, inScore);
		}
		else
		{
			Log.d( LOG_TAG, "Call to updateLeaderboardScore while player is NOT connected.");
		}
	}

	/**
	 * signIn
	 * Starts a user-initiated sign-in to GPG unless already signed in or connecting.
	 */
	public static void signIn()
	{
		// Does nothing while connecting or already signed in, so repeated calls do not stack
		// sign-in flows.
		if(!mHelper.isConnecting() && !mHelper.isSignedIn())
		{
			mHelper.beginUserInitiatedSignIn();	
		}
		else
		{
			Log.d(LOG_TAG, "signIn called while a connection attempt was in progress.");
		}
	}

	/**
	 * signOut
	 * Call this method to sign out and disconnect from Google Play Services.
	 */
	public static void signOut()
	{
		// Sign out current user
		if(!mHelper.isConnecting())
		{
			mHelper.signOut();
		}
		else
		{
			Log.d(LOG_TAG, "signOut called while a connection attempt was in progress.");
		}
	}
	
	public static boolean isConnected() 
	{
		boolean isConnected = false;
		try
		{
			// A null helper or any exception reads as not connected.
			isConnected = mHelper.isSignedIn();
		}
		catch (Exception e)
		{
		}
		return isConnected;
	}
	
	public static String getPlayerId () 
	{
		String playerId = "";
		try
		{
			// Returns "" on any failure.
			playerId = Games.Players.getCurrentPlayerId(getAPIClient());
		}
		catch (Exception e)
		{
		}
		return playerId;
	}

	// Native Callbacks
	/**
	 * onSignInError
	 * Reports a Google Play Services sign-in error to the native callback method
	 * The method must be implemented natively!
	 * 
	 * @param inErrorCode the service error code
	 * @param inErrorMessage a String representation of the error
	 */
	private native void onSignInError(int inErrorCode, String inErrorMessage);
	
	/**
	 * onConnected
	 * Native method called when the device is authenticated against GPG
	 * Must be defined in native code
	 */
	private native void onConnected();
	
	public static native void reportRecordingChange(boolean recording);
	
	public static native void onLeaderboardResult(String buffId, String localPlayerId, String[] names, String[] scoreHolderIds, long[] scoresNumeric, String[] scoresString, long[] rank);
	
	private static class LeaderboardListener implements ResultCallback<Leaderboards.LoadScoresResult>
	{

		public final String bufferId;
		
		public LeaderboardListener(String inBuffID)
		{
			bufferId = inBuffID;
		}
		
		@Override
		public void onResult(Leaderboards.LoadScoresResult result)
		{			
			int statusCode = result.getStatus().getStatusCode();
			// A non-OK status is only logged, and scores are still read from the result.
			if(statusCode != GamesStatusCodes.STATUS_OK)
			{
				Log.d(LOG_TAG, "ERROR: LeaderboardListener.onResult with error status code " + statusCode);
			}
			
			// re-cache the buffer
			LeaderboardScoreBuffer scoreBuffer = result.getScores();			
			int numScores = scoreBuffer.getCount();
			
			// Parallel arrays: index i of each array describes the same score entry.
			final	String[] names = new String[numScores];
			final	String[] playerIds = new String[numScores];
			final	long[] scores = new long[numScores];
			final	String[] formattedScores = new String[numScores];
			final	long[] ranks = new long[numScores];
			
		    for (int i = 0; i < numScores; ++i)
		    {
		        LeaderboardScoreRef score = new LeaderboardScoreRef(scoreBuffer.mDataHolder, i);
		        Player holder= score.getScoreHolder();
		        names[i] = holder.getDisplayName();
		        playerIds[i] = holder.getPlayerId();
		        scores[i] = score.getRawScore();
		        formattedScores[i] = score.getDisplayScore();
		        ranks[i] = score.getRank();
		    }
		    
		    scoreBuffer.release();
		    
			// Replaces any buffer stored earlier under the same id.
			mLBScoreBufferMap.put(bufferId, scoreBuffer);
			// Read on the callback thread before posting, so native code receives the id as of
			// this result.
			final String localPlayerId = Games.Players.getCurrentPlayerId(getAPIClient());
			
			Runnable task = new Runnable()
			{
				public void run()
				{
					onLeaderboardResult(bufferId, localPlayerId,names,playerIds,scores,formattedScores,ranks);
				}
			};
			
			ThreadHelper.impl.callOnGLThread( task );
		}
		
	};
	

	
	/**
	 * Listeners
	 */
	/**
	 * GameListener
	 * Collects Callbacks from the Google Play Services lib and keeps the native layer informed as to what's going on
	 */
	private class GameListener implements GameHelper.GameHelperListener
	{

		@Override
		public void onSignInFailed()
		{
			if (mHelper.hasSignInError())
			{
				Log.d(LOG_TAG, "Sign in did NOT succeed with error!" );
				
				final GameHelper.SignInFailureReason reason = mHelper.getSignInError();
				
				// The failure dialog needs the UI thread, and the native error report goes to the
				// GL thread.
				ThreadHelper.impl.callOnUIThread( new Runnable()
				{
					@Override
					public void run()
					{
						GameHelper.showFailureDialog( ActivityLocator.activity, reason.getActivityResultCode(), reason.getServiceErrorCode());
					}
				});

				Runnable task = new Runnable()
				{
					@Override
					public void run()
					{
						onSignInError(reason.getServiceErrorCode(), reason.toString() );
					}
				};
				ThreadHelper.impl.callOnGLThread( task );
			}
			else
			{
				Log.d( LOG_TAG, "Sign in did NOT succeed!" );
				
				Runnable task = new Runnable()
				{
					@Override
					public void run()
					{
						// Without a recorded sign-in error, failure is reported as code -1, "User
						// Cancelled".
						onSignInError(-1, "User Cancelled");
					}
				};
				ThreadHelper.impl.callOnGLThread( task );
			}
		}

		@Override
		public void onSignInSucceeded()
		{    	
			Runnable task = new Runnable()
			{
				@Override
				public void run()
				{
					onConnected();
				}
			};
			// The native connected callback runs on the GL thread.
			ThreadHelper.impl.callOnGLThread( task );
			
	        Log.d( LOG_TAG, "Sign in did succeed!" );
		}
	}
}
