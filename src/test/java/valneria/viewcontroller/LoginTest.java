/*
 * Robolectric tests for the login and register screen reached from the drawer's top bar, run
 * against the test cloud server held by the Servers rule. openLoginFromDrawer asserts that the
 * click started Login and builds that activity from the captured intent. fill sets the email, the
 * password and the terms box. Network replies arrive asynchronously, so the tests poll with
 * waitFor until the screen finishes or a toast appears. The drawer reflects a login only after the
 * test hands Login's result back to MainMenu.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import valneria.helper.cloud.CloudSession;

/** Log in, register and the social sign-ins, from the drawer's top bar. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Gives each test its own cloud server, to which each test adds its own users, news and
     * serials.
     */
    @Rule
    public final Servers servers = new Servers();

    /** Without a session the drawer's top bar opens Login. */
    private Login openLoginFromDrawer(MainMenu main) {
        click(main, R.id.menu_topbar);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        // setup runs the create, start and resume steps, so the form's views exist afterwards.
        return Robolectric.buildActivity(Login.class, intent).setup().get();
    }

    private static void fill(Login login, String email, String password, boolean terms) {
        ((EditText) login.findViewById(R.id.edit_account)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.check_terms)).setChecked(terms);
    }

    @Test
    public void logsInByEmailAndDrawerShowsMember() {
        // The user must exist on the server before the form is sent.
        servers.cloud.addUser("amy@mail.example", "secret");
        MainMenu main = startMain();
        Login login = openLoginFromDrawer(main);
        fill(login, "amy@mail.example", "secret", true);
        click(login, R.id.btn_normal);
        // Login finishes only after a successful reply, so this waits until the request completes.
        waitFor("login", login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(CloudSession.isBoundToCloud(app()));
        String storedToken = prefs().getString("key_token", "");
        assertFalse(storedToken.isEmpty());
        // The stored token differs from the one CloudSession returns, so the token is kept in an
        // encoded form.
        assertNotEquals(CloudSession.getSavedToken(app()), storedToken); // kept encrypted
        assertNotEquals("secret", prefs().getString("keyCWC_pass", "")); // the password too
        // The first user added to the server gets id 1.
        assertEquals("1", CloudSession.getSavedUserId(app()));

        // The drawer refreshes on this result, and it then shows the part of the email before the
        // at sign.
        shadowOf(main).receiveResult(login.getIntent(), Activity.RESULT_OK, new Intent());
        assertEquals("amy", ((TextView) main.findViewById(R.id.text_member)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsFailureAndStaysOpen() {
        servers.cloud.addUser("amy@mail.example", "secret");
        Login login = openLoginFromDrawer(startMain());
        fill(login, "amy@mail.example", "wrong", true);
        click(login, R.id.btn_normal);
        // The expected toast text is the failure string followed by the HTTP status 401 and the
        // email that was typed.
        String failure = login.getString(R.string.cwc_login_fail) + ", status:401, login email:amy@mail.example";
        waitFor("failure message", () -> ShadowToast.showedToast(failure));

        // On failure the form stays open and no session is saved.
        assertFalse(login.isFinishing());
        assertFalse(CloudSession.isLoggedIn(app()));
    }

    @Test
    public void refusesUntickedTermsAndBadEmail() {
        servers.cloud.addUser("amy@mail.example", "secret");
        Login login = openLoginFromDrawer(startMain());
        fill(login, "amy@mail.example", "secret", false);
        // With the terms box unticked, the attempt is refused by a toast.
        click(login, R.id.btn_normal);
        assertTrue(ShadowToast.showedToast(login.getString(R.string.login_terms_check)));

        fill(login, "amy-at-mail", "secret", true);
        click(login, R.id.btn_normal);
        // An email without an at sign is refused by a format toast, and neither refused attempt
        // binds a session.
        assertTrue(ShadowToast.showedToast(login.getString(R.string.cwc_email_format_invalid)));
        assertFalse(login.isFinishing());
        assertFalse(CloudSession.isBoundToCloud(app()));
    }

    @Test
    public void registersThenLogsIn() {
        Login login = openLoginFromDrawer(startMain());
        // The bottom link switches the same screen to the register form, which adds a second
        // password field.
        click(login, R.id.text_bottom_func); // to the register form
        fill(login, "ben@mail.example", "pw123", true);
        ((EditText) login.findViewById(R.id.edit_password_again)).setText("pw123");
        click(login, R.id.btn_normal);
        // Registration is followed by a login, and Login finishes only after both.
        waitFor("register and login", login::isFinishing);

        assertTrue(servers.cloud.hasUser("ben@mail.example"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(CloudSession.isLoggedIn(app()));
    }

    @Test
    public void socialSignInStandInsAnswerCancelled() {
        Login login = openLoginFromDrawer(startMain());
        ((CheckBox) login.findViewById(R.id.check_terms)).setChecked(true);
        // The terms box is ticked first so the clicks aren't stopped by the terms check.
        click(login, R.id.btn_facebook);
        click(login, R.id.btn_googleplus);

        // Both sign-ins end as cancelled: the buttons keep their login labels, the screen stays
        // open and no session is bound.
        assertEquals(login.getString(R.string.str_fb_btn_login), ((TextView) login.findViewById(R.id.btn_facebook)).getText().toString());
        assertEquals(login.getString(R.string.str_google_btn_login), ((TextView) login.findViewById(R.id.btn_googleplus)).getText().toString());
        assertFalse(login.isFinishing());
        assertFalse(CloudSession.isBoundToCloud(app()));
    }

    @Test
    public void drawerShowsTheSavedNameAndAvatar() throws Exception {
        // The news entry gives the server a picture to serve at the URL that is saved as the
        // avatar below.
        servers.cloud.addNews("avatar", "2026/12/01", "");
        loginAs(servers.cloud, "amy@mail.example", "secret");
        prefs().edit().putString("key_user_name", "Amy Lin")
                .putString("key_user_avatar", servers.cloud.baseUrl() + "/news/img/1.png").commit();
        MainMenu main = startMain();
        assertEquals("Amy Lin", ((TextView) main.findViewById(R.id.text_member)).getText().toString());
        ImageView avatar = main.findViewById(R.id.icon_member);
        // The avatar loads in the background, and the drawable becomes a bitmap once the download
        // ends.
        waitFor("avatar", () -> avatar.getDrawable() instanceof BitmapDrawable);
    }
}
