/*
 * Checks member status shown by MainMenu against the replacement cloud. Before each test a user is
 * logged in via loginAs, so every start carries a session. The tests add serials or coupons to the
 * cloud, start MainMenu and poll with waitFor until the server's answer reaches the screen. They
 * then check the VIP icons, the expiry text, the MAGAZINE entry and the coupon replies.
 */
package com.lib.valneria;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import valneria.model.DataExpandModel;

/** Member status at each start, and the drawer's coupon entry. */
@RunWith(RobolectricTestRunner.class)
public class MemberStatusTest {
    @Rule
    public final Servers servers = new Servers();

    @Before
    public void setUp() throws Exception {
        loginAs(servers.cloud, "amy@mail.example", "secret");
    }

    /**
     * The main VIP icon's visibility is the signal the waits poll.
     */
    private static boolean vipShown(MainMenu main) {
        return main.findViewById(R.id.icon_main_vip).getVisibility() == View.VISIBLE;
    }

    @Test
    public void eachStartShowsTheServersSerials() {
        MainMenu plain = startMain();
        // This waits until the start has stored the server's serials. With none registered they
        // are stored as "[]".
        waitFor("serials saved", () -> prefs().getString("SubscribeDatas", null) != null);
        assertEquals("[]", prefs().getString("SubscribeDatas", ""));
        assertEquals(View.GONE, plain.findViewById(R.id.icon_main_vip).getVisibility());
        assertFalse(menu(plain).contains(DataExpandModel.EAction.MAGAZINE));

        // The expiry is in seconds, 30 × 86400 = 2,592,000 ahead of now; the long literal keeps
        // the product from overflowing int.
        long expiry = System.currentTimeMillis() / 1000 + 30 * 86400L;
        servers.cloud.addSerial("amy@mail.example", "1", expiry);
        servers.cloud.addSerial("amy@mail.example", "2", expiry);
        MainMenu pro = startMain();
        waitFor("VIP icons", () -> vipShown(pro));

        assertEquals(View.VISIBLE, pro.findViewById(R.id.icon_menu_vip).getVisibility());
        // The expiry goes back to milliseconds and is formatted yyyy/MM/dd, the way the screen
        // shows it.
        String date = new SimpleDateFormat("yyyy/MM/dd").format(new Date(expiry * 1000));
        assertEquals("到期日:" + date, ((TextView) pro.findViewById(R.id.text_date_vip)).getText().toString());
        assertTrue(menu(pro).contains(DataExpandModel.EAction.MAGAZINE));
    }

    private static void enterCoupon(MainMenu main, String code) {
        clickMenu(main, DataExpandModel.EAction.COUPON);
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        ok(dialog);
    }

    @Test
    public void couponRedeemsARegisteredCode() {
        servers.cloud.addCoupon("PRO-30", "1", 30);
        MainMenu main = startMain();
        enterCoupon(main, "PRO-30");
        waitFor("VIP after coupon", () -> vipShown(main));

        String shown = shadowOf(dialog()).getMessage().toString();
        // The message must contain the success text and end with the logged-in email. It is passed
        // in so a failure shows it.
        assertTrue(shown, shown.contains("序號兌換成功") && shown.endsWith("amy@mail.example"));
    }

    @Test
    public void couponRefusesAnUnknownCode() {
        MainMenu main = startMain();
        enterCoupon(main, "NO-SUCH");
        waitFor("refusal", () -> ShadowToast.showedToast("序號不存在"));
        // A refused code leaves the VIP icon hidden.
        assertEquals(View.GONE, main.findViewById(R.id.icon_main_vip).getVisibility());
    }
}
