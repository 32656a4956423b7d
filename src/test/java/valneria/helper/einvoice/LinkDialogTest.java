/*
 * Checks the dialog that the e-invoice button opens once a barcode is linked. The dialog must show
 * the code as text and as a Code 39 image, which ZXing decodes back to the same value. Its relink
 * button, once confirmed, must clear the stored mobile and verify codes and start the bind screen
 * for a result.
 */
package valneria.helper.einvoice;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valneria.viewcontroller.einvoice.EInvoiceViewController;

/** When linked, MainMenu's e-invoice button shows the link dialog (EinvoiceLinker.showLinkDialog). */
@RunWith(RobolectricTestRunner.class)
public class LinkDialogTest {

    @Rule
    public final Servers servers = new Servers();

    @Test
    public void showsTheBarcodeAsCode39AndRelinkOpensTheBindScreen() throws Exception {
        linkBarcode();
        MainMenu main = startMain();
        click(main, R.id.btn_news);
        // No activity starts here: in the linked case a dialog opens instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog dialog = dialog();
        assertEquals("/ABC1234", ((TextView) dialog.findViewById(R.id.barcode_text)).getText().toString());
        Bitmap bars = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.einv_barcode)).getDrawable()).getBitmap();
        // Copies the ARGB pixels row by row so RGBLuminanceSource can turn them into the luminance
        // image the decoder reads.
        int[] pixels = new int[bars.getWidth() * bars.getHeight()];
        bars.getPixels(pixels, 0, bars.getWidth(), 0, 0, bars.getWidth(), bars.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bars.getWidth(), bars.getHeight(), pixels)));
        assertEquals("/ABC1234", new Code39Reader().decode(image).getText());

        click(dialog, R.id.einv_link);
        ok();
        assertEquals("", prefs().getString("keyMobileCode", "x"));
        assertEquals("", prefs().getString("keyVerifyCode", "x"));
        // The bind screen must be started for a result with request code 20001.
        assertStarted(EInvoiceViewController.class, 20001, shadowOf(main).getNextStartedActivityForResult());
    }
}
