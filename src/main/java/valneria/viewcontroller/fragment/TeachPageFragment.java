/*
 * Builds one tutorial page entirely in code. newInstance puts the position, label and image
 * resource id into the fragment's argument bundle. onCreateView reads the label and image back and
 * stacks a full-size picture with a small grey label pinned to its bottom centre in a FrameLayout.
 */
package valneria.viewcontroller.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import valneria.utils.AppUtils;

/**
 * One page of the first-use tutorial: a picture with its page label under it.
 */
public class TeachPageFragment extends Fragment {

    /**
     * newInstance writes under these keys and onCreateView reads under them, so both sides must
     * use the same strings.
     */
    private static final String ARG_POSITION = "position";
    private static final String ARG_LABEL = "label";
    private static final String ARG_IMAGE = "image";

    /**
     * The values travel through setArguments rather than fields, so they are still there when the
     * framework recreates the fragment.
     */
    public static TeachPageFragment newInstance(int position, String label, int imageResId) {
        TeachPageFragment fragment = new TeachPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_LABEL, label);
        args.putInt(ARG_IMAGE, imageResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        FrameLayout page = new FrameLayout(getActivity());

        ImageView image = new ImageView(getActivity());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        // Bundle.getInt gives 0 for a missing key, so 0 counts as no image and the ImageView stays
        // empty.
        if (args != null && args.getInt(ARG_IMAGE) != 0) {
            image.setImageResource(args.getInt(ARG_IMAGE));
        }
        page.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView label = new TextView(getActivity());
        // Without an argument bundle the label shows an empty string.
        label.setText(args != null ? args.getString(ARG_LABEL) : "");
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setTextColor(Color.GRAY);
        int pad = AppUtils.dpToPx(getActivity(), 8);
        label.setPadding(pad, pad, pad, pad);
        // The label is added after the image, so the FrameLayout draws it over the picture;
        // gravity keeps it at the bottom centre.
        page.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        return page;
    }
}
