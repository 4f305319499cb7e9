/*
 * Copies a link to the clipboard when its dialog button is pressed and confirms with a short
 * localized toast; it serves as the copy button of the dialogs shown when a link cannot be opened
 * in a browser.
 */
package app.content;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.ninjasnap.game.MainActivity;

public final class CopyLinkListener implements DialogInterface.OnClickListener {
    public final GameBridge controller;
    public final String link;
    public CopyLinkListener(GameBridge controller, String link) {
        this.controller = controller;
        this.link = link;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity = controller.activity;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is a fixed string; only the link itself is copied, as plain text.
        clipboard.setPrimaryClip(ClipData.newPlainText("Arena Duel", link));
        Toast.makeText(activity, activity.pickLocalizedText("Link copiado", "Link copied", "Enlace copiado"), Toast.LENGTH_SHORT).show();
    }
}
