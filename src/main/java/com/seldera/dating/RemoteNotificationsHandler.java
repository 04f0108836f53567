package com.seldera.dating;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.seldera.gear.GameLoop;

/**
 * generates tokens allowing to send remote notifications to this device.
 * use can make use of the token using any other platform
 */
public class RemoteNotificationsHandler extends FirebaseMessagingService
{
	// ====================================================================================
	//							data
	// ====================================================================================

	private final String LOG_TAG = "RemoteNotificationsHandler";

	/** we use a static field to retain generated token if we already did it */
	private static String token;


	// ====================================================================================
	//							construction
	// ====================================================================================

	public RemoteNotificationsHandler(Activity activity)
	{
		// The constructor initializes Firebase with the given activity.
		FirebaseApp.initializeApp(activity);
	}

	/**
	 * Firebase calls this on token refresh. The token is stored in the static field shared by all
	 * instances before it is announced.
	 */
	@Override
	public void onNewToken(@NonNull String token)
	{
		Log.d(LOG_TAG, "Refreshed token: " + token);

		// re-save the token
		RemoteNotificationsHandler.token = token;

		// cause announcing the token to "native" part of the app
		announceGeneratedToken(token);
	} // onNewToken


	// ====================================================================================
	//							methods
	// ====================================================================================

	public String getToken()
	{
		return token;
	}


	/**
	 * @return true if the app has ever generated a push token. This doesn't mean it is
	 * still valid, it could have been invalidated by Firebase
	 */
	public boolean hasToken()
	{
		return token != null;
	}


	/**
	 * generate a token for remote notifications.
	 * Schedules onComplete listener for the Firebase task to simulate
	 * the behaviour of the onNewToken in case the first token is
	 * requested.
	 */
	public void generateToken()
	{
		// This runs asynchronously. A failed task is ignored and leaves any earlier token
		// unchanged.
		FirebaseMessaging
				.getInstance()
				.getToken()
				.addOnCompleteListener(new OnCompleteListener<String>()
				{
					@Override
					public void onComplete(@NonNull Task<String> task)
					{
						if (task.isSuccessful())
						{
							// re-save the token
							token = task.getResult();

							// cause announcing the token to "native" part of the app
							announceGeneratedToken(token);
						}
					}
				});
	} // generateToken


	/**
	 * announces the token to the native part of the application
	 * once it's been created
	 * @param token token
	 */
	public void announceGeneratedToken(final String token)
	{
		// A null or empty token never reaches native code.
		if (token == null || token.isEmpty())
		{
			return;
		}

		// The native call is deferred to the game loop's next tick rather than run on the calling
		// thread.
		GameLoop.RunOnNextTick(() -> nativeOnTokenGenerated(token));
	}


	/**
	 * Implemented in native code; receives each non-empty token.
	 */
	native void nativeOnTokenGenerated(final String token);


} // class RemoteNotificationsHandler
