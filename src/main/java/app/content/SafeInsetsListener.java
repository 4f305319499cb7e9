/*
 * Returns the insets unchanged, so the view's children still receive them. The four safe fields on
 * the activity hold the last values seen, and comparing before overwriting them is what limits
 * re-sending.
 */
package app.content;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.ninjasnap.game.MainActivity;

/**
 * Window-inset handler that records the display cutout safe insets, pads the
 * view for the software keyboard and re-sends the safe-area insets only when
 * the values actually change.
 */
public final class SafeInsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public SafeInsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int left = 0, top = 0, right = 0, bottom = 0;
        // Cutout insets exist only from API 28; below that, or with no cutout, all four are 0, so
        // losing a cutout still counts as a change.
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            left = cutout.getSafeInsetLeft();
            top = cutout.getSafeInsetTop();
            right = cutout.getSafeInsetRight();
            bottom = cutout.getSafeInsetBottom();
        }
        boolean changed = left != activity.safeLeft || top != activity.safeTop || right != activity.safeRight || bottom != activity.safeBottom;
        activity.safeLeft = left;
        activity.safeTop = top;
        activity.safeRight = right;
        activity.safeBottom = bottom;
        // The keyboard inset type needs API 30; on older versions the padding is left untouched.
        if (Build.VERSION.SDK_INT >= 30) {
            Insets ime = insets.getInsets(WindowInsets.Type.ime());
            int imeBottom = ime.bottom;
            if (v.getPaddingBottom() != imeBottom) {
                // Left, top and right padding are reset to 0 along with the bottom.
                v.setPadding(0, 0, 0, imeBottom);
            }
        }
        // changed was computed before the fields were overwritten, so only a real difference
        // triggers injection.
        if (changed) activity.injectSafeAreaInsets();
        return insets;
    }
}
