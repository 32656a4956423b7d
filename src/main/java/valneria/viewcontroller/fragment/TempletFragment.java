/*
 * Fragment listing template records (CycleRecord) from a TemplateListAdapter. In Normal mode,
 * tapping a row hands the record to the ExpenseManagerController host; in Edit mode, tapping opens
 * an edit/delete menu, and a long press opens that menu in either mode. Editing or adding a
 * template launches ExpenseManagerController with template-mode extras, while deletion goes
 * straight to the adapter. Views are bound by Butter Knife in onCreateView and released in
 * onDestroyView, which is why refreshData checks mTextHint for null. When the list is a
 * DragNDropListView, dropped rows are moved in the adapter and the list is rebuilt through
 * reloadAdapter.
 */
package valneria.viewcontroller.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.config.Keys;
import valneria.helper.analytics.AnalyticsHelper;
import valneria.model.CycleRecord;
import valneria.utils.AppUtils;
import valneria.utils.ThemeLib;
import valneria.view.DragListener;
import valneria.view.DragNDropListView;
import valneria.view.ItemMoveListener;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.adapter.TemplateListAdapter;

import java.util.ArrayList;
import java.util.List;

public class TempletFragment extends BaseFragment {
    @BindView(R.id.listview)
    ListView mListView;
    @BindView(R.id.btn_edit)
    Button mBtnEdit;
    @BindView(R.id.bottom)
    RelativeLayout mBottom;
    @BindView(R.id.bg_transview)
    RelativeLayout mBgTransview;
    @BindView(R.id.btn_add)
    Button mBtnAdd;
    @BindView(R.id.text_hint)
    TextView mTextHint;
    /**
     * Created in onCreateView; reloadAdapter and toggleEditMode also create it if it is still
     * null.
     */
    private TemplateListAdapter adapter = null;
    Unbinder unbinder;
    /**
     * Pushed to the adapter by toggleEditMode and reloadAdapter, and read by the click listener to
     * choose between opening and editing.
     */
    private Keys.EEditMode editMode = Keys.EEditMode.Normal;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Section rows are ignored, so only record rows react to taps.
            if (!adapter.isSectionPosition(position)) {
                AppConfig.clickFeedback(getActivity());
                switch (editMode) {
                    case Normal:
                        Object item = adapter.getItem(position);
                        // In Normal mode an item that is not a CycleRecord is skipped.
                        if (item instanceof CycleRecord) {
                            openTemplate((CycleRecord) item);
                        }
                        break;
                    case Edit:
                        showEditMenu(position);
                        break;
                    default:
                        break;
                }
            }
        }
    };
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
            if (!adapter.isSectionPosition(position)) {
                AppConfig.clickFeedback(getActivity());
                showEditMenu(position);
            }
            // Returning true consumes the long press, so the regular click listener does not also
            // fire.
            return true;
        }
    };

    public static BaseFragment newInstance() {
        return newInstanceWithTag(null);
    }

    /**
     * Returns a new TempletFragment with no arguments set.
     */
    public static BaseFragment newInstanceWithTag(String tag) {
        return new TempletFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.templet_fragment, null);
        // Binding must come before any use of the bound views. The returned Unbinder is released
        // in onDestroyView().
        unbinder = ButterKnife.bind(this, view);

        adapter = new TemplateListAdapter(getActivity());
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(itemClickListener);
        mListView.setOnItemLongClickListener(itemLongClickListener);

        // Drag callbacks are attached only when the layout's list is a DragNDropListView; a plain
        // ListView keeps click handling only.
        if (mListView instanceof DragNDropListView) {
            ((DragNDropListView) mListView).setDropListener(dropListener);
            ((DragNDropListView) mListView).setDragListener(dragListener);
        }

        // An empty list shows the hint, and refreshData hides it again once records appear.
        if (adapter.getCount() <= 0)
            mTextHint.setVisibility(View.VISIBLE);

        applyTheme();
        AnalyticsHelper.trackScreen(getActivity(), "/Templet");
        return view;
    }

    @Override
    public void refreshData() {
        if (adapter != null) {
            adapter.reload();
            adapter.notifyDataSetChanged();


            // After onDestroyView the unbinder has nulled the bound views, so the visibility
            // update is skipped once the view is gone.
            if (mTextHint == null)
                return;


            if (adapter.getCount() > 0)
                mTextHint.setVisibility(View.GONE);
            else
                mTextHint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound fields and button listeners set by the ViewBinder.
        unbinder.unbind();
    }

    /**
     * Edit is preselected; a tap on either item dismisses the dialog and runs handleMenuAction
     * with the row position.
     */
    private void showEditMenu(final int position) {
        List<String> itemlist = new ArrayList<String>();
        itemlist.add(getResources().getString(R.string.btn_edit));
        itemlist.add(getResources().getString(R.string.btn_delete));

        CharSequence[] cs = itemlist.toArray(new String[itemlist.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setSingleChoiceItems(cs, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.cancel();

                handleMenuAction(item, position);
            }
        });
        builder.setTitle(getResources().getString(R.string.main_menu3_title));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void openTemplate(CycleRecord record) {
        FragmentActivity activity = getActivity();
        // Only an ExpenseManagerController host can take the record; under any other activity the
        // tap does nothing.
        if (activity instanceof ExpenseManagerController) {
            ExpenseManagerController expcontroller = (ExpenseManagerController) activity;
            expcontroller.selectRecord(record);
        }
    }

    private void handleMenuAction(int item, int position) {
        AppConfig.clickFeedback(getActivity());

        // Edit opens ExpenseManagerController for the record with mode "1", its id as a string (id
        // 42 gives modeid "42"), its type and the template recording mode, and the result returns
        // under 1001.
        if (item == 0) {
            CycleRecord rec = (CycleRecord) adapter.getItem(position);

            Intent intent = new Intent();
            intent.setClass(getActivity(), ExpenseManagerController.class);
            Bundle bundle = new Bundle();
            bundle.putString("mode", "1");
            bundle.putString("modeid", Integer.toString(rec.id));
            bundle.putInt("modeType", rec.type);
            bundle.putInt("Mode_Recording", Keys.ERecordMode.Templet.getValue());
            intent.putExtras(bundle);

            startActivityForResult(intent, 1001);
        }
        if (item == 1) {
            // Delete removes the row from the adapter at once, without a confirmation step.
            adapter.deleteItem(position);
            AppUtils.showToast(getActivity(), getString(R.string.templet_delete));
        }
    }

    /**
     * Reloads or creates the adapter, reapplies the edit mode and reattaches it to the list;
     * renumberItems runs after reattaching, and the drop listener calls this after each move.
     */
    public void reloadAdapter() {
        if (adapter == null) {
            adapter = new TemplateListAdapter(getActivity());
        } else {
            adapter.reload();
        }
        adapter.setEditMode(editMode);
        adapter.notifyDataSetChanged();
        mListView.setAdapter(adapter);
        adapter.renumberItems();
    }

    private void toggleEditMode() {

        // Flips between Normal and Edit and swaps the button label to match; any other mode leaves
        // both unchanged.
        switch (editMode) {
            case Normal:
                editMode = Keys.EEditMode.Edit;
                mBtnEdit.setText(getString(R.string.btn_edit_done));
                break;
            case Edit:
                editMode = Keys.EEditMode.Normal;
                mBtnEdit.setText(getString(R.string.btn_edit));
                break;
            default:
                break;
        }


        if (adapter == null) {
            adapter = new TemplateListAdapter(getActivity());
        }

        adapter.setEditMode(editMode);
        adapter.notifyDataSetChanged();
    }

    /**
     * New template: ExpenseManagerController is started with kind "1001", modeType 1 and the
     * template recording mode, and the result returns under 1002.
     */
    private void startAddTemplate() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ExpenseManagerController.class);
        Bundle bundle = new Bundle();
        bundle.putString("kind", "1001");
        bundle.putInt("modeType", 1);
        bundle.putInt("Mode_Recording", Keys.ERecordMode.Templet.getValue());
        intent.putExtras(bundle);

        startActivityForResult(intent, 1002);
    }

    /**
     * While dragging, the row and its kind icon are hidden and the row is tinted; when the drag
     * stops, visibility and the saved background are restored.
     */
    private DragListener dragListener = new DragListener() {

        Drawable savedBackground;
        // Background colour shown while an item is being dragged
        int highlightColor = 0xe0ffffff;

        @Override
        public void onDrag(int x, int y, ListView listView) {
            Log.v("DragListener", "onDrag");
        }

        @Override
        public void onStartDrag(View itemView) {
            Log.v("DragListener", "onStartDrag");
            itemView.setVisibility(android.view.View.INVISIBLE);

            // Saved before tinting so that onStopDrag can put the row's own background back.
            savedBackground = itemView.getBackground();

            itemView.setBackgroundColor(highlightColor);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.preIcon_Kind);
            if (imageView != null)
                imageView.setVisibility(android.view.View.INVISIBLE);

        }

        @Override
        public void onStopDrag(View itemView) {
            Log.v("DragListener", "onStopDrag");
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundDrawable(savedBackground);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.preIcon_Kind);
            if (imageView != null)
                imageView.setVisibility(android.view.View.VISIBLE);
        }

    };

    private ItemMoveListener dropListener = new ItemMoveListener() {
        @Override
        public void onItemMoved(int fromIndex, int toIndex) {
            // A move is applied only while the list still shows the template adapter; the adapter
            // is then reloaded and the views invalidated so the rows redraw in their new
            // positions.
            if (mListView.getAdapter() instanceof TemplateListAdapter) {

                adapter.onItemMoved(fromIndex, toIndex);
                reloadAdapter();
                mListView.invalidateViews();
            }

        }
    };

    @OnClick({R.id.btn_edit, R.id.btn_add})
    public void onViewClicked(View view) {
        AppConfig.clickFeedback(getActivity());
        // Dispatches by view id; the ViewBinder wires both buttons to this method, and click
        // feedback runs first.
        switch (view.getId()) {
            case R.id.btn_edit:
                toggleEditMode();
                break;
            case R.id.btn_add:
                startAddTemplate();
                break;
        }
    }

    /**
     * Colours the bottom bar and both button labels from ThemeLib resources; called from
     * onCreateView once the views are bound.
     */
    private void applyTheme() {
        ThemeLib tlib = new ThemeLib(getActivity());
        mBottom.setBackgroundResource(tlib.getResId(ThemeLib.EBgMode.BottomBtnBG));

        mBtnEdit.setTextColor(ContextCompat.getColor(getActivity(), tlib.getResId(ThemeLib.EBgMode.BtnTextColor)));
        mBtnAdd.setTextColor(ContextCompat.getColor(getActivity(), tlib.getResId(ThemeLib.EBgMode.BtnTextColor)));
    }


}
