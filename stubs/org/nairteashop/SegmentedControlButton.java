/*
 * Stand-in for SegmentedControlButton (org.nairteashop), which no registry serves: a RadioButton
 * drawn as one segment of a row, without the radio circle, its text centred and the checked
 * segment shaded.
 */
package org.nairteashop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

public class SegmentedControlButton extends RadioButton {

    public SegmentedControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
        setGravity(Gravity.CENTER);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(0x33000000));
        background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        setBackground(background);
    }
}
