package com.gallador.cocoskit.services.googleplaygames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

/**
 * Keeps the game signed in to Play Games. The client connects when the activity starts and
 * disconnects when it stops; a failed connection that has a resolution (the sign-in screen) is
 * resolved through the activity result, and the listener learns whether sign-in succeeded. After
 * the player signs out or cancels the sign-in screen, starts no longer connect until the player
 * asks to sign in.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	public static final int CLIENT_GAMES = 1;
	/** Request code of the resolution (sign-in) screen. */
	public static final int RC_RESOLVE = 9001;
	private static final String TAG = "GameHelper";

	public interface GameHelperListener
	{
		void onSignInFailed();
		void onSignInSucceeded();
	}

	/** Why sign-in failed: the connection's error code and, if a sign-in screen answered, its result code. */
	public static class SignInFailureReason
	{
		public static final int NO_ACTIVITY_RESULT_CODE = -100;
		private final int serviceErrorCode;
		private final int activityResultCode;

		public SignInFailureReason(int serviceErrorCode, int activityResultCode)
		{
			this.serviceErrorCode = serviceErrorCode;
			this.activityResultCode = activityResultCode;
		}

		public int getServiceErrorCode() { return serviceErrorCode; }

		public int getActivityResultCode() { return activityResultCode; }

		@Override
		public String toString()
		{
			String text = "Sign-in failed: " + CommonStatusCodes.getStatusCodeString(serviceErrorCode);
			return activityResultCode == NO_ACTIVITY_RESULT_CODE ? text : text + ", sign-in screen result " + activityResultCode;
		}
	}

	private Activity mActivity;
	private final int mRequestedClients;
	private GoogleApiClient mClient;
	private GameHelperListener mListener;
	private boolean mConnectOnStart = true;
	/** The failure whose resolution is showing, until its activity result arrives. */
	private ConnectionResult mResolving;
	private SignInFailureReason mSignInError;

	public GameHelper(Activity activity, int clientsToUse)
	{
		mActivity = activity;
		mRequestedClients = clientsToUse;
	}

	public void setup(GameHelperListener listener)
	{
		mListener = listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
		if ((mRequestedClients & CLIENT_GAMES) != 0)
			builder.addApi(Games.API);
		mClient = builder.build();
	}

	public GoogleApiClient getApiClient() { return mClient; }

	public boolean isSignedIn() { return mClient.isConnected(); }

	public boolean isConnecting() { return mClient.isConnecting() || mResolving != null; }

	public boolean hasSignInError() { return mSignInError != null; }

	public SignInFailureReason getSignInError() { return mSignInError; }

	public void onStart(Activity activity)
	{
		mActivity = activity;
		if (mConnectOnStart && !isSignedIn() && !isConnecting())
			connect();
	}

	public void onStop()
	{
		// The sign-in screen stops the activity too; its answer is still awaited.
		if (mResolving == null)
			mClient.disconnect();
	}

	public void beginUserInitiatedSignIn()
	{
		mConnectOnStart = true;
		if (!isSignedIn() && !isConnecting())
			connect();
	}

	public void signOut()
	{
		mConnectOnStart = false;
		mClient.disconnect();
	}

	public void disconnect()
	{
		mResolving = null;
		mClient.disconnect();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != RC_RESOLVE || mResolving == null)
			return;
		int errorCode = mResolving.getErrorCode();
		mResolving = null;
		if (resultCode == Activity.RESULT_OK)
			mClient.connect();
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			mConnectOnStart = false;
			fail(null);
		}
		else
			fail(new SignInFailureReason(errorCode, resultCode));
	}

	private void connect()
	{
		mSignInError = null;
		mClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		if (result.hasResolution())
		{
			try
			{
				mResolving = result;
				result.startResolutionForResult(mActivity, RC_RESOLVE);
				return;
			}
			catch (IntentSender.SendIntentException e)
			{
				Log.w(TAG, "Could not show the sign-in screen", e);
				mResolving = null;
			}
		}
		fail(new SignInFailureReason(result.getErrorCode(), SignInFailureReason.NO_ACTIVITY_RESULT_CODE));
	}

	private void fail(SignInFailureReason reason)
	{
		mSignInError = reason;
		mListener.onSignInFailed();
	}

	public static void showFailureDialog(Activity activity, int activityResultCode, int serviceErrorCode)
	{
		if (activity == null)
			return;
		String message;
		switch (activityResultCode)
		{
			case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
				message = "Could not sign in to Play Games. Please check your connection and try again.";
				break;
			case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
				message = "This game is not licensed to your account.";
				break;
			case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
				message = "This game is not set up for Play Games.";
				break;
			default:
				message = "Could not sign in to Play Games (" + CommonStatusCodes.getStatusCodeString(serviceErrorCode) + ").";
		}
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}
