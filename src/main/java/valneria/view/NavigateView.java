/*
 * Shows a tap-through guide overlay, with a static gate so it appears only once per mode. The
 * constructor inflates a layout holding one ImageView, adds it to the given RelativeLayout and
 * picks an image set by mode and language. Each tap shows the next image, and after the last one
 * the overlay is hidden and emptied.
 */
package valneria.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.utils.AppUtils;

public class NavigateView implements View.OnClickListener {
    public enum NavigateMode {
        HOME,
        EXPENSE
    }

    private NavigateMode mode = NavigateMode.HOME;
    private ViewGroup container;

    private final int[] homeImages = new int[]{
            R.drawable.guide_home_1,
            R.drawable.guide_home_2
    };
    private final int[] expenseImages = new int[]{
            R.drawable.guide_expense_1
    };

    private final int[] homeImagesEn = new int[]{
            R.drawable.guide_home_en_1,
            R.drawable.guide_home_en_2
    };
    private final int[] expenseImagesEn = new int[]{
            R.drawable.guide_expense_en_1
    };

    private int[] currentImages = null;
    private int currentIndex = 0;

    // Returns true only the first time the guide is requested for the given mode.
    public static boolean consumeNavigationFlag(Context ctx, NavigateMode mode) {
        boolean ret = false;
        switch (mode) {
            case HOME:
                // A true read is immediately written back as false, and a missing preference
                // counts as true, so a fresh install shows each guide once.
                ret = AppUtils.getBoolPref(ctx, "KEY_HOME_NAVIGATION", true);
                if (ret) {
                    AppUtils.setBoolPref(ctx, "KEY_HOME_NAVIGATION", false);
                }
                break;
            case EXPENSE:
                ret = AppUtils.getBoolPref(ctx, "KEY_EXPENSE_NAVIGATION", true);
                if (ret) {
                    AppUtils.setBoolPref(ctx, "KEY_EXPENSE_NAVIGATION", false);
                }
                break;
            default:
                break;
        }
        return ret;
    }

    public NavigateView(Context ctx, RelativeLayout container, NavigateMode mode) {
        this.mode = mode;
        container.addView(createView(ctx));
    }

    private View createView(Context ctx) {
        // The container field holds this inflated root, not the RelativeLayout passed to the
        // constructor; onClick finds the image in it and hides it.
        container = (ViewGroup) View.inflate(ctx, R.layout.navigation_view, null);
        ImageView image = (ImageView) container.findViewById(R.id.image);
        switch (mode) {
            case HOME:
                // A null language, or "zh" or "zh-TW" in any letter case, selects the default
                // arrays; any other value selects the En arrays.
                if (AppConfig.language != null && !AppConfig.language.equalsIgnoreCase("zh") && !AppConfig.language.equalsIgnoreCase("zh-TW")) {
                    currentImages = homeImagesEn;
                } else {
                    currentImages = homeImages;
                }
                break;
            case EXPENSE:
                if (AppConfig.language != null && !AppConfig.language.equalsIgnoreCase("zh") && !AppConfig.language.equalsIgnoreCase("zh-TW")) {
                    currentImages = expenseImagesEn;
                } else {
                    currentImages = expenseImages;
                }
                break;
        }
        image.setImageResource(currentImages[currentIndex]);
        container.setOnClickListener(this);
        return container;
    }

    @Override
    public void onClick(View view) {
        // With the two home images, the first tap sets index 1 and shows the second image; the
        // second tap makes index 2, equal to the length, so the overlay is set to GONE and its
        // children are removed.
        currentIndex++;
        if (currentIndex < currentImages.length) {
            ImageView image = (ImageView) container.findViewById(R.id.image);
            image.setImageResource(currentImages[currentIndex]);
        } else {
            container.setVisibility(View.GONE);
            container.removeAllViews();
        }
    }
}
