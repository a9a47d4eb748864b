// Stands in for com.google.android.gms.ads.AdView (play-services-ads), which is not served here.
// MainActivity only holds a nullable reference of this type. It is an empty view that loads and
// shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** An ad banner stand-in: a plain FrameLayout that shows nothing. */
public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    /**
     * Ad attributes are ignored here; the real AdView reads its size and unit id from them.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
