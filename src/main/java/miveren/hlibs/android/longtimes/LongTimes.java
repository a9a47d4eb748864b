/*
 * Wraps Android calls whose API changed between releases, checking Build.VERSION.SDK_INT at
 * runtime to pick the newer method or its older form.
 */
package miveren.hlibs.android.longtimes;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;
import android.widget.EditText;
import android.widget.TextView;

public class LongTimes {
    public static boolean getScreenOn(PowerManager powerManager) {
        // isInteractive exists from API 20 (KITKAT_WATCH), so older devices fall back to
        // isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        } else {
            return powerManager.isScreenOn();
        }
    }

    public static void setTextHtml(TextView textView, String src) {
        // The two-argument fromHtml needs API 24 (N); legacy mode keeps the single-argument
        // parsing behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(src, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(src));
        }
    }

    public static int getByteCount(Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    /**
     * Java picks this overload over the TextView one when the argument's static type is EditText.
     */
    public static void setTextHtml(EditText editText, String src) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            editText.setText(Html.fromHtml(src, Html.FROM_HTML_MODE_LEGACY));
        } else {
            editText.setText(Html.fromHtml(src));
        }
    }
}
