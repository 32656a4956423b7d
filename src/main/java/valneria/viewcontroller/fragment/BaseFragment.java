/*
 * Base fragment that receives the results of activities it or its subclasses launch (barcode scan,
 * speech recognition, camera, album, crop, location pick, number pick) in onActivityResult and
 * turns each into a call to an empty protected hook such as onImageLoaded or onLocationPicked,
 * which subclasses override. Image handling runs in two steps. First, showImageSourceDialog fixes
 * the camera file and crop target in the static cameraImagePath and cropImagePath and starts the
 * camera or album. Then the matching results read those same paths back, crop the picture and
 * store the final file in attachmentPath. It also offers shared dialogs for dates, voice input and
 * the attached image, and forwards calculator requests to an ExpenseManagerController host.
 */
package valneria.viewcontroller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.utils.AddressLookup;
import valneria.utils.AppUtils;
import valneria.utils.ImageUtils;
import valneria.view.CWSpinner;
import valneria.viewcontroller.ExpenseManagerController;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements CWSpinner.OnDoneListener so that a spinner's done event reaches onEditDone through
 * onDone.
 */
public class BaseFragment extends Fragment implements CWSpinner.OnDoneListener {
    /**
     * Path of the image currently attached; the empty string means none, which showImageMenu
     * checks before opening a viewer.
     */
    protected String attachmentPath = "";
    /**
     * Static, so the camera photo path and crop target set before launching the camera or album
     * are shared by every BaseFragment instance and still hold when the result comes back to a
     * recreated fragment in the same process.
     */
    private static String cameraImagePath = "";
    private static String cropImagePath = "";

    /**
     * File URI of the camera photo, used as the source when the camera result arrives with a null
     * intent.
     */
    private Uri cameraUri;
    /**
     * Last picked coordinates, kept so the asynchronous address callback can hand them to
     * onLocationPicked.
     */
    private LatLng location;

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        // The scan result is parsed first for every request code; zxing returns null unless the
        // code is its own scan code, so other results fall through to the branches below.
        final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            final String scanData = scanResult.getContents();
            // A scan with no content, such as one the user backed out of, shows a failure toast
            // instead of calling onBarcodeScanned.
            if (scanData != null)
                onBarcodeScanned(scanData);
            else
                AppUtils.showToast(getActivity(), getString(R.string.msg_scan_invoice_fail));
        }

        // Speech results from startVoiceInput come back under 1234; the recognized candidates are
        // shown as a single-choice list with nothing preselected (-1), and the chosen one goes to
        // onVoiceText.
        if ((requestCode == 1234) && (resultCode == Activity.RESULT_OK)) {

            final ArrayList<String> results;
            results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            List<String> itemlist = new ArrayList<String>();
            itemlist.clear();
            for (int i = 0; i < results.size(); i++) {
                itemlist.add(results.get(i));
            }

            CharSequence[] cs = itemlist.toArray(new String[itemlist.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {
                    // item is a position in cs, which matches results because itemlist copies
                    // results in order.
                    onVoiceText(results.get(item));

                    dialog.cancel();
                }
            });
            builder.setTitle(getResources().getString(R.string.in_selectvoice));
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

        } else if (requestCode == 121 && resultCode == Activity.RESULT_OK) {
            Bundle bundleRet = intent.getExtras();
            // The picked number is read from the "Number" extra and passed on unchanged, so it is
            // null when that extra is absent.
            String callNumber = bundleRet.getString("Number");
            onNumberReceived(callNumber);

        } else if (requestCode == 1010 && resultCode == Activity.RESULT_OK) {
            android.net.Uri uri = intent.getData();

            if (uri.toString().indexOf("content://") >= 0) {
                attachmentPath = getRealPathFromUri(uri);
            } else {
                String path = uri.getPath();
                attachmentPath = path;
            }
            // A null path, for example when the DATA column is missing, resets the attachment to
            // empty and shows an album error instead of loading a bitmap.
            if (attachmentPath == null) {
                attachmentPath = "";
                AppUtils.showToast(getActivity(), getString(R.string.msg_album_err));
            } else {
                onImageLoaded(AppConfig.loadBitmap(attachmentPath));
            }

        } else if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            // With a result intent the photo is read from cameraImagePath; without one it is read
            // from cameraUri, and any exception there (for instance cameraUri still null) shows a
            // camera error message.
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    attachmentPath = cameraImagePath;
                    onImageLoaded(AppConfig.loadBitmap(cameraImagePath));
                } else {
                    attachmentPath = cameraImagePath;
                    onImageLoaded(AppConfig.loadBitmap(cameraImagePath));
                }
            } else {
                try {
                    attachmentPath = cameraUri.getPath();
                    onImageLoaded(AppConfig.loadBitmap(cameraUri.getPath()));
                } catch (Exception e) {
                    AppConfig.showMessage(getActivity(), getResources().getString(R.string.out_dc_err), false);
                }
            }
        }
        // Camera (11) and album (12) pictures are handed on to cropping
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            // Camera result: crops the photo written to cameraImagePath into the crop target fixed
            // earlier in showImageSourceDialog.
            ImageUtils.cropImage(this, cameraImagePath, cropImagePath);
        } else if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            // Album result: the picked path becomes both the attachment and the crop source, and a
            // fresh crop target built here replaces the one showImageSourceDialog set.
            android.net.Uri uri = intent.getData();
            attachmentPath = ImageUtils.getPathFromUri(getActivity(), uri);

            cameraImagePath = ImageUtils.getPathFromUri(getActivity(), intent.getData());
            if (!AppUtils.isEmpty(cameraImagePath)) {
                // Crop target, for example: millis 1700000000000 gives <external
                // storage>/valneria/valneria_1700000000000_catch.jpg.
                final String timeStamp = String.valueOf(System.currentTimeMillis());
                final String outImagePath = Environment.getExternalStorageDirectory() + "/valneria/valneria_" + timeStamp;
                final String croppedImagePath = outImagePath + "_catch.jpg";
                File folder = new File(Environment.getExternalStorageDirectory() + "/valneria");
                // Creates the valneria folder under external storage when missing and does nothing
                // when it already exists.
                folder.mkdir();
                cropImagePath = croppedImagePath;
                ImageUtils.cropImage(this, cameraImagePath, cropImagePath);
            } else {
                AppUtils.showToast(getActivity(), getString(R.string.msg_album_err));

            }
        } else if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            // Crop result: the cropped file becomes the attachment, replacing the uncropped path
            // that an album pick stored.
            attachmentPath = cropImagePath;
            onImageLoaded(AppConfig.loadBitmap(cropImagePath));
        } else if (requestCode == 10005 && resultCode == Activity.RESULT_OK) {
            // Coordinates come in the Bundle_GPS_Lat and Bundle_GPS_Lon extras; a missing key
            // reads as 0.0.
            double lat = intent.getExtras().getDouble("Bundle_GPS_Lat");
            double lon = intent.getExtras().getDouble("Bundle_GPS_Lon");
            location = new LatLng(lat, lon);
            // The reverse lookup reports back through a callback, and a failed lookup still
            // reports the point, with a null address.
            AddressLookup.lookup(new LatLng(lat, lon), new AddressLookup.AddressCallback() {
                @Override
                public void onAddress(boolean success, String address) {
                    if (success) {
                        onLocationPicked(address, location);
                    } else {
                        onLocationPicked(null, location);
                    }
                }
            });
        }

        // super runs after the handling above, so the fragment's default result processing still
        // happens for every code.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * These hooks are empty here; subclasses override the ones they need, and onActivityResult
     * calls them with the processed result.
     */
    protected void onVoiceText(String text) {
    }

    protected void onImageLoaded(Bitmap image) {
    }

    /**
     * Receives the picked date already formatted as year/month/day; writing it into editText is
     * left to the override.
     */
    protected void onDateInserted(EditText editText, StringBuilder builder) {

    }

    protected void onBarcodeScanned(String data) {

    }

    public void onLocationPicked(String address, LatLng location) {

    }

    public void onNumberReceived(String number) {

    }

    /**
     * Shows a scan hint and starts a QR-only scan; nothing happens while the fragment is detached
     * and getActivity() is null.
     */
    public void startBarcodeScan() {
        if (getActivity() != null) {
            AppConfig.showMessage(getActivity(), getResources().getString(R.string.scanhint), true);
            // android-integration 3.3.0 has no forSupportFragment: the scan is started through this
            // fragment, so that its result comes back to onActivityResult here.
            new IntentIntegrator(getActivity()) {
                @Override
                protected void startActivityForResult(Intent intent, int code) {
                    BaseFragment.this.startActivityForResult(intent, code);
                }
            }.initiateScan(IntentIntegrator.QR_CODE_TYPES);
        }
    }


    /**
     * Starts from today's date, or from the field's text when it holds year/month/day, so
     * reopening the picker shows the last chosen date.
     */
    protected void showDatePicker(final EditText editText) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        if (!AppUtils.isEmpty(editText.getText().toString())) {
            try {
                String date = editText.getText().toString();
                // Text a/b/c gives year a, month b-1 (Calendar months start at 0) and day c. A
                // parse failure keeps whatever parts were set before it, so with a bad month the
                // year comes from the text and month and day stay at today.
                String[] dates = date.split("/");
                year = Integer.valueOf(dates[0]);
                month = Integer.valueOf(dates[1]) - 1;
                day = Integer.valueOf(dates[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker picker, int selectedYear, int selectedMonth, int selectedDay) {
                // Picker months start at 0, so 1 is added back before formatting: selectedMonth 0
                // is passed to AppConfig.twoDigits as 1.
                onDateInserted(editText, new StringBuilder().append(selectedYear)
                        .append("/").append(AppConfig.twoDigits(selectedMonth + 1)).append("/")
                        .append(AppConfig.twoDigits(selectedDay)));
            }
        };
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), 5, dateListener, year, month, day);
        dpd.show();
    }

    /**
     * Opens the host's calculator seeded with the field's current text, then hides the soft
     * keyboard bound to that field's window token.
     */
    protected void showCalculator(EditText editText) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ExpenseManagerController) {
            ExpenseManagerController expcontroller = (ExpenseManagerController) activity;
            expcontroller.showCalculator(editText.getText().toString());
        }

        if (editText != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Counterpart of showCalculator: hides the host's calculator, and is reached from a CWSpinner
     * through onDone.
     */
    protected void onEditDone() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ExpenseManagerController) {
            ExpenseManagerController expcontroller = (ExpenseManagerController) activity;
            expcontroller.hideCalculator();
        }
    }

    protected String getRealPathFromUri(android.net.Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        // Returns the DATA column from the first row of the query, or null when there is none.
        try {
            Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index < 0 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(column_index);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Offers camera or album with camera preselected; a tap acts at once because the listener
     * cancels the dialog before branching.
     */
    protected void showImageSourceDialog() {
        List<String> itemlist = new ArrayList<String>();
        itemlist.add(getResources().getString(R.string.menu_camera));
        itemlist.add(getResources().getString(R.string.menu_album));

        CharSequence[] cs = itemlist.toArray(new String[itemlist.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setSingleChoiceItems(cs, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.cancel();

                // Camera: the photo path valneria_<ts>.jpg and the crop target
                // valneria_<ts>_catch.jpg share one timestamp.
                if (item == 0) {
                    Intent cameraIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    final String timeStamp = String.valueOf(System.currentTimeMillis());
                    final String croppedImagePath = Environment.getExternalStorageDirectory() + "/valneria/valneria_" + timeStamp + "_catch.jpg";
                    final String outImagePath = Environment.getExternalStorageDirectory() + "/valneria/valneria_" + timeStamp + ".jpg";
                    File folder = new File(Environment.getExternalStorageDirectory() + "/valneria");
                    folder.mkdir();
                    File tempfile = new File(outImagePath);
                    // cameraUri and the static paths must be set before the camera starts, since
                    // onActivityResult reads them back when the photo returns.
                    cameraUri = Uri.fromFile(tempfile);
                    cameraImagePath = tempfile.getPath();
                    cropImagePath = croppedImagePath;
                    ImageUtils.openCamera(BaseFragment.this, cameraImagePath);
                } else if (item == 1) {
                    final String timeStamp = String.valueOf(System.currentTimeMillis());
                    final String outImagePath = Environment.getExternalStorageDirectory() + "/valneria/valneria_" + timeStamp;
                    final String croppedImagePath = outImagePath + "_catch.jpg";
                    cropImagePath = croppedImagePath;
                    ImageUtils.openAlbum(BaseFragment.this);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Menu for the attached image: the first item views attachmentPath in an external image
     * viewer, and the second detaches it and shows R.drawable.coolpix in iv.
     */
    protected void showImageMenu(final ImageView iv) {
        List<String> itemlist = new ArrayList<String>();
        itemlist.add(getResources().getString(R.string.main_menu9_1));
        itemlist.add(getResources().getString(R.string.main_menu9_2));

        CharSequence[] cs = itemlist.toArray(new String[itemlist.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setSingleChoiceItems(cs, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.cancel();

                if (item == 0) {
                    // Without an attachment there is nothing to view, so an error message is shown
                    // instead of the viewer.
                    if (attachmentPath.equalsIgnoreCase("")) {
                        AppConfig.showMessage(getActivity(), getResources().getString(R.string.photoerror), false);
                        return;
                    }
                    try {
                        File p = new File(attachmentPath);
                        Intent i = new Intent();
                        i.setType("image/*");
                        i.setAction(android.content.Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.fromFile(p), "image/*");
                        startActivityForResult(i, 8000);

                    } catch (Exception e) {
                        AppConfig.showMessage(getActivity(), getResources().getString(R.string.photoerror), false);
                    }
                }
                if (item == 1) {
                    attachmentPath = "";
                    if (iv != null) {
                        iv.setImageResource(R.drawable.coolpix);
                    }
                }
            }
        });
        builder.setTitle(getResources().getString(R.string.main_menu9_title));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Launches free-form speech recognition under request code 1234, whose result onActivityResult
     * turns into a choice dialog; if no recognizer can be started, the exception shows a
     * voice-input message.
     */
    protected void startVoiceInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        try {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.soft_voicetxt));
            startActivityForResult(intent, 1234);
        } catch (Exception e) {
            AppConfig.showMessage(getActivity(), getResources().getString(R.string.soft_voice), true);
        }
    }

    @Override
    public void onDone() {
        onEditDone();
    }

    /**
     * Empty here; subclasses override it to reload their data.
     */
    public void refreshData() {

    }

    /**
     * The transition override must follow finish() directly to apply to this activity's exit
     * animation.
     */
    protected void closeWithTransition() {
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.pop_break, R.anim.pop_down);
    }


}
