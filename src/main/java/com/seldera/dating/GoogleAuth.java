/*
 * Runs Google Sign-In with default options on behalf of DSMainActivity. onCreate builds the
 * client, signIn launches its intent under GOOGLE_SIGN_IN_RESPONSE, and onActivityResult reports
 * success or failure back to the activity. onCreate must come before signIn, which uses the client
 * it builds.
 */
package com.seldera.dating;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleAuth
{
  private final DSMainActivity mainActivity;
  private GoogleSignInClient signInClient;
  
  public GoogleAuth(final DSMainActivity _mainActivity)
  {
    mainActivity = _mainActivity;
  }
  
  public void onCreate()
  {
    signInClient = GoogleSignIn.getClient(mainActivity,
      GoogleSignInOptions.DEFAULT_SIGN_IN);
  }
  
  public void onActivityResult(final int _requestCode, final int _resultCode, final Intent _data)
  {
    // Other request codes are ignored, so every activity result can be forwarded here.
    if (_requestCode == DSMainActivity.GOOGLE_SIGN_IN_RESPONSE)
    {
      //load user's data
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(_data);
      // getResult throws ApiException when sign-in failed or was cancelled, and any exception
      // reports false; the account itself is never passed on.
      try
      {
        GoogleSignInAccount account = task.getResult(ApiException.class);
        mainActivity.onGooglePlayLoginResult(true);
      }
      catch (Exception _e)
      {
        mainActivity.onGooglePlayLoginResult(false);
      }
    }
  }
  
  public void signIn()
  {
    Intent signInIntent = signInClient.getSignInIntent();
    mainActivity.startActivityForResult(signInIntent, DSMainActivity.GOOGLE_SIGN_IN_RESPONSE);
  }
}
