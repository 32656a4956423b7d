package valneria.helper.oauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Facebook sign-in. The Facebook SDK is not rebuilt here: every login answers as a sign-in the
 * user cancelled (state Logout, no user info), and there is never a session to log out of.
 */
public class FacebookHelper {

    public enum FBState {
        Login,
        Logout
    }

    public interface FacebookCallback {
        void onStateChanged(FBState state);

        void onUserInfo(Bundle bundle);
    }

    private final FacebookCallback callback;

    public FacebookHelper(Activity activity, FacebookCallback callback) {
        this.callback = callback;
    }

    public FBState getState() {
        return FBState.Logout;
    }

    /**
     * Answers as a login the user cancelled.
     */
    public void login(Activity activity) {
        callback.onStateChanged(FBState.Logout);
    }

    public void logout() {
    }

    /**
     * No sign-in screen is ever started, so no result belongs to this helper.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
