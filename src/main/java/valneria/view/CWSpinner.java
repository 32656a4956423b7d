package valneria.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import valneria.utils.AppUtils;

/**
 * A Spinner whose pick list opens in its own dialog: a title, then (unless turned off) an
 * "add new" row, then the adapter's rows. Picking the "add new" row leaves the selection as it was
 * and tells the OnItemSelectedListener position -1; the caller then adds the entry, or calls
 * restoreSelection() when nothing was added.
 */
public class CWSpinner extends Spinner {

    /**
     * Told when the spinner is tapped, before its pick list opens.
     */
    public interface OnDoneListener {
        void onDone();
    }

    private String dialogTitle = "";
    private String addLabel = "";
    private boolean showAdd = true;
    private int colorResId = 0;
    // Selection to go back to after the "add new" row was picked.
    private int savedPosition = -1;
    private OnDoneListener doneListener = null;
    // Pending selection notices of selectItem, which the listener does not hear: its callers do
    // what the new selection needs themselves.
    private int quietSelections = 0;

    public CWSpinner(Context context, AttributeSet attrs) {
        // Dialog mode: the drop-down mode would open its own popup on a drag, past performClick.
        super(context, attrs, android.R.attr.spinnerStyle, MODE_DIALOG);
    }

    public void setDialogText(String title, String addLabel) {
        this.dialogTitle = title;
        this.addLabel = addLabel;
    }

    public void setShowAdd(boolean showAdd) {
        this.showAdd = showAdd;
    }

    /**
     * Background resource of the pick dialog's title bar.
     */
    public void setColorMode(int resId) {
        this.colorResId = resId;
    }

    public void setOnDoneListener(OnDoneListener listener) {
        this.doneListener = listener;
    }

    /**
     * A position outside the list (an id that was not found) is ignored. The listener is not told:
     * setSelection(pos, animate) posts its notice at once, and the posted countdown follows it.
     */
    public void selectItem(int pos, boolean animate) {
        if (getAdapter() != null && pos >= 0 && pos < getAdapter().getCount()) {
            quietSelections++;
            setSelection(pos, animate);
            post(new Runnable() {
                @Override
                public void run() {
                    quietSelections--;
                }
            });
        }
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // -1, the "add new" row, always reaches the listener.
                if (quietSelections == 0 || position < 0) {
                    listener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    /**
     * Goes back to the selection held before the "add new" row was picked.
     */
    public void restoreSelection() {
        if (getAdapter() != null && savedPosition >= 0 && savedPosition < getAdapter().getCount()) {
            setSelection(savedPosition);
        }
    }

    @Override
    public boolean performClick() {
        if (doneListener != null) {
            doneListener.onDone();
        }
        final Context context = getContext();
        final ListView list = new ListView(context);

        if (showAdd) {
            TextView addRow = new TextView(context);
            addRow.setText(addLabel);
            int pad = AppUtils.dpToPx(context, 14);
            addRow.setPadding(pad, pad, pad, pad);
            addRow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            list.addHeaderView(addRow);
        }
        if (getAdapter() != null) {
            list.setAdapter(new DropDownRows(getAdapter()));
        } else {
            list.setAdapter(null);
        }

        TextView title = new TextView(context);
        title.setText(dialogTitle);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setGravity(Gravity.CENTER_VERTICAL);
        int pad = AppUtils.dpToPx(context, 12);
        title.setPadding(pad, pad, pad, pad);
        if (colorResId != 0) {
            title.setBackgroundResource(colorResId);
            title.setTextColor(Color.WHITE);
        }

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setCustomTitle(title)
                .setView(list)
                .create();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                int pos = position - list.getHeaderViewsCount();
                if (pos < 0) {
                    // The "add new" row: the selection stays, the listener hears -1.
                    savedPosition = getSelectedItemPosition();
                    OnItemSelectedListener listener = getOnItemSelectedListener();
                    if (listener != null) {
                        listener.onItemSelected(CWSpinner.this, view, -1, -1);
                    }
                } else {
                    setSelection(pos);
                }
            }
        });
        dialog.show();
        return true;
    }

    /**
     * Shows the spinner adapter's drop-down rows in the dialog's list.
     */
    private static class DropDownRows extends BaseAdapter {
        private final SpinnerAdapter adapter;

        DropDownRows(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return adapter.getDropDownView(position, convertView, parent);
        }
    }
}
