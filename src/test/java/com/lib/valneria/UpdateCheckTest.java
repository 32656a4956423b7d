/*
 * Drives two launches of the main screen against the stub cloud server, and both share the same
 * preferences, so their order matters. The first launch starts with the start counter preset to 9
 * and must fetch the version reply and store its parts in preferences. The second launch must show
 * those parts as alert dialogs and a toast, then clear the stored message.
 */
package com.lib.valneria;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check on every tenth start, and the messages the next start shows. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public final Servers servers = new Servers();

    @Test
    public void tenthStartAsksAndTheNextStartShowsTheReply() {
        servers.cloud.setVersionInfo("2.0", "2.0 版已推出", "https://store.example/app", "本週維護公告", "此版本已停用", "歡迎回來");
        // Storing 9 makes the coming start the tenth, which is the start that asks the server.
        prefs().edit().putInt("Pref_Ex_Remind", 9).commit();
        startMain();
        waitFor("update reply", () -> !prefs().getString("keyUpdateMsg", "").isEmpty());
        assertEquals("本週維護公告", prefs().getString("keyUpdateBox", ""));
        assertEquals("此版本已停用", prefs().getString("keyUpdateErr", ""));

        // Dialogs already shown by the first start are counted, so the loop below looks only at
        // those opened by the second start.
        int before = ShadowDialog.getShownDialogs().size();
        MainMenu next = startMain();
        List<String> messages = new ArrayList<>();
        AlertDialog error = null;
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog d : shown.subList(before, shown.size())) {
            if (d instanceof AlertDialog) {
                messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
                // Keeps the dialog whose message is the stored error text so it can be confirmed
                // at the end. Any other dialog leaves the earlier choice unchanged.
                error = messages.get(messages.size() - 1).equals("此版本已停用") ? (AlertDialog) d : error;
            }
        }
        assertTrue(messages.toString(), messages.containsAll(List.of("本週維護公告", "2.0 版已推出", "此版本已停用")));
        assertTrue(ShadowToast.showedToast("歡迎回來"));
        assertEquals("", prefs().getString("keyUpdateMsg", "x")); // shown once

        ok(error);
        assertTrue(next.isFinishing()); // the error message closes the program
    }
}
