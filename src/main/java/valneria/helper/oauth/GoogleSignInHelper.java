package valneria.helper.oauth;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Google sign-in. The Google sign-in service is not rebuilt here: every sign-in answers as one the
 * user cancelled (onResult(false, null)), and there is never an account to sign out of.
 */
public class GoogleSignInHelper {

    public interface SignInCallback {
        void onResult(boolean succ, GoogleSignInAccount acct);
    }

    private SignInCallback callback = null;

    public GoogleSignInHelper(Activity activity) {
    }

    public void setCallback(SignInCallback callback) {
        this.callback = callback;
    }

    /**
     * Answers as a sign-in the user cancelled.
     */
    public void signIn() {
        if (callback != null) {
            callback.onResult(false, null);
        }
    }

    public void signOut() {
    }

    /**
     * No sign-in screen is ever started, so no result belongs to this helper.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
