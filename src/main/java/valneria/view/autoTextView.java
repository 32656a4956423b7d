package valneria.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView whose text scrolls sideways once startScroll() is called.
 */
public class autoTextView extends TextView {

    public autoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startScroll() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        // A marquee runs only while the view is selected.
        setSelected(true);
    }
}
