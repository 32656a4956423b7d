/*
 * Runs the home screen: a grid of main actions, a summary list whose first four rows open RecView
 * for different date ranges, and five bottom-bar groups that each lead to another screen or
 * drawer. onCreate loads AppConfig, asks for a language when none is set and reacts to a change of
 * app version; onCreateView builds the grid and list, may open the lock screen, starts the news
 * check, applies the theme and binds the bottom bar last. Most screens are started through the
 * host activity with request codes, and handleActivityResult acts on codes 9001, 4001, 1001 and
 * 1002 when it is passed their results. Settings sit in static AppConfig fields that many methods
 * read or write, and onResume reloads them before refresh redraws the list and checks the backup
 * reminder.
 */
package valneria.viewcontroller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lib.valneria.AppConfig;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import valneria.config.Keys;
import valneria.helper.MemberHelper;
import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.store.UpdateManager;
import valneria.helper.cloud.CloudBackupListener;
import valneria.helper.cloud.CloudCheckTask;
import valneria.helper.cloud.CloudSession;
import valneria.helper.database.DBMethod;
import valneria.helper.database.DatabaseHelper;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.ThemeLib;
import valneria.viewcontroller.AccView;
import valneria.viewcontroller.BarChart;
import valneria.viewcontroller.EmptyView;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.ItemView;
import valneria.viewcontroller.NewsView;
import valneria.viewcontroller.PieChart;
import valneria.viewcontroller.PreView;
import valneria.viewcontroller.PrefView;
import valneria.viewcontroller.RecView;
import valneria.viewcontroller.adapter.MainButtonAdapter;
import valneria.viewcontroller.adapter.SummaryAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment {

    /**
     * Set at the end of onCreateView and released in onDestroyView(). Bindings.unbind throws when called a
     * second time, so each bind must be matched by exactly one unbind.
     */
    Unbinder unbinder;

    /**
     * Kept from onCreateView so handleActivityResult can look up the summary list again and
     * reapply the theme; null before the first onCreateView.
     */
    private View rootView = null;

    /**
     * A new helper is opened on each onCreateView; finalize is the only place here that closes it.
     */
    public DatabaseHelper database;

    private GridView gridMenu;
    private ListView summaryList;

    private MainButtonAdapter menuAdapter;
    private SummaryAdapter summaryAdapter;

    /**
     * Index picked in the language dialog; -1 means no pick, and pressing OK then leaves
     * AppConfig.language unchanged before it is saved.
     */
    private int langIndex = -1;
    /**
     * Written by both long-click listeners and the summary tap listener, then compared right away;
     * boxed, so the == tests against int literals unbox it.
     */
    private Integer selectedPosition = -1;

    /**
     * Empty until the news check reports a notice; openNews stores whatever it holds under
     * keyNotifyDate.
     */
    private String newsDate = "";

    /**
     * Static and public, so one value is shared by every instance of this class and outlives any
     * single fragment.
     */
    public static int selectedBackupIndex = 0;

    /**
     * notifyView is the news badge: checkNotify shows or hides it and openNews hides it again.
     */
    private View notifyView, notifyBackupView;

    /**
     * Kept so showBackupReminder does not stack a second reminder while one is still on screen,
     * since refresh runs on every onResume.
     */
    private AlertDialog backupDialog;

    /**
     * These five fields are null until ButterKnife.bind runs at the end of onCreateView, and again
     * after onDestroyView() unbinds. Code that can run outside that window must check them for null.
     */
    @BindView(R.id.mBtnInvoiceGroup)
    RelativeLayout mMBtnInvoiceGroup;
    @BindView(R.id.mBtnMobileBarcodeGroup)
    RelativeLayout mMBtnMobileBarcodeGroup;
    @BindView(R.id.mBtnNewsGroup)
    RelativeLayout mMBtnNewsGroup;
    @BindView(R.id.mBtnSettingGroup)
    RelativeLayout mMBtnSettingGroup;
    @BindView(R.id.mBtnBackupGroup)
    RelativeLayout mMBtnBackupGroup;

    /**
     * Each request code is tested in its own if, so one call runs at most the block for its code;
     * the codes match the launches in this class, and results for 2001, 5001, 6001 and 1004 fall
     * through with no effect.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // 9001 is the code showLockScreen uses; any result other than RESULT_OK, such as
        // RESULT_CANCELED from backing out of the lock screen, finishes the host activity.
        if (requestCode == 9001) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    break;
                default:
                    getActivity().finish();
                    break;
            }
        }

        // 4001 comes from the settings button and from the backup reminder's settings button; on
        // RESULT_OK the three preferences are copied into AppConfig first, because applyLanguage
        // below is passed AppConfig.language just read.
        if (requestCode == 4001) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    AppConfig.background = sharedPrefs.getString("keyBG", "0");
                    AppConfig.language = sharedPrefs.getString("keyLang", "");
                    AppConfig.backExit = sharedPrefs.getBoolean("keyBackExit", false);
                    AppConfig.applyLanguage(getActivity(), AppConfig.language);

                    // applyTheme needs rootView and the five buttons inside it; any exception in
                    // this block is printed and the rest is skipped, leaving the old theme and
                    // labels.
                    applyTheme(rootView);
                    menuAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }

        // 1001 comes from grid position 0 and openQrScanner; the list is refreshed whatever the
        // result code, by giving it a new SummaryAdapter rather than reloading the old one.
        if (requestCode == 1001) {
            // With a view present the list is found again in it; otherwise the summaryList found
            // earlier is reused, and nothing happens when there is none.
            if (rootView != null) {
                summaryList = (ListView) rootView
                        .findViewById(R.id.sumlist);
                summaryAdapter = new SummaryAdapter(getActivity());
                summaryList.setAdapter(summaryAdapter);
            } else {
                try {
                    if (summaryList != null) {
                        summaryAdapter = new SummaryAdapter(getActivity());
                        summaryList.setAdapter(summaryAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // With autoClose on, returning from an entry screen ends the host activity half a
            // second later through finishAfterDelay.
            if (AppConfig.autoClose) {
                finishAfterDelay();
            }
        }

        // 1002 comes from the long press on grid position 0; unlike 1001, the refresh and auto
        // close happen only on RESULT_OK.
        if (requestCode == 1002) {
            if (Activity.RESULT_OK == resultCode) {
                if (rootView != null) {
                    summaryList = (ListView) rootView
                            .findViewById(R.id.sumlist);
                    summaryAdapter = new SummaryAdapter(getActivity());
                    summaryList.setAdapter(summaryAdapter);
                } else {
                    try {
                        if (summaryList != null) {
                            summaryAdapter = new SummaryAdapter(getActivity());
                            summaryList.setAdapter(summaryAdapter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (AppConfig.autoClose) {
                    finishAfterDelay();
                }
            }
        }
    }

    /**
     * Runs only when the garbage collector finalizes this object, at no set time, and does nothing
     * when onCreateView never opened a helper.
     */
    protected void finalize() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Only position 2 acts: it shows a hint message and opens RecView with "wedget" 1 and request
     * 2001, passing no mode or dates, unlike the short tap on the same row.
     */
    private AdapterView.OnItemLongClickListener sumLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                       int position, long id) {

            selectedPosition = position;

            // Feedback is given for every position, before the position test.
            AppConfig.clickFeedback(getActivity());

            if (selectedPosition == 2) {
                AppConfig.showMessage(getActivity(), getResources()
                                .getString(R.string.main_sumhint),
                        false);

                Intent intent = new Intent();
                intent.setClass(getActivity(),
                        RecView.class);
                Bundle bundle = new Bundle();
                bundle.putInt("wedget", 1);
                intent.putExtras(bundle);
                getActivity()
                        .startActivityForResult(intent, 2001);
            }

            // Returning true marks the long press as handled, so the list does not also deliver a
            // short tap for it.
            return true;
        }
    };

    /**
     * Position 2 offers a three-way report chooser and position 0 opens the entry screen in
     * modeType 2 with request 1002; other positions do nothing but still consume the long press.
     */
    private AdapterView.OnItemLongClickListener menuLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                       int position, long id) {

            selectedPosition = position;

            if (selectedPosition == 2) {
                List<String> items = new ArrayList<String>();
                items.add(getResources().getString(
                        R.string.main_menu3_1));
                items.add(getResources().getString(
                        R.string.main_menu3_2));
                items.add(getResources().getString(
                        R.string.main_menu3_3));
                CharSequence[] cs = items
                        .toArray(new String[items.size()]);
                AlertDialog.Builder ab = new AlertDialog.Builder(
                        getActivity());
                // Item 0 starts selected, but onClick runs only when an item is tapped; each tap
                // closes the chooser first and then starts the matching screen.
                ab.setSingleChoiceItems(cs, 0,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int item) {
                                dialog.cancel();
                                // Items 0 and 1 both open PreView with kind "5" and differ only in
                                // type (1 or 2) while item 2 opens ItemView; all three pass
                                // getMonthDate(…, 2) as startDate and getMonthDate(…, 3) as
                                // endDate.
                                if (item == 0) {
                                    Intent intent = new Intent();
                                    intent.setClass(
                                            getActivity(),
                                            PreView.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("kind", "5");
                                    bundle.putInt("type", 1);
                                    bundle.putString(
                                            "startDate",
                                            DateUtils.getMonthDate(
                                                    getActivity(),
                                                    2));
                                    bundle.putString(
                                            "endDate",
                                            DateUtils.getMonthDate(
                                                    getActivity(),
                                                    3));
                                    intent.putExtras(bundle);
                                    getActivity()
                                            .startActivityForResult(
                                                    intent,
                                                    5001);
                                }
                                if (item == 1) {
                                    Intent intent = new Intent();
                                    intent.setClass(
                                            getActivity(),
                                            PreView.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("kind", "5");
                                    bundle.putInt("type", 2);
                                    bundle.putString(
                                            "startDate",
                                            DateUtils.getMonthDate(
                                                    getActivity(),
                                                    2));
                                    bundle.putString(
                                            "endDate",
                                            DateUtils.getMonthDate(
                                                    getActivity(),
                                                    3));
                                    intent.putExtras(bundle);
                                    getActivity()
                                            .startActivityForResult(
                                                    intent,
                                                    5001);
                                }
                                if (item == 2) {
                                    Intent intent = new Intent();
                                    intent.setClass(
                                            getActivity(),
                                            ItemView.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString(
                                            "startDate",
                                            DateUtils.getMonthDate(
                                                    getActivity(),
                                                    2));
                                    bundle.putString(
                                            "endDate",
                                            DateUtils.getMonthDate(
                                                    getActivity(),
                                                    3));
                                    intent.putExtras(bundle);
                                    getActivity()
                                            .startActivityForResult(
                                                    intent,
                                                    6001);
                                }
                            }
                        });

                ab.setTitle(getResources().getString(
                        R.string.main_menu3_title));

                // Cancel only closes the chooser; no screen is started.
                ab.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                dialog.cancel();
                            }
                        });

                // create then show; the dialog is not stored, so nothing here can dismiss it
                // later.
                AlertDialog a = ab.create();
                a.show();

                // Vibration follows the dialog and happens only for position 2, lasting
                // AppConfig.vibrateDuration.
                if (AppConfig.vibrateEnabled) {
                    ((Vibrator) getActivity().getSystemService(
                            Context.VIBRATOR_SERVICE))
                            .vibrate(AppConfig.vibrateDuration);
                }
            }

            // Tested after the position 2 block, in a separate if, so each long press runs at most
            // one of the two.
            if (selectedPosition == 0) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),
                        ExpenseManagerController.class);

                Bundle bundle = new Bundle();
                bundle.putInt("modeType", 2);
                intent.putExtras(bundle);

                getActivity().startActivityForResult(intent, 1002);

                // The transition has to follow startActivityForResult immediately to apply to this
                // launch; the short tap on position 0 uses the same pair.
                getActivity()
                        .overridePendingTransition(R.anim.pop_up,
                                R.anim.pop_break);

            }

            return true;
        }

    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    /**
     * AppConfig.init runs before chooseLanguage so the test for an empty language sees stored
     * settings, and the version check below compares AppConfig.alertVersion with the app_ver
     * resource.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Settings.System.getInt(getActivity().getContentResolver(),
                Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
            Settings.System.putInt(getActivity().getContentResolver(),
                    Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
        }

        AppConfig.packageName = getActivity().getPackageName()
                .toString();
        AppConfig.init(getActivity());

        // The dialog is shown without blocking, so applyLanguage below still uses the old, empty
        // value; the dialog's buttons later restart MainMenu instead of applying a choice here.
        chooseLanguage();

        AppConfig.applyLanguage(getActivity(), AppConfig.language);

        // Runs when the stored version differs from app_ver: resets the backup clock, shows the
        // version dialog, backs up the databases only when a version had been stored before, then
        // stores app_ver so this block runs once per version.
        if (!AppConfig.alertVersion
                .equalsIgnoreCase(getResources().getString(
                        R.string.app_ver))) {

            // Setting backupTime to now makes showBackupReminder count its days from this update.
            AppConfig.backupTime = System
                    .currentTimeMillis();
            AppUtils
                    .setLongPref(getActivity(), "keyBackupTime",
                            AppConfig.backupTime);

            new AlertDialog.Builder(getActivity())
                    .setTitle(
                            getResources()
                                    .getString(
                                            R.string.soft_vertitle))
                    .setMessage(
                            getResources().getString(
                                    R.string.soft_verinfo))
                    .setPositiveButton(
                            getResources().getString(
                                    R.string.menu_mark),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    Intent intent = new Intent(
                                            android.content.Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id="
                                                    + getActivity()
                                                    .getPackageName()
                                                    .toString()));
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(
                            "OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {

                                }
                            }).show();
            // Skipped when no earlier version was stored, so the backup runs only when moving from
            // one stored version to another.
            if (!AppUtils
                    .isEmpty(AppConfig.alertVersion)) {
                new DBMethod()
                        .backupAllDatabases(getActivity());
            }
            // Saved both to preferences and to AppConfig, so this check and any later one in the
            // same process see the new value.
            AppUtils
                    .setStringPref(getActivity(), "keyAlertVer",
                            getResources().getString(
                                    R.string.app_ver));
            AppConfig.alertVersion = getResources()
                    .getString(R.string.app_ver);
        }

        // The title is the long app name, then "Ver", then the version string, joined by single
        // spaces.
        getActivity().setTitle(
                getResources().getString(
                        R.string.app_longname)
                        + " Ver"
                        + " "
                        + getResources().getString(
                        R.string.app_ver));
    }

    /**
     * Positions 0 to 3 give RecView modes 1001 to 1004 with their own date ranges and dateAdd 0;
     * any other position opens RecView with only "wedget" set.
     */
    private GridView.OnItemClickListener sumClickListener = new GridView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1,
                                int position, long id) {

            selectedPosition = position;

            AppConfig.clickFeedback(getActivity());

            Intent intent = new Intent();
            intent.setClass(getActivity(),
                    RecView.class);
            Bundle bundle = new Bundle();
            bundle.putInt("wedget", 1);

            // Position 0 passes getDayDate(0) as both ends; positions 1, 2 and 3 pass argument 2
            // for startDate and 3 for endDate to getWeekDate, getMonthDate and getYearDate.
            if (position == 0) {
                bundle.putInt("mode", 1001);
                bundle.putString("startDate",
                        DateUtils.getDayDate(0));
                bundle.putString("endDate",
                        DateUtils.getDayDate(0));
                bundle.putInt("dateAdd", 0);
            }

            if (position == 1) {
                bundle.putInt("mode", 1002);
                bundle.putString("startDate",
                        DateUtils.getWeekDate(2));
                bundle.putString("endDate",
                        DateUtils.getWeekDate(3));
                bundle.putInt("dateAdd", 0);
            }

            if (position == 2) {
                bundle.putInt("mode", 1003);
                bundle.putString("startDate",
                        DateUtils.getMonthDate(getActivity(), 2));
                bundle.putString("endDate",
                        DateUtils.getMonthDate(getActivity(), 3));
                bundle.putInt("dateAdd", 0);
            }

            if (position == 3) {
                bundle.putInt("mode", 1004);
                bundle.putString(
                        "startDate",
                        DateUtils.getYearDate(2));
                bundle.putString(
                        "endDate",
                        DateUtils.getYearDate(3));
                bundle.putInt("dateAdd", 0);
            }

            // 2001 has no branch in handleActivityResult, so any refresh on return comes from
            // onResume.
            intent.putExtras(bundle);
            getActivity().startActivityForResult(intent,
                    2001);
        }
    };

    /**
     * Order matters: the grid and list are set up before applyTheme uses them, notifyView is found
     * before checkNotify's callback may touch it, and the ButterKnife bind comes last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout_ attributes are not resolved against
        // container and the view is not attached here.
        View v = inflater.inflate(R.layout.main, null);
        rootView = v;

        // A fresh helper on every view creation; database is public so other code can reach it.
        database = new DatabaseHelper(getActivity());

        gridMenu = (GridView) v.findViewById(R.id.myGrid);
        gridMenu.setLongClickable(true);
        gridMenu.setOnItemClickListener(menuClickListener);
        gridMenu.setOnItemLongClickListener(menuLongClickListener);

        menuAdapter = new MainButtonAdapter(getActivity());
        gridMenu.setAdapter(menuAdapter);

        summaryList = (ListView) v.findViewById(R.id.sumlist);
        summaryAdapter = new SummaryAdapter(getActivity());
        // Fading edges 10 pixels long and a 1-pixel divider in the list_line colour.
        summaryList.setFadingEdgeLength(10);
        ColorDrawable c = new ColorDrawable(getResources().getColor(R.color.list_line));
        summaryList.setDivider(c);
        summaryList.setDividerHeight(1);
        summaryList.setLongClickable(true);
        summaryList.setAdapter(summaryAdapter);
        summaryList.setOnItemClickListener(sumClickListener);
        summaryList.setOnItemLongClickListener(sumLongClickListener);

        notifyView = v.findViewById(R.id.mNotify);
        notifyBackupView = v.findViewById(R.id.mNotifyBackup);

        // Loaded again here so checkPassword and applyTheme read current settings even when the
        // view is rebuilt without a new onCreate.
        AppConfig.init(getActivity());

        // checkPassword may start the lock screen with request 9001 before the rest of this view
        // is set up; checkNotify only starts the check, whose callback arrives later.
        checkPassword();
        checkNotify();
        applyTheme(v);

        // The group fields are still null during checkPassword and applyTheme above, which is why
        // applyTheme finds its buttons by id instead.
        unbinder = ButterKnife.bind(this, v);

        return v;
    }

    /**
     * Every return to this screen reloads AppConfig and the language before refresh, so changes
     * made on other screens show here.
     */
    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.trackScreen(getActivity(), "/Home");
        // applyLanguage follows init so it uses the language just loaded.
        AppConfig.init(getActivity());
        AppConfig.applyLanguage(getActivity(), AppConfig.language);

        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * With exitOnStop on, the whole process ends as soon as this fragment stops, including when
     * the user only switches to another app.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (AppConfig.exitOnStop) {
            // runFinalization gives pending finalizers a chance to run before exit ends the
            // process.
            System.runFinalization();
            System.exit(0);
        }
    }

    /**
     * Public so it can be called from outside this class as well as from onResume; each step
     * checks its own state so it can run before or after the view exists.
     */
    public void refresh() {
        // Not attached yet (the pager makes its pages at the first layout): nothing to refresh.
        if (getActivity() == null) {
            return;
        }
        // reload refills the adapter, notify redraws the rows, and setting the adapter again
        // rebinds the list to it.
        if (summaryAdapter != null && summaryList != null) {
            summaryAdapter.reload(getActivity());
            summaryAdapter.notifyDataSetChanged();
            summaryList.setAdapter(summaryAdapter);
        }

        // Runs on every refresh; backupDialog and AppConfig.backupReminderSkipped keep it from
        // showing a second reminder.
        showBackupReminder();

        // The field is null before the bind and after onDestroyView, so hideNews is applied only
        // while the view is bound.
        if (mMBtnNewsGroup != null) {
            if (AppConfig.hideNews) {
                mMBtnNewsGroup.setVisibility(View.GONE);
            } else {
                mMBtnNewsGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same screen as grid position 0, but with modeQRCodeScan true and no kind; request 1001 lets
     * handleActivityResult refresh the list and possibly auto close.
     */
    private void openQrScanner() {
        Intent intent = new Intent();
        intent.setClass(getActivity(),
                ExpenseManagerController.class);

        Bundle bundle = new Bundle();
        bundle.putInt("modeType", 1);
        bundle.putBoolean("modeQRCodeScan", true);
        intent.putExtras(bundle);
        getActivity().startActivityForResult(intent, 1001);
    }

    /**
     * Reached only through the news group's click, so notifyView has been found by then.
     */
    private void openNews() {
        AppUtils.setStringPref(getActivity(),
                "keyNotifyDate", newsDate);
        // The badge is hidden and newsDate stored before NewsView opens, whatever happens there.
        notifyView.setVisibility(View.INVISIBLE);

        Intent intent = new Intent();
        intent.setClass(getActivity(),
                NewsView.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        // Unlike the other launches, this one goes through the fragment, so its result is routed
        // to the fragment's onActivityResult, not to handleActivityResult.
        startActivityForResult(intent,
                6001);
    }

    /**
     * Two one-time flags split calls into three stages: the first call clears any stored password
     * with a toast and never locks; the second clears it again only for language "en" and
     * otherwise locks; later calls always lock when a password is set. Example: fresh install with
     * language "en" and password "x": call one clears keyPWD; call two, after AppConfig.init
     * reloads an empty password, shows no toast; call three reaches showLockScreen, which does
     * nothing with an empty password.
     */
    private void checkPassword() {
        if (AppUtils
                .getIntPref(getActivity(),
                        "Pref_clean_passwd",
                        0) == 0) {
            // one-time reset of the stored password
            AppUtils
                    .setIntPref(getActivity(),
                            "Pref_clean_passwd",
                            1);

            // AppConfig.password itself is not changed here, only the stored preference, so the
            // in-memory value stays until AppConfig.init reads it again.
            if (!AppConfig.password
                    .equalsIgnoreCase("")) {
                AppUtils
                        .setStringPref(getActivity(),
                                "keyPWD",
                                "");

                AppUtils
                        .showToast(getActivity(),
                                getString(R.string.soft_plz_pwd));
            }
        } else if (AppUtils
                .getIntPref(getActivity(),
                        "Pref_clean_passwd_en",
                        0) == 0) {
            // one-time reset of the stored password for the English locale
            AppUtils
                    .setIntPref(getActivity(),
                            "Pref_clean_passwd_en",
                            1);

            // The isEmpty check comes first, so a null or empty language goes to the lock branch.
            if (!AppUtils
                    .isEmpty(AppConfig.language)
                    && AppConfig.language
                    .equalsIgnoreCase("en")) {
                if (!AppConfig.password
                        .equalsIgnoreCase("")) {
                    AppUtils
                            .setStringPref(getActivity(),
                                    "keyPWD",
                                    "");
                    AppUtils
                            .showToast(getActivity(),
                                    getString(R.string.soft_plz_pwd));
                }
            } else {
                showLockScreen();
            }
        } else {
            showLockScreen();
        }
    }

    /**
     * Starts EmptyView with request 9001 only when a password is set; a non-OK result from it
     * finishes the host activity in handleActivityResult.
     */
    private void showLockScreen() {
        if (!AppConfig.password
                .equalsIgnoreCase("")) {
            Intent intent = new Intent();
            intent.setClass(getActivity(),
                    EmptyView.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            getActivity()
                    .startActivityForResult(
                            intent, 9001);
        }
    }

    /**
     * Shows a two-item dialog with nothing preselected when no language is stored; both OK and
     * Cancel end with a message whose OK starts MainMenu and finishes the current activity, so the
     * choice takes effect only after that restart.
     */
    private void chooseLanguage() {
        if (AppConfig.language == null
                || AppConfig.language
                .equalsIgnoreCase("")) {
            List<String> items = new ArrayList<String>();
            items.add(getResources().getString(
                    R.string.main_lang1));
            items.add(getResources().getString(
                    R.string.main_lang2));

            // Reset before the dialog so a pick from an earlier dialog cannot carry over.
            langIndex = -1;
            CharSequence[] cs = items
                    .toArray(new String[items
                            .size()]);
            AlertDialog.Builder ab = new AlertDialog.Builder(
                    getActivity());
            ab.setSingleChoiceItems(cs, -1,
                    new DialogInterface.OnClickListener() {

                        public void onClick(
                                DialogInterface dialog,
                                int item) {
                            langIndex = item;
                        }
                    });

            ab.setTitle(getResources().getString(
                    R.string.main_lang));

            // langIndex 0 maps to "zh-TW" and 1 to "en"; with no pick the old value is kept and
            // still saved under keyLang.
            ab.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            if (langIndex == 0) {
                                AppConfig.language = "zh-TW";
                            }

                            if (langIndex == 1) {
                                AppConfig.language = "en";
                            }

                            // Saved before the restart message, so the new MainMenu can read it.
                            AppUtils
                                    .setStringPref(getActivity(),
                                            "keyLang",
                                            AppConfig.language);

                            dialog.cancel();

                            new AlertDialog.Builder(
                                    getActivity())
                                    .setTitle(
                                            "Message")
                                    .setMessage(
                                            getResources().getString(R.string.main_restart))
                                    .setPositiveButton(
                                            "OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    Intent intent = new Intent();
                                                    intent.setClass(
                                                            getActivity(),
                                                            MainMenu.class);
                                                    startActivity(intent);
                                                    getActivity()
                                                            .finish();
                                                }
                                            })
                                    .show();
                        }
                    });

            // Cancel saves nothing, so the language is still empty afterwards and the dialog can
            // come up again on the next onCreate.
            ab.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int id) {
                            dialog.cancel();

                            new AlertDialog.Builder(
                                    getActivity())
                                    .setTitle(
                                            "Message")
                                    .setMessage(
                                            getResources().getString(R.string.main_restart2))
                                    .setPositiveButton(
                                            "OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    Intent intent = new Intent();
                                                    intent.setClass(
                                                            getActivity(),
                                                            MainMenu.class);
                                                    startActivity(intent);
                                                    getActivity()
                                                            .finish();
                                                }
                                            })
                                    .show();
                        }
                    });

            AlertDialog a = ab.create();
            a.show();
        }
    }

    /**
     * Shows a reminder when more days have passed since the last backup than the configured
     * number, unless the reminder was skipped or is already showing; backupDays is a string parsed
     * on each call and "0" turns the reminder off.
     */
    private void showBackupReminder() {
        // Math.abs below makes the order of the two times irrelevant to the threshold test.
        long range = DateUtils.daysBetween(System.currentTimeMillis(), AppConfig.backupTime);

        // Example: backupDays "7" with the last backup 9 days ago gives 9 >= 7, so the reminder
        // shows; with 5 days it does not.
        if (Integer.parseInt(AppConfig.backupDays) != 0 && Math.abs(range) >= Integer.parseInt(AppConfig.backupDays)) {
            // backupReminderSkipped is static in AppConfig, so one skip silences the reminder for
            // every later refresh until something resets it.
            if (AppConfig.backupReminderSkipped == 0
                    && (backupDialog == null || !backupDialog.isShowing())) {
                backupDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.main_backuphint))
                        .setMessage(getResources().getString(R.string.main_autobackup).replace("{day}", AppConfig.backupDays))
                        .setPositiveButton(
                                getResources().getString(R.string.main_backupnow),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // backupTime is stored before the backup starts, so the
                                        // next reminder counts from this tap whatever the backup's
                                        // outcome.
                                        AppConfig.backupTime = System.currentTimeMillis();
                                        AppUtils.setLongPref(getActivity(), "keyBackupTime",
                                                AppConfig.backupTime);

                                        // The backup runs in the background; failures are ignored
                                        // and success only asks MainMenu to refresh its fragments.
                                        CloudSession backup = new CloudSession(getActivity());
                                        backup.backup(getActivity(), new CloudBackupListener() {
                                            @Override
                                            public void onSuccess(String msg) {
                                                // The fragment may be detached when the callback
                                                // arrives; getActivity then returns null, which
                                                // fails the instanceof test, so nothing runs.
                                                Activity activity = getActivity();
                                                if (activity instanceof MainMenu) {
                                                    ((MainMenu) activity).refreshFragments();
                                                }
                                            }

                                            @Override
                                            public void onFailure(String msg) {

                                            }
                                        });
                                    }
                                })
                        .setNegativeButton(
                                getResources().getString(R.string.main_backupskip),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Skipping does not touch backupTime, so the reminder
                                        // would return once the flag is cleared.
                                        AppConfig.backupReminderSkipped = 1;
                                    }
                                })
                        .setNeutralButton(
                                getResources().getString(R.string.main_backupsetting),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Also silences the reminder, then opens the backup
                                        // settings with request 4001 so handleActivityResult
                                        // reloads AppConfig on return.
                                        AppConfig.backupReminderSkipped = 1;

                                        Intent intent = new Intent();
                                        intent.setClass(getActivity(),
                                                PrefView.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("kind", "backup");
                                        intent.putExtras(bundle);
                                        getActivity()
                                                .startActivityForResult(intent, 4001);

                                        AppUtils.showToast(getActivity(), getString(R.string.main_backupsettinghint));
                                    }
                                }).show();
            }
        }
    }

    /**
     * The callback sets newsDate and shows the badge when a notice is due, otherwise hides it;
     * notifyView must be found before execute, as onCreateView does.
     */
    private void checkNotify() {
        CloudCheckTask checkNotice = new CloudCheckTask(getActivity());
        checkNotice.setCallback(new CloudCheckTask.NoticeCallback() {
            @Override
            public void onResult(boolean needNotice, String date) {
                if (needNotice) {
                    // Kept for openNews, which stores it when the user opens the news screen.
                    newsDate = date;
                    notifyView.setVisibility(View.VISIBLE);
                } else {
                    notifyView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Only starts the check; the result arrives later through the callback.
        checkNotice.execute();
    }

    /**
     * Needs gridMenu and summaryList set and v holding the five buttons and bottom_bg, since each
     * lookup is used without a null test.
     */
    private void applyTheme(View v) {
        ThemeLib theme = new ThemeLib(getActivity());

        // Themes 1 and 2 give the grid a white background; 0 and any other index leave it
        // transparent.
        switch (theme.getThemeIndex()) {
            case 1:
            case 2:
                gridMenu.setBackgroundColor(Color.WHITE);
                break;

            case 0:
            default:
                gridMenu.setBackgroundColor(Color.TRANSPARENT);
                break;
        }

        Button btnBackup = (Button) v.findViewById(R.id.mBtnBackup);
        btnBackup.setTextColor(Color.WHITE);

        Button btnInvoice = (Button) v.findViewById(R.id.mBtnInvoice);
        btnInvoice.setTextColor(Color.WHITE);

        Button btnMobileBarcode = (Button) v.findViewById(R.id.mBtnMobileBarcode);
        btnMobileBarcode.setTextColor(Color.WHITE);

        Button btnSetting = (Button) v.findViewById(R.id.mBtnSetting);
        btnSetting.setTextColor(Color.WHITE);

        Button btnNews = (Button) v.findViewById(R.id.mBtnNews2);
        btnNews.setTextColor(Color.WHITE);

        // bgType is the theme index as text, so the test below is true exactly for index 0.
        String bgType = String.valueOf(theme.getThemeIndex());

        v.findViewById(R.id.bottom_bg)
                .setBackgroundResource(theme.getResId(ThemeLib.EBgMode.BottomBtnBG));

        // For theme 0 the ThemeLib background just set is replaced by bottom_btn_bg0, and the
        // summary list turns grey (#CCCCCC).
        if (bgType.equalsIgnoreCase("0")) {
            v.findViewById(R.id.bottom_bg)
                    .setBackgroundResource(R.drawable.bottom_btn_bg0);
            summaryList.setBackgroundColor(Color.parseColor("#CCCCCC"));
        }
    }

    /**
     * Grid taps: 0 opens a new entry with request 1001, 1 opens AccView, 2 opens PreView for the
     * getMonthDate range, 3 opens a chart chooser; this listener leaves selectedPosition
     * unchanged.
     */
    private GridView.OnItemClickListener menuClickListener = new GridView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1,
                                int position, long id) {

            AppConfig.clickFeedback(getActivity());

            // Same screen and transition as openQrScanner's, but with kind "1001" and the Normal
            // recording mode instead of the scan flag.
            if (position == 0) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),
                        ExpenseManagerController.class);
                Bundle bundle = new Bundle();
                bundle.putString("kind",
                        "1001");
                bundle.putInt("modeType", 1);
                bundle.putInt("Mode_Recording", Keys.ERecordMode.Normal.getValue());
                intent.putExtras(bundle);
                getActivity()
                        .startActivityForResult(intent,
                                1001);
                getActivity()
                        .overridePendingTransition(
                                R.anim.pop_up,
                                R.anim.pop_break);
            }

            // AccView returns with 6001, which handleActivityResult ignores.
            if (position == 1) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),
                        AccView.class);
                Bundle bundle = new Bundle();
                bundle.putString("kind", "6");
                intent.putExtras(bundle);
                getActivity().startActivityForResult(intent,
                        6001);
            }

            // Same extras as the first item of the long-press chooser, with request 5001.
            if (position == 2) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),
                        PreView.class);
                Bundle bundle = new Bundle();
                bundle.putString("kind", "5");
                bundle.putInt("type", 1);
                bundle.putString("startDate",
                        DateUtils.getMonthDate(getActivity(), 2));
                bundle.putString("endDate",
                        DateUtils.getMonthDate(getActivity(), 3));
                intent.putExtras(bundle);
                getActivity()
                        .startActivityForResult(
                                intent, 5001);
            }

            // The four-item chooser works like the long-press one: a tap closes it and then starts
            // the matching chart, each with request 1004 and add 0.
            if (position == 3) {
                List<String> items = new ArrayList<String>();
                items.add(getResources().getString(
                        R.string.main_menu5_1));
                items.add(getResources().getString(
                        R.string.main_menu5_2));
                items.add(getResources().getString(
                        R.string.main_menu5_3));
                items.add(getResources().getString(
                        R.string.main_menu5_4));
                CharSequence[] cs = items
                        .toArray(new String[items.size()]);
                AlertDialog.Builder ab = new AlertDialog.Builder(
                        getActivity());
                // Items 0 and 3 open PieChart in Month or Year mode with kind "-1"; items 1 and 2
                // open BarChart in mode 1, with kind "-1" or with kind "1" and type 1.
                ab.setSingleChoiceItems(cs, 0,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int item) {
                                dialog.cancel();
                                if (item == 0) {
                                    Intent intent = new Intent();
                                    intent.setClass(
                                            getActivity(),
                                            PieChart.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt(
                                            "piemode",
                                            PieChart.PieMode.Month
                                                    .getValue());
                                    bundle.putString(
                                            "kind",
                                            "-1");
                                    bundle.putString(
                                            "startDate",
                                            DateUtils.getMonthDate(
                                                    getActivity(),
                                                    2));
                                    bundle.putString(
                                            "endDate",
                                            DateUtils.getMonthDate(
                                                    getActivity(),
                                                    3));
                                    bundle.putInt(
                                            "add",
                                            0);
                                    intent.putExtras(bundle);
                                    getActivity()
                                            .startActivityForResult(
                                                    intent,
                                                    1004);
                                }
                                if (item == 1) {
                                    Intent intent = new Intent();
                                    intent.setClass(
                                            getActivity(),
                                            BarChart.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString(
                                            "kind",
                                            "-1");
                                    bundle.putInt(
                                            "mode",
                                            1);
                                    bundle.putString(
                                            "startDate",
                                            DateUtils.getMonthDate(
                                                    getActivity(),
                                                    2));
                                    bundle.putString(
                                            "endDate",
                                            DateUtils.getMonthDate(
                                                    getActivity(),
                                                    3));
                                    bundle.putInt(
                                            "add",
                                            0);
                                    intent.putExtras(bundle);
                                    getActivity()
                                            .startActivityForResult(
                                                    intent,
                                                    1004);
                                }
                                if (item == 2) {
                                    Intent intent = new Intent();
                                    intent.setClass(
                                            getActivity(),
                                            BarChart.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString(
                                            "kind",
                                            "1");
                                    bundle.putInt(
                                            "type",
                                            1);
                                    bundle.putInt(
                                            "mode",
                                            1);
                                    bundle.putString(
                                            "startDate",
                                            DateUtils.getMonthDate(
                                                    getActivity(),
                                                    2));
                                    bundle.putString(
                                            "endDate",
                                            DateUtils.getMonthDate(
                                                    getActivity(),
                                                    3));
                                    bundle.putInt(
                                            "add",
                                            0);
                                    intent.putExtras(bundle);
                                    getActivity()
                                            .startActivityForResult(
                                                    intent,
                                                    1004);
                                }
                                // The yearly pie is offered freely only when isExPackage or
                                // isProActive is true; otherwise the buy dialog opens with
                                // argument 1 and no chart starts.
                                if (item == 3) {
                                    if (!UpdateManager.isExPackage((Context) getActivity())
                                            && !MemberHelper.isProActive(getActivity())) {
                                        UpdateManager
                                                .showBuyDialog(getActivity(), 1);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setClass(
                                                getActivity(),
                                                PieChart.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt(
                                                "piemode",
                                                PieChart.PieMode.Year
                                                        .getValue());
                                        bundle.putString(
                                                "kind",
                                                "-1");
                                        bundle.putString(
                                                "startDate",
                                                DateUtils.getYearDate(2));
                                        bundle.putString(
                                                "endDate",
                                                DateUtils.getYearDate(3));
                                        bundle.putInt(
                                                "add",
                                                0);
                                        intent.putExtras(bundle);
                                        getActivity()
                                                .startActivityForResult(
                                                        intent,
                                                        1004);
                                    }
                                }
                            }
                        });

                ab.setTitle(getResources().getString(
                        R.string.main_menu5_title));

                // Cancel only closes the chooser.
                ab.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog a = ab.create();
                a.show();
            }
        }
    };

    /**
     * new Handler() binds to the looper of the calling thread, so this must be called from a
     * thread that has one, as the callers here in handleActivityResult are.
     */
    private void finishAfterDelay() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The fragment may have been detached during the 500 ms wait, in which case
                // nothing is finished.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }


            }
        }, 500);
    }

    /**
     * Releases the bottom-bar listeners and fields set by the bind in onCreateView; the next
     * onCreateView binds them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unbinder.unbind();
    }

    /**
     * All five groups reach this one handler and are told apart by view id; feedback is given
     * before the switch, even for an unknown id.
     */
    @OnClick({R.id.mBtnBackupGroup, R.id.mBtnInvoiceGroup, R.id.mBtnMobileBarcodeGroup, R.id.mBtnNewsGroup, R.id.mBtnSettingGroup})
    public void onViewClicked(View view) {
        AppConfig.clickFeedback(getActivity());

        switch (view.getId()) {
            case R.id.mBtnBackupGroup:
                // Backup and e-invoice act only when hosted by MainMenu; under any other activity
                // the tap does nothing after the feedback.
                if (getActivity() instanceof MainMenu) {
                    ((MainMenu) getActivity()).openDrawer();
                }
                break;
            case R.id.mBtnInvoiceGroup:
                openQrScanner();
                break;
            case R.id.mBtnMobileBarcodeGroup:
                if (getActivity() instanceof MainMenu) {
                    ((MainMenu) getActivity()).openEInvoice();
                }
                break;
            case R.id.mBtnNewsGroup:
                openNews();
                break;
            // Opens the settings with kind "4" and request 4001, so handleActivityResult reloads
            // settings, language and theme on RESULT_OK.
            case R.id.mBtnSettingGroup:
                Intent intent = new Intent();
                intent.setClass(getActivity(),
                        PrefView.class);
                Bundle bundle = new Bundle();
                bundle.putString("kind", "4");
                intent.putExtras(bundle);
                getActivity()
                        .startActivityForResult(intent,
                                4001);
                break;
            default:
                break;
        }
    }
}
