package valneria.helper.einvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.EInvoiceTestSupport.assertStarted;
import static stubserver.EInvoiceTestSupport.idle;
import static stubserver.EInvoiceTestSupport.prefs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code39Reader;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.EInvoiceServer;
import stubserver.EInvoiceTestSupport;
import valneria.viewcontroller.einvoice.EInvoiceViewController;

/** Job: when linked, MainMenu's e-invoice button shows the link dialog (EinvoiceLinker.showLinkDialog). */
@RunWith(RobolectricTestRunner.class)
public class LinkDialogTest {

    private EInvoiceServer server;

    @Before
    public void setUp() {
        server = EInvoiceTestSupport.startServer();
        prefs().edit().putInt("keyEinvAccount", 1).putString("keyMobileCode", "/ABC1234")
                .putString("keyVerifyCode", "SECRET").commit();
    }

    @After
    public void tearDown() {
        EInvoiceTestSupport.stopServers(server);
    }

    @Test
    public void showsTheBarcodeAsCode39AndRelinkOpensTheBindScreen() throws Exception {
        MainMenu main = EInvoiceTestSupport.startMain();
        main.findViewById(R.id.btn_news).performClick();
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("/ABC1234", ((TextView) dialog.findViewById(R.id.barcode_text)).getText().toString());
        Bitmap bars = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.einv_barcode)).getDrawable()).getBitmap();
        int[] pixels = new int[bars.getWidth() * bars.getHeight()];
        bars.getPixels(pixels, 0, bars.getWidth(), 0, 0, bars.getWidth(), bars.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bars.getWidth(), bars.getHeight(), pixels)));
        assertEquals("/ABC1234", new Code39Reader().decode(image).getText());

        dialog.findViewById(R.id.einv_link).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", prefs().getString("keyMobileCode", "x"));
        assertEquals("", prefs().getString("keyVerifyCode", "x"));
        assertStarted(EInvoiceViewController.class, 20001, shadowOf(main).getNextStartedActivityForResult());
    }
}
