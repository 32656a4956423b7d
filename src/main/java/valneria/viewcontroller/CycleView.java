/*
 * Lists recurring records from a CycleAdapter and lets the user add, edit or delete them. onResume
 * reloads the adapter each time and shows the empty-list hint when there are no records. Tapping a
 * row stores its position and opens an edit/delete dialog, whose choice is handled against that
 * stored position. Edit and add both open ExpenseManagerController with request code 1001. No
 * result is read back; the list refreshes through onResume when this screen returns.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.config.Keys;
import valneria.model.CycleRecord;
import valneria.utils.AppUtils;
import valneria.utils.ThemeLib;
import valneria.viewcontroller.adapter.CycleAdapter;

import java.util.ArrayList;
import java.util.List;

public class CycleView extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Created in onCreate; onResume and the menu handler assume it exists.
     */
    CycleAdapter adapter;

    @BindView(R.id.btn_back)
    Button mBtnBack;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.header)
    RelativeLayout mHeader;
    @BindView(R.id.listview)
    ListView mListview;
    @BindView(R.id.bg)
    LinearLayout mBg;
    @BindView(R.id.btn_add)
    Button mBtnAdd;
    @BindView(R.id.title_remind)
    TextView mTitleRemind;

    /**
     * Written by onItemClick and read later by handleMenuChoice once the dialog choice arrives.
     */
    private int selectedPosition = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            /* 取消標題 */
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.cycleview);

        // Must follow setContentView so the bound views exist; the annotated fields are null until
        // this runs.
        ButterKnife.bind(this);

        this.adapter = new CycleAdapter(this);

        mListview.setAdapter(this.adapter);
        mListview.setOnItemClickListener(this);


        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads before notifying, so edits saved in ExpenseManagerController show up when this
        // screen comes back.
        this.adapter.reload();
        this.adapter.notifyDataSetChanged();

        List<CycleRecord> cycleList = this.adapter.getCycles();
        // The hint shows when the list is null or empty and hides otherwise.
        if (cycleList != null && cycleList.size() > 0) {
            mTitleRemind.setVisibility(View.GONE);
        } else {
            mTitleRemind.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppConfig.clickFeedback(this);
        this.selectedPosition = position;
        this.showItemMenu();
    }

    private void showItemMenu() {
        List<String> titleList = new ArrayList<>();
        titleList.add(this.getResources().getString(R.string.btn_edit));
        titleList.add(this.getResources().getString(R.string.btn_delete));

        // The order here fixes the indexes handleMenuChoice tests: 0 is edit and 1 is delete.
        CharSequence[] choices = titleList.toArray(new String[titleList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Item 0 starts checked; picking an item closes the dialog and passes its index on.
        builder.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                CycleView.this.handleMenuChoice(which);
            }
        });

        builder.setTitle(this.getResources().getString(R.string.main_menu3_title));

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }

        });
        builder.create().show();
    }

    private void handleMenuChoice(int index) {
        AppConfig.clickFeedback(this);
        if (index == 0) {
            //新增修改畫面
            CycleRecord record = this.adapter.getCycles().get(selectedPosition);

            Intent intent = new Intent();
            intent.setClass(this, ExpenseManagerController.class);

            Bundle bundle = new Bundle();
            // Modify mode sends the record id as a string plus its type, with the cycle recording
            // mode.
            bundle.putString("mode", "1"); // 1：modify
            bundle.putString("modeid", Integer.toString(record.id));
            bundle.putInt("modeType", record.type);
            bundle.putInt("Mode_Recording", Keys.ERecordMode.Cycle.getValue());
            intent.putExtras(bundle);
            startActivityForResult(intent, 1001);
        }
        if (index == 1) {
            // After a delete the hint is only ever turned on, when nothing remains; a toast
            // confirms the deletion.
            this.adapter.removeCycle(selectedPosition);
            List<CycleRecord> remaining = this.adapter.getCycles();
            if (remaining == null || remaining.size() == 0) {
                mTitleRemind.setVisibility(View.VISIBLE);
            }
            AppUtils.showToast(this, this.getString(R.string.cycle_delete));
        }
    }

    @OnClick({R.id.btn_back, R.id.btn_add})
    public void onViewClicked(View view) {
        AppConfig.clickFeedback(this);
        switch (view.getId()) {
            case R.id.btn_back://返回
                this.finish();
                break;
            case R.id.btn_add:
                //新增週期資料
                Intent intent = new Intent();
                intent.setClass(this, ExpenseManagerController.class);

                Bundle bundle = new Bundle();
                // Add mode is signalled by "kind" = "1001" rather than "mode", and the type is
                // fixed at 1.
                bundle.putString("kind", "1001"); // add
                bundle.putInt("modeType", 1);
                bundle.putInt("Mode_Recording", Keys.ERecordMode.Cycle.getValue());
                intent.putExtras(bundle);
                startActivityForResult(intent, 1001);
                break;
        }
    }

    /**
     * Background and hint text color come from ThemeLib resource ids for the current theme.
     */
    private void applyTheme() {
        ThemeLib theme = new ThemeLib(this);
        mBg.setBackgroundResource(theme.getResId(ThemeLib.EBgMode.BG));
        mTitleRemind.setTextColor(ContextCompat.getColor(this, theme.getResId(ThemeLib.EBgMode.TextColor)));
    }

}
