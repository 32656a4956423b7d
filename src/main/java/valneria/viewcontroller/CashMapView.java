/*
 * Shows one marker on a map at a position passed in the launching intent, and shows a passed
 * message when the marker is tapped. onCreate reads the "GPSXY" extra as "latitude,longitude" in
 * degrees and converts it to integer microdegrees. It then centers the map there at zoom 18,
 * places a single PopupOverlay, and wires the buttons. The zoom, refresh and back listeners share
 * the fields center and zoomLevel; refreshMap and the zoom buttons re-center on whatever onCreate
 * stored. The buttons and the marker are set up only when the intent carries extras.
 */
package valneria.viewcontroller;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import java.util.ArrayList;
import java.util.List;

public class CashMapView extends MapActivity
{

    private String gpsData = "";

    private MapView mapView;
    /**
     * Current map zoom; the zoom buttons overwrite it with the level the controller reports back,
     * and refreshMap reapplies it.
     */
    private int zoomLevel = 0; // 縮放層級
    /**
     * Set once in onCreate; every later re-centering animates back to this point.
     */
    private GeoPoint center = null;// 地圖中心點，指定地圖位置的位置
    private Intent callerIntent;
    /** 按鍵 */
    private Button zoomSmallButton, zoomInButton, refreshButton, backButton;
    private MapController mapController;

    private LocationManager locationManager;
    private String gpsMessage;

    private boolean flag = false;

    private double lastDistance = 0.0;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            /* 取消標題 */
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // 設定全螢幕
        AppConfig.initActivity(this, AppConfig.fullScreen);
        setContentView(R.layout.mapview);

        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.bg_mapview);

        this.mapView = (MapView) findViewById(R.id.myMapView1);
        this.mapController = mapView.getController();
        // 初始化地圖縮放層級
        zoomLevel = 18;
        mapController.setZoom(zoomLevel);

        // get the locationManager
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        this.callerIntent = getIntent();

        // 讀取紀錄中的GPS資訊(Array)
        Bundle bundle = getIntent().getExtras();
        // With no extras, nothing below runs, so the buttons get no listeners and center stays
        // null.
        if (bundle != null)
        {
            String GPSXY = bundle.getString("GPSXY");
            this.gpsMessage = bundle.getString("GPSMSG");
            // If "GPSXY" is absent, both stay 0 and the map is centered on latitude 0, longitude
            // 0.
            double latitude = 0;
            double longitude = 0;
            if (GPSXY != null)
            {
                if (!GPSXY.equalsIgnoreCase(""))
                {
                    // A value without a comma throws ArrayIndexOutOfBoundsException here, and a
                    // non-numeric part throws NumberFormatException; neither is caught.
                    String[] gpsxyArray = GPSXY.split(",");
                    // GeoPoint takes integer microdegrees, e.g. "25.033,121.565" becomes about
                    // 25033000 and 121565000.
                    latitude = Double.parseDouble(gpsxyArray[0]) * 1000000;
                    longitude = Double.parseDouble(gpsxyArray[1]) * 1000000;
                }
                else
                {
                    AppConfig.showMessage(CashMapView.this, getResources().getString(R.string.map_hint), false);
                    // finish() only asks for the activity to close, so onCreate keeps running and
                    // builds the map at (0,0) before it goes.
                    finish();
                }
            }

            this.zoomSmallButton = (Button) findViewById(R.id.mBtnMapSmall);
            this.zoomInButton = (Button) findViewById(R.id.mBtnMapZoom);
            this.refreshButton = (Button) findViewById(R.id.mBtnMapRefresh);
            this.backButton = (Button) findViewById(R.id.mBtnBack_map);

            this.zoomSmallButton.setOnClickListener(zoomClickListener);
            this.zoomInButton.setOnClickListener(zoomClickListener);
            this.refreshButton.setOnClickListener(refreshClickListener);
            this.backButton.setOnClickListener(backClickListener);

            // change the display of the map
            center = new GeoPoint((int) latitude, (int) longitude);// 地圖中心點，指定地圖位置的位置
            // Empties the overlay list first, so the map carries only this one marker.
            clearOverlays();
            addMarker(center);// 新增圖示
            this.refreshMap();

        }

    }

    private void addMarker(GeoPoint center) {
        Drawable marker = getResources().getDrawable(R.drawable.popup9);
        // Bounds run from y -74 to 0 around x 0, so the drawable's bottom edge, not its center,
        // sits on the coordinate.
        marker.setBounds(-34, -74, 35, 0);
        PopupOverlay popupOverlay = new PopupOverlay(marker, center);
        mapView.getOverlays().add(popupOverlay);
    }

    private void clearOverlays()
    {
        List<Overlay> list = mapView.getOverlays();
        list.clear();
    }

    /**
     * 改變地圖方式並重新定位
     */
    public void refreshMap()
    {

        // Re-centers on the stored point and reapplies the current zoomLevel rather than resetting
        // it to 18, and forces the street layer instead of satellite.
        mapView.displayZoomControls(true);
        MapController mc = mapView.getController();

        mc.animateTo(center);
        mc.setZoom(zoomLevel);

        mapView.setSatellite(false);// 是否以衛星圖層顯示

    }

    /** 按鍵監聽 */
    private OnClickListener zoomClickListener = new OnClickListener()
    {

        public void onClick(View v)
        {
            if (AppConfig.vibrateEnabled)
            {
                // Get instance of Vibrator from current Context
                Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vib.vibrate(AppConfig.vibrateDuration);
            }

            // 縮小
            if (v == zoomSmallButton)
            {
                mapView.displayZoomControls(true);
                MapController mc = mapView.getController();
                // Each press steps two levels, and setZoom returns the level the map actually
                // applied. Storing that value keeps repeated presses at the limit from pushing
                // zoomLevel past what the map supports.
                zoomLevel -= 2;
                mc.animateTo(center);// 移到 GeoPoint(經緯度座標)
                zoomLevel = mc.setZoom(zoomLevel);
            }

            // 放大
            if (v == zoomInButton)
            {
                mapView.displayZoomControls(true);
                MapController mc = mapView.getController();
                zoomLevel += 2;
                mc.animateTo(center);// 移到 GeoPoint(經緯度座標)
                zoomLevel = mc.setZoom(zoomLevel);
            }
        }
    };

    private OnClickListener refreshClickListener = new OnClickListener()
    {

        public void onClick(View v)
        {
            if (AppConfig.vibrateEnabled)
            {
                // Get instance of Vibrator from current Context
                Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vib.vibrate(AppConfig.vibrateDuration);
            }

            // 重設地圖
            refreshMap();
        }
    };

    private OnClickListener backClickListener = new OnClickListener()
    {

        public void onClick(View v)
        {
            if (AppConfig.vibrateEnabled)
            {
                // Get instance of Vibrator from current Context
                Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vib.vibrate(AppConfig.vibrateDuration);
            }

            // 結束
            setResult(RESULT_CANCELED, callerIntent);
            finish();
        }
    };

    /**
     * An ItemizedOverlay with exactly one item at the given point; the base class asks size() and
     * createItem() for the items it draws.
     */
    private class PopupOverlay extends ItemizedOverlay<OverlayItem>
    {
        private List<OverlayItem> markers = new ArrayList<OverlayItem>();

        public PopupOverlay(Drawable marker, GeoPoint p)
        {
            super(marker);
            markers.add(new OverlayItem(p, "Title", "Snippet"));// 新增座標
            // populate() must run after the item is added, or the overlay has nothing to draw or
            // tap.
            populate();
        }

        @Override
        protected OverlayItem createItem(int i)
        {
            return markers.get(i);
        }

        @Override
        public int size()
        {
            return markers.size();
        }

        @Override
        protected boolean onTap(int index)
        {
            // A tap shows the "GPSMSG" text only when the intent supplied one. Returning false
            // reports the tap as not handled.
            if (gpsMessage != null)
            {
                if (AppConfig.vibrateEnabled)
                {
                    // Get instance of Vibrator from current Context
                    Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vib.vibrate(AppConfig.vibrateDuration);
                }
                AppConfig.showMessage(CashMapView.this, gpsMessage, false);
            }
            return false;
        }
    }

    @Override
    protected boolean isRouteDisplayed()
    {
        // MapActivity requires this; no route is drawn on this map.
        return false;
    }

}
