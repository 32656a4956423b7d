/*
 * Runs the app's home screen: a two-page pager with a main page and a calendar page, inside a
 * drawer whose side menu offers payment, coupons, cloud sync, local backup and restore, and
 * exports. onCreate binds views, initializes config and the database, counts launches and may
 * route a first-time user to the first-use pager. onStart runs the verifier, cloud backup, pending
 * update dialogs and the cycle check, and onResume reapplies the theme and the member and VIP
 * display. Screens started for a result come back through onActivityResult by request code, and
 * several async callbacks end in refreshFragments, which reloads both pages through the adapter's
 * fragment list.
 */
package com.lib.valneria;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;

import valneria.helper.CycleStore;
import valneria.helper.MemberHelper;
import valneria.helper.SyncHelper;
import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.store.HamiPassVerifier;
import valneria.helper.store.UpdateManager;
import valneria.helper.cloud.CloudBackupListener;
import valneria.helper.cloud.CloudSession;
import valneria.helper.database.DBMethod;
import valneria.helper.database.DatabaseHelper;
import valneria.helper.einvoice.CarrierInvoiceSyncTask;
import valneria.helper.einvoice.EinvoiceLinker;
import valneria.model.Account2;
import valneria.model.DataExpandModel;
import valneria.service.RemindService;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.ThemeLib;
import valneria.utils.http.ImageLoader;
import valneria.view.NavigateView;
import valneria.viewcontroller.CycleView;
import valneria.viewcontroller.Login;
import valneria.viewcontroller.NewsView;
import valneria.viewcontroller.WebViewController;
import valneria.viewcontroller.adapter.SlidingMenuAdapter;
import valneria.viewcontroller.einvoice.EInvoiceViewController;
import valneria.viewcontroller.fragment.CalendarFragment;
import valneria.viewcontroller.fragment.FirstUsePager;
import valneria.viewcontroller.fragment.MainFragment;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainMenu extends FragmentActivity {

    /**
     * This is the launch count: onCreate reads the stored value, adds one, keeps it here and
     * writes it back.
     */
    public static Integer prodTimes;
    /**
     * onCreate sets this to true, and onStart finishes the activity at once when it is false.
     */
    public static boolean alive = true;
    /**
     * Loaded from the "keyEinvAccount" preference in onCreate, defaulting to 0.
     */
    public static Integer einvAccount = 0;
    public DatabaseHelper dbHelper;
    /**
     * These fields are assigned by MainMenu$$ViewBinder during ButterKnife.bind in onCreate and
     * nulled by its unbinder. They are package-private so the binder in the same package can write
     * them.
     */
    @BindView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;
    @BindView(R.id.sliding_menu)
    LinearLayout mSlidingMenu;
    @BindView(R.id.listview_menu)
    ListView mListviewMenu;
    @BindView(R.id.menu_topbar)
    RelativeLayout mMenuTopbar;
    @BindView(R.id.icon_member)
    ImageView mIconMember;
    @BindView(R.id.icon_menu_vip)
    ImageView mIconMemberVip;
    @BindView(R.id.text_member)
    TextView mTextMember;
    @BindView(R.id.icon_main_member)
    ImageView mIconMainMember;
    @BindView(R.id.icon_main_vip)
    ImageView mIconMainVip;
    @BindView(R.id.text_date_vip)
    TextView mTextVipDate;
    private SlidingMenuAdapter menuAdapter = null;
    private FragmentTabAdapter pagerAdapter;
    private ViewPager viewPager;
    private ImageView calendarButton;
    private ImageView newsButton;
    /**
     * The value -1 means no saved state. onCreate copies "viewpagerid" from the saved bundle, and
     * setupViews reads it to choose the pager's id.
     */
    private int viewPagerId = -1;
    /**
     * Holds the selected pager page, 0 or 1, kept current by onPageSelected. The calendar button
     * and the back key both branch on it.
     */
    private int currentPage = 0;

    /**
     * The drawer closes after every item tap, including taps that start another screen.
     */
    private AdapterView.OnItemClickListener menuItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppConfig.clickFeedback(MainMenu.this);
            handleMenuItem(position);
            closeDrawer();
        }
    };

    // ========================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 9999 is the first-use pager started in onCreate. Any return from it, whatever the
        // result code, marks first use done so the pager is not shown on later launches.
        if (requestCode == 9999) {

            AppUtils.setIntPref(this, "Pref_FirstUse", 1);

        } else if (requestCode == 9002) {

            // Code 9002 is the login screen. A successful login refreshes the avatar and the name
            // shown in the drawer.
            if (resultCode == RESULT_OK) {
                refreshMemberIcons();
            }
        } else {
            if (resultCode == RESULT_OK) {
                // Code 20001 is the e-invoice link screen. Calling openEInvoice again once linking
                // succeeded lets it take its linked branch and show the sync dialog.
                if (requestCode == 20001) {
                    openEInvoice();

                }
                // refresh pager content
                else {
                    ((MainFragment) pagerAdapter.getItem(0)).handleActivityResult(requestCode, resultCode, data);
                    ((CalendarFragment) pagerAdapter.getItem(1)).onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        // The theme is reapplied after every result, whatever the request code.
        applyTheme();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick({ R.id.icon_main_member, R.id.menu_topbar })
    public void onViewClicked(View view) {
        AppConfig.clickFeedback(this);

        // This is reached through the binder's listeners for the two ids listed in @OnClick.
        switch (view.getId()) {
        case R.id.icon_main_member:

            openDrawer();
            break;

        case R.id.menu_topbar:
            // When already bound to the cloud, only a message is shown. Otherwise login starts
            // with 9002, so a successful login refreshes the member icons in onActivityResult.
            if (CloudSession.isBoundToCloud(this)) {
                AppConfig.showMessage(this, "已登入狀態");
            } else {

                Intent intent = new Intent();
                intent.setClass(this, Login.class);

                startActivityForResult(intent, 9002);
            }
            break;

        }
    }

    /**
     * Perform initialization of all objects.
     * 
     * @param savedInstanceState bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content, and
        // throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main_view);
        // Binding must follow setContentView so that the ids resolve against the inflated layout.
        // It fills every @BindView field before setupViews uses them.
        ButterKnife.bind(this);

        Fabric.with(this, new Crashlytics());

        AppConfig.launchTime = 0;
        alive = true;
        AppConfig.init(this);
        dbHelper = new DatabaseHelper(this);

        einvAccount = AppUtils.getIntPref(MainMenu.this, "keyEinvAccount", 0);
        // The stored count is incremented and persisted. For example, a stored 4 becomes prodTimes
        // 5, and 5 is written back.
        prodTimes = AppUtils.getIntPref(MainMenu.this, "keyProdTimes", 0) + 1;

        AppUtils.setIntPref(this, "keyProdTimes", prodTimes);

        // The bundle is null on a fresh start, so viewPagerId stays -1 then.
        if (savedInstanceState != null) {
            viewPagerId = savedInstanceState.getInt("viewpagerid", -1);
        }
        // The value 0 means first use is not done yet. The navigation overlay is considered only
        // when the first-use pager is not being launched, and only if the HOME flag is consumed.
        if (AppUtils.getIntPref(MainMenu.this, "Pref_FirstUse", 0) == 0) {
            Intent intent = new Intent();
            intent.setClass(this, FirstUsePager.class);
            startActivityForResult(intent, 9999);
        }
        // 導覽模式
        else if (NavigateView.consumeNavigationFlag(this, NavigateView.NavigateMode.HOME)) {
            new NavigateView(this, (RelativeLayout) findViewById(R.id.body), NavigateView.NavigateMode.HOME);
        }

        // 長按提示
        if (!AppConfig.longHintShown) {
            // The static flag limits the long-press hint to once per process, and the keyAlert4
            // preference is also set.
            AppConfig.showMessage(this, getResources().getString(R.string.main_longhint), true);
            AppUtils.setBoolPref(this, "keyAlert4", true);
            AppConfig.longHintShown = true;
        }
        AppConfig.showMessage(this, AppConfig.noticeText);

        // Failures while starting the card-invoice syncs are caught, so the screen still gets set
        // up.
        try {
            importEasyCardInvoices();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // setupViews runs last because it uses the bound views and creates the pager adapter that
        // later callbacks rely on.
        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        applyTheme();

        AppConfig.showMessage(this, AppConfig.noticeText);
        // When the session is not bound, this only resets the icons and the login label. The
        // avatar download path runs from setupViews and after a successful login.
        if (!CloudSession.isBoundToCloud(this)) {
            refreshMemberIcons();
        }
        refreshVipStatus();
    }

    @Override
    public void onStart() {
        super.onStart();
        // When alive is false the activity finishes immediately and skips every startup check
        // below.
        if (!alive) {
            finish();
        } else {
            new HamiPassVerifier().verify(this);
            initCloudAccount();
            showUpdateDialogs();
            UpdateManager.checkProductKey(this);
            fetchCloudInfo();
            try {

                // Pref_Ex_Remind counts starts, and an update check runs on every tenth one. For
                // example, counts 10, 20 and 30 trigger a check, while 11 does not.
                int c = AppUtils.getIntPref(this, "Pref_Ex_Remind", 0) + 1;
                AppUtils.setIntPref(this, "Pref_Ex_Remind", c);
                if (c % 10 == 0) {
                    UpdateManager updateManager = new UpdateManager();
                    updateManager.checkUpdate(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A launch intent that carries "URL" is reused for NewsView with only its class
            // changed, so all its extras carry over. Setting the intent to null keeps a later
            // onStart from opening it again.
            Intent intent = getIntent();
            if (intent != null && intent.getStringExtra("URL") != null) {
                intent.setClass(this, NewsView.class);
                startActivity(intent);
                setIntent(null);
            }

            try {

                // When the cycle check finishes, both pages are reloaded.
                CycleStore.check(this, new CycleStore.Callback() {
                    @Override
                    public void onFinished() {
                        refreshFragments();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The widget update service is started every time the activity is destroyed.
        startService(new Intent(this, widget2.UpdateService.class));

        // The keyNotify preference decides whether reminders are scheduled or stopped as the
        // activity goes away.
        if (AppUtils.getBoolPref(this, "keyNotify", false)) {
            startService(new Intent(this, RemindService.class));
            RemindService.startRemind(this);

        } else {

            new RemindService();
            RemindService.stopRemind(this);
        }
    }

    /**
     * Initialize all views.
     */
    public void setupViews() {

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        calendarButton = (ImageView) findViewById(R.id.btn_calendar);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button switches to the other page, using currentPage to decide. For example,
                // on page 0 it moves to 1.
                if (currentPage == 0) {
                    viewPager.setCurrentItem(1);
                } else {
                    viewPager.setCurrentItem(0);
                }
                AppUtils.showToast(MainMenu.this, getString(R.string.msg_change_index));
            }
        });

        newsButton = (ImageView) findViewById(R.id.btn_news);
        newsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vibration is used only when it is enabled in the config, and it lasts the
                // configured duration.
                if (AppConfig.vibrateEnabled)
                    ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(AppConfig.vibrateDuration);
                openEInvoice();
            }
        });

        // setup view pager
        if (viewPagerId != -1) {
            // When a saved id exists, the pager is given an id computed from a string's hash
            // instead of its layout id. Otherwise the layout id is recorded in viewPagerId.
            viewPager.setId(("VP".hashCode()));
        } else {
            viewPagerId = viewPager.getId();
        }
        viewPager.setCurrentItem(0);
        // The adapter creates fresh fragments. Its instantiateItem swaps in any instance the
        // fragment manager restored.
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only two pages exist, so both cases simply record the position.
                switch (position) {
                case 0:
                    currentPage = position;
                    break;
                case 1:
                    currentPage = position;
                    break;
                }
            }
        });

        // disable touch event in sliding menu
        mSlidingMenu.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the drawer panel, so touches do not fall
                // through to the pager underneath. The list inside still gets its own item clicks.
                return true;
            }
        });

        // menuAdapter has to exist before refreshVipStatus runs, because that method toggles the
        // magazine item on it.
        menuAdapter = new SlidingMenuAdapter(this);
        mListviewMenu.setAdapter(menuAdapter);
        mListviewMenu.setOnItemClickListener(menuItemListener);

        refreshMemberIcons();
        refreshVipStatus();
    }

    public void refreshMemberIcons() {
        // A bound session shows the saved avatar, or the default icon when the avatar is empty,
        // together with the display name. An unbound session shows default icons and the login
        // label.
        if (CloudSession.isBoundToCloud(this)) {
            String avatar = CloudSession.getSavedAvatar(this);
            if (AppUtils.isEmpty(avatar)) {
                mIconMember.setImageResource(R.drawable.icon_member);
                mIconMainMember.setImageResource(R.drawable.icon_member);
            } else {
                // Each view gets its own loader, each of which clears the cache before loading.
                // Each load sits in its own try, so a failure for one view does not stop the
                // other.
                try {
                    ImageLoader imageLoader = new ImageLoader(this, ImageLoader.ImageShape.Circle);
                    imageLoader.setPlaceholder(R.drawable.icon_member);
                    imageLoader.clearCache();
                    imageLoader.displayImage(avatar, mIconMainMember);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    ImageLoader imageLoader = new ImageLoader(this, ImageLoader.ImageShape.Circle);
                    imageLoader.setPlaceholder(R.drawable.icon_member);
                    imageLoader.clearCache();
                    imageLoader.displayImage(avatar, mIconMember);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mTextMember.setText(CloudSession.getDisplayName(this));
        } else {
            mIconMainMember.setImageResource(R.drawable.icon_member);
            mIconMember.setImageResource(R.drawable.icon_member);
            mTextMember.setText(R.string.menu_login);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // getRepeatCount() is never negative, so with backExit any back press finishes at once.
        if (AppConfig.backExit && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() >= 0) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() >= 2) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // ask to exit if on first page
            if (currentPage == 0) {
                // On the first page the user confirms the exit, while on the second page back
                // returns to the first.
                DialogUtilis.showConfirm(this, getString(R.string.alert_title), getString(R.string.main_exit2), new DialogUtilis.ConfirmCallback() {
                    @Override
                    public void onConfirm(boolean result) {
                        if (result)
                            finish();
                    }
                });
            } else {
                viewPager.setCurrentItem(0);
            }
            // The back press is reported as not handled here, and super.onKeyDown is not called
            // for it.
            result = false;

        } else {
            // Keys other than back go to the default handling.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void refreshFragments() {
        if (pagerAdapter != null) {
            // Nothing happens until setupViews has created the adapter. The casts rely on index 0
            // being MainFragment and index 1 being CalendarFragment.
            if (pagerAdapter.getCount() >= 2) {
                ((MainFragment) pagerAdapter.getItem(0)).refresh();
                ((CalendarFragment) pagerAdapter.getItem(1)).reload();
            }
        }
    }

    /**
     * Checks if can refresh user's information from cloud.
     */
    private void fetchCloudInfo() {
        final String token = CloudSession.getSavedToken(MainMenu.this);
        // Member data is refreshed with the stored token. Only a successful result recomputes the
        // VIP display, and a failure leaves the screen as it is.
        SyncHelper.refreshMember(this, token, new SyncHelper.SyncCallback() {
            @Override
            public void onResult(boolean success, String info) {
                if (success) {
                    refreshVipStatus();
                }
            }
        });
    }

    private void showUpdateDialogs() {

        // Each of four AppConfig messages is shown only when it is non-null and non-empty. Its
        // matching stored preference is cleared before the dialog appears.
        String cstrTemp = "";

        if (AppConfig.infoMessage != null) {
            cstrTemp = AppConfig.infoMessage;
            if (!cstrTemp.equalsIgnoreCase("")) {
                AppUtils.setStringPref(this, "keyUpdateBox", "");
                AppUtils.setStringPref(this, "keyUpdateUrl", "");
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getResources().getString(R.string.main_soft_infoexp)).setMessage(cstrTemp)
                        .setPositiveButton(getResources().getString(R.string.soft_blog), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface use_dialog, int id) {
                                use_dialog.cancel();
                                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.devsite.example"));
                                startActivity(browser);
                                // Within this class only the positive button clears infoMessage.
                                // Close leaves it set, so the next onStart shows the dialog again.
                                AppConfig.infoMessage = "";
                                AppConfig.updateUrl = "";
                            }
                        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface use_dialog, int id) {
                                use_dialog.cancel();
                            }
                        }).show();

            }
        }

        if (AppConfig.versionMessage != null) {

            cstrTemp = AppConfig.versionMessage;

            if (!cstrTemp.equalsIgnoreCase("")) {

                AppUtils.setStringPref(this, "keyUpdateMsg", "");
                AppUtils.setStringPref(this, "keyUpdateUrl", "");
                AlertDialog.Builder clipdialog = new AlertDialog.Builder(this);

                clipdialog.setTitle(getResources().getString(R.string.main_soft_vertit)).setMessage(cstrTemp).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface clipdialog, int id) {
                        clipdialog.cancel();
                        String url = getResources().getString(R.string.soft_url);
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browser);
                        // versionMessage is cleared only when the single button opens the soft_url
                        // page.
                        AppConfig.versionMessage = "";
                        AppConfig.updateUrl = "";
                    }
                }).show();

            }

        }

        if (AppConfig.errorMessage != null) {
            cstrTemp = AppConfig.errorMessage;
            if (!cstrTemp.equalsIgnoreCase("")) {
                AppUtils.setStringPref(this, "keyUpdateErr", "");
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("Warning").setMessage(cstrTemp).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface use_dialog, int id) {
                        use_dialog.cancel();
                        // Closing the warning dialog finishes the activity, so an error message
                        // ends the session on this screen.
                        MainMenu.this.finish();
                    }
                }).show();
           }
        }

        if (AppConfig.toastMessage != null) {
            cstrTemp = AppConfig.toastMessage;
            if (!cstrTemp.equalsIgnoreCase("")) {
                AppUtils.setStringPref(this, "keyUpdateToast", "");
                AppConfig.showMessage(this, cstrTemp, true);
                // The toast text is cleared as soon as it is shown, so it appears only once.
                AppConfig.toastMessage = "";
            }
        }
    }

    private void refreshVipStatus() {
        // The work is posted to the UI thread so that this method can be called from sync
        // callbacks, which may arrive off the main thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Pro status
                if (MemberHelper.isProActive(MainMenu.this)) {
                    mIconMainVip.setVisibility(View.VISIBLE);
                    mIconMemberVip.setVisibility(View.VISIBLE);
                    // The expiry date is shown only when it is non-empty. Otherwise its label is
                    // hidden while the VIP icons stay visible.
                    String expireDate = MemberHelper.getExpiryDate(MainMenu.this, MemberHelper.MemberPermissionMode.MAGAZINE);
                    if (!AppUtils.isEmpty(expireDate)) {
                        mTextVipDate.setVisibility(View.VISIBLE);
                        mTextVipDate.setText("到期日:" + expireDate);
                    } else {
                        mTextVipDate.setVisibility(View.GONE);
                    }

                    // The magazine menu entry follows the pro status, and the list is redrawn so
                    // the entry appears or disappears.
                    menuAdapter.setShowMagazine(true);
                    menuAdapter.notifyDataSetChanged();
                } else {
                    mIconMainVip.setVisibility(View.GONE);
                    mIconMemberVip.setVisibility(View.GONE);
                    mTextVipDate.setVisibility(View.GONE);

                    menuAdapter.setShowMagazine(false);
                    menuAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    /** ==================== CloudEvents ==================== */

    private void initCloudAccount() {
        CloudSession session = new CloudSession(this);
        // A backup runs only if the session decides one is due.
        session.autoBackupIfDue(this);
    }

    public void openDrawer() {
        // Gravity.START opens the drawer from the layout's start edge, which is the right edge in
        // right-to-left locales.
        mDrawerLayout.openDrawer(Gravity.START);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawers();
    }

    /** ==================== SideMenuItemEvents ==================== */

    private void handleMenuItem(int position) {
        // The item comes from the adapter at the tapped position, and its action field picks the
        // case.
        DataExpandModel menuItem = (DataExpandModel) menuAdapter.getItem(position);
        switch (menuItem.action) {
        case Pay:
            // Without a stored token, a toast asks the user to log in and login starts with 9002.
            // With a token, the pay page opens with the token appended as the access_token query
            // parameter.
            if (AppUtils.isEmpty(CloudSession.getSavedToken(this))) {
                AppUtils.showToast(this, "請先登入後才可使用繳費功能～");

                Intent intent = new Intent();
                intent.setClass(this, Login.class);

                startActivityForResult(intent, 9002);
            } else {
                Intent intent = new Intent();
                intent.setClass(this, WebViewController.class);
                String dstUrl = AppConfig.portalUrl + "/pay?access_token=" + CloudSession.getSavedToken(this);

                intent.putExtra("KEYS_URL", dstUrl);
                intent.putExtra("KEYS_MODE", WebViewController.WebMode.PayCenter);
                startActivity(intent);
            }
            break;
        case CyclePay:
            Intent intent = new Intent();
            intent.setClass(this, CycleView.class);
            startActivity(intent);
            break;
        case CWCloud:
            AnalyticsHelper.trackScreen(this, "/Main_Tools_4");
            openCloudSync();
            break;
        case BackupDB:
            // DateUtils.getDateString(2) supplies the timestamp used in the backup and export file
            // names.
            backupDatabase(DateUtils.getDateString(2));
            break;
        case RestoreDB:
            restoreDatabase();
            break;
        case ExportExcel:
            exportExcel(DateUtils.getDateString(2));
            break;
        case ExportCSV:
            exportCsv(DateUtils.getDateString(2));
            break;
        case COUPON:
            if (AppUtils.isEmpty(CloudSession.getSavedToken(this))) {
                AppUtils.showToast(this, "請先登入後才可輸入序號～");

                Intent intent2 = new Intent();
                intent2.setClass(this, Login.class);

                startActivityForResult(intent2, 9002);
            } else {
                // The code is redeemed only when the input dialog is completed. A success shows
                // the message with the account email, then refetches member data so the VIP
                // display updates, and a failure shows the server message.
                DialogUtilis.showInputDialog(this, "請輸入序號", "", new DialogUtilis.InputCallback() {
                    @Override
                    public void onInput(boolean completed, String filterStr) {
                        if (completed) {

                            SyncHelper.redeemCoupon(MainMenu.this, CloudSession.getSavedToken(MainMenu.this), filterStr, new SyncHelper.SyncCallback() {
                                @Override
                                public void onResult(boolean success, String message) {
                                    if (success) {
                                        String hintString = message + "\n\n" + getString(R.string.msg_coupon_hint_acc) + CloudSession.getSavedEmail(MainMenu.this);
                                        DialogUtilis.showAlert(MainMenu.this, getString(R.string.alert_title), hintString);
                                        fetchCloudInfo();
                                    } else {
                                        AppConfig.showMessage(MainMenu.this, message);
                                    }
                                }
                            });

                        }
                    }
                });
            }
            break;
        case MAGAZINE:

            // This reuses the intent variable declared in the CyclePay case. Unlike Pay, it does
            // not check the token before building the URL.
            intent = new Intent();
            intent.setClass(this, WebViewController.class);
            String dstUrl = AppConfig.portalUrl + "/bookshelf?access_token=" + CloudSession.getSavedToken(this);
            intent.putExtra("KEYS_URL", dstUrl);
            intent.putExtra("KEYS_MODE", WebViewController.WebMode.Magazine);
            startActivity(intent);

            break;
        default:
            break;
        }
    }

    /** ==================== EinVoice Events ==================== */

    public void openEInvoice() {
        // When already linked, the link dialog opens, and the pages reload if its sync
        // completes. Otherwise the link screen opens with 20001, and onActivityResult calls back
        // here on RESULT_OK.
        EinvoiceLinker linker = new EinvoiceLinker(MainMenu.this);
        if (linker.isLinked(MainMenu.this)) {
            linker.showLinkDialog(new CarrierInvoiceSyncTask.SyncCallback() {
                @Override
                public void onSyncFinished(boolean completed) {
                    if (completed) {
                        refreshFragments();
                    }
                }
            });
        } else {
            Intent intent = new Intent();
            intent.setClass(MainMenu.this, EInvoiceViewController.class);
            startActivityForResult(intent, 20001);
            overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
        }
    }

    private void importEasyCardInvoices() {

        DBMethod dbmethod = new DBMethod();
        List<Account2> accounts = dbmethod.getAccounts(MainMenu.this);
        for (Account2 account : accounts) {
            // Only accounts with a carrier number, a carrier code and a card type exactly equal to
            // the bracketed literal qualify. Each qualifying account gets its own linker and sync
            // call.
            if (!AppUtils.isEmpty(account.carrierNo) &&
                    !AppUtils.isEmpty(account.carrierCode) &&
                    !AppUtils.isEmpty(account.cardType) && "[EasyCard]".equals(account.cardType)) {

                EinvoiceLinker linker = new EinvoiceLinker(MainMenu.this);
                linker.startEinvSync(account.carrierNo, account.carrierCode, account.id, true);
            }
        }
    }

    /** ==================== CloudEvents ==================== */

    private void openCloudSync() {
        CloudSession session = new CloudSession(this);
        // A successful cloud operation reloads both pages, and a failure is ignored.
        session.showBackupRestoreDialog(this, new CloudBackupListener() {
            @Override
            public void onSuccess(String message) {
                refreshFragments();
            }

            @Override
            public void onFailure(String message) {
            }
        });
    }

    /** ==================== FilePlugEvents ==================== */

    private void backupDatabase(String timeStamp) {

        DBMethod dbMethod = new DBMethod(dbHelper);
        // The file name is the database prefix, an underscore, the timestamp and the .iDB
        // extension.
        dbMethod.showBackupDialog(MainMenu.this, DatabaseHelper.backupFilePrefix + "_" + timeStamp + ".iDB");
    }

    private void restoreDatabase() {

        // listFiles returns null when the backup folder is missing, and both that case and an
        // empty folder show the no-backup message.
        File[] outFiles = new File(Environment.getExternalStorageDirectory() +
                "/valneria/backup").listFiles();
        String temp = null;
        final List<String> backupNames = new ArrayList<String>();
        if (outFiles != null && outFiles.length > 0) {
            for (int i = 0; i < outFiles.length; i++) {
                // Only names whose extension is .iDB or .sdb, in any letter case, are listed. If
                // none match, the dialog still opens with an empty list, and OK then shows the
                // no-backup message because the index stays -1.
                temp = AppUtils.getFileExtension(outFiles[i].getName());
                if (temp.equalsIgnoreCase(".iDB") ||
                        temp.equalsIgnoreCase(".sdb")) {
                    backupNames.add(outFiles[i].getName());
                }
            }
            CharSequence[] temArray = backupNames.toArray(new String[backupNames.size()]);
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainMenu.this);
            // No item starts checked (-1). The chosen index goes into MainFragment.selectedBackupIndex
            // and indexes backupNames, which is in the same order as the shown array.
            MainFragment.selectedBackupIndex = -1;
            dialog.setSingleChoiceItems(temArray, -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainFragment.selectedBackupIndex = which;
                }
            });
            dialog.setTitle(getResources().getString(R.string.main_restore));
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (MainFragment.selectedBackupIndex >= 0) {
                        // The helper is created again when needed, since the dialog callback can
                        // run long after onCreate.
                        if (dbHelper == null)
                            dbHelper = new DatabaseHelper(MainMenu.this);
                        DBMethod dbMethod = new DBMethod(dbHelper);
                        dbMethod.showRestoreDialog(MainMenu.this, backupNames.get(MainFragment.selectedBackupIndex).toString());
                    } else
                        AppConfig.showMessage(MainMenu.this, getResources().getString(R.string.main_sdbnoexist), true);
                }

            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface use_dialog, int id) {
                    use_dialog.cancel();
                }
            });
            dialog.create().show();
        } else {
            AppConfig.showMessage(this, getResources().getString(R.string.main_sdbnoexist), true);
        }
    }

    private void exportExcel(String timeStamp) {

        // Exports are allowed for the extended package or an active pro membership, and anyone
        // else is shown the buy dialog.
        if (UpdateManager.isExPackage(this) || MemberHelper.isProActive(this)) {
            DBMethod dbMethod = new DBMethod();
            dbMethod.showXmlExportDialog(MainMenu.this,
                    DatabaseHelper.backupFilePrefix + "_XML_" + timeStamp + ".xml", null, null);
        } else {
            UpdateManager.showBuyDialog(MainMenu.this, 1);
        }
    }

    private void exportCsv(String timeStamp) {
        // The same entitlement rule applies as for the XML export. The file is named
        // prefix_CSV_<timestamp>.csv.
        if (UpdateManager.isExPackage(this) || MemberHelper.isProActive(this)) {
            DBMethod dbMethod = new DBMethod();
            dbMethod.showCsvExportDialog(MainMenu.this,
                    DatabaseHelper.backupFilePrefix + "_CSV_" + timeStamp + ".csv", null, null);
        } else {
            UpdateManager.showBuyDialog(MainMenu.this, 1);
        }
    }

    /**
     * Apply user's theme.
     */
    private void applyTheme() {

        ThemeLib lib = new ThemeLib(this);

        // The themed background is set first, and theme index 0 then overrides it with white. Both
        // overrides compare the index as the string "0".
        findViewById(R.id.drawer_layout).setBackgroundResource(lib.getResId(ThemeLib.EBgMode.BG));

        findViewById(R.id.listHeader).setBackgroundColor(0xFFFFFFFF);

        String theme = String.valueOf(lib.getThemeIndex());
        if (theme.equalsIgnoreCase("0")) {
            findViewById(R.id.drawer_layout).setBackgroundColor(0xFFFFFFFF);
        }

        // For theme 0 the top bar uses bottom_btn_bg0. Because that override is set after the
        // themed resource, theme 0 always wins.
        findViewById(R.id.menu_topbar).setBackgroundResource(lib.getResId(ThemeLib.EBgMode.BottomBtnBG));

        if (theme.equalsIgnoreCase("0")) {
            findViewById(R.id.menu_topbar).setBackgroundResource(R.drawable.bottom_btn_bg0);
        }

    }

    /**
     * Adapter for view pager.
     */
    public class FragmentTabAdapter extends FragmentPagerAdapter {

        private FragmentManager fragmentManager;
        private ArrayList<Fragment> fragments;

        public FragmentTabAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
            if (fragments != null)
                fragments.clear();

            // The order is fixed: MainFragment at index 0 and CalendarFragment at index 1. The
            // casts in refreshFragments and onActivityResult depend on this order.
            fragments = new ArrayList<Fragment>();

            fragments.add(new MainFragment());
            fragments.add(new CalendarFragment());
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int num) {
            // FragmentPagerAdapter calls getItem only when the fragment manager has no fragment
            // for that position yet, so a restored fragment is not taken from here.
            return fragments.get(num);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Keep the instance the pager actually shows, which may be one restored by the
            // fragment manager rather than the one created in the constructor.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Replacing the list entry keeps getItem(0) and getItem(1) pointing at the fragments
            // actually attached, so refresh calls reach live views.
            fragments.set(position, fragment);
            return fragment;
        }
    }

}
