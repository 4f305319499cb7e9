/*
 * Every mode, 0 or any other value, just dismisses the dialog, so the stored mode changes nothing.
 */
package app.content;

import android.content.DialogInterface;

/** One standalone listener shared by every pure dismiss button. */
public final class DismissListener implements DialogInterface.OnClickListener {
    public final int mode;

    public DismissListener(int mode) {
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                dialog.dismiss();
                return;
            default:
                dialog.dismiss();
                return;
        }
    }
}
