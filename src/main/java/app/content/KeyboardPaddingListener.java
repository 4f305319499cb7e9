/*
 * Pads the bottom of a layout by the height the software keyboard seems to cover, worked out from
 * the window's visible frame on each global layout pass.
 */
package app.content;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.ninjasnap.game.MainActivity;

public final class KeyboardPaddingListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;
    public final LinearLayout layout;

    public KeyboardPaddingListener(MainActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onGlobalLayout() {
        Rect visibleFrame = new Rect();
        layout.getWindowVisibleDisplayFrame(visibleFrame);
        View root = layout.getRootView();
        // The covered height is the root view's height minus the visible frame's bottom; a 2400 px
        // root with the frame ending at 1500 gives 900 px.
        int keyboardHeight = Math.max(0, root.getHeight() - visibleFrame.bottom);
        // 150 dp in pixels, such as 450 px at density 3.0, so a 100 px gap at that density leaves
        // the padding at 0.
        int threshold = Math.round(150 * activity.getResources().getDisplayMetrics().density);
        // Smaller gaps are not treated as an open keyboard.
        if (keyboardHeight < threshold) keyboardHeight = 0;
        // Setting padding only on change avoids requesting a new layout when nothing moved.
        if (layout.getPaddingBottom() != keyboardHeight) {
            layout.setPadding(0, 0, 0, keyboardHeight);
        }
    }
}
