/*
 * Handles a page script's answer to whether an update step may run now. Mode 0 treats the owner as
 * the activity, applies pending content and reloads. Any other mode treats the owner as the bridge
 * and opens the download page in a browser, falling back to a dialog that offers to copy the link.
 * Both modes act only on "true", while the same WebView is current and the activity is not paused.
 */
package app.content;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.ninjasnap.game.MainActivity;

public final class UpdateCheckCallback implements ValueCallback<String> {
    private static final int MODE_APPLY_PENDING = 0;

    public final int mode;
    /**
     * Its type depends on mode: the activity for mode 0 and the bridge otherwise; a mismatch
     * throws ClassCastException.
     */
    public final Object owner;
    public final WebView webView;

    public UpdateCheckCallback(Object owner, WebView webView, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.webView = webView;
    }

    @Override
    public void onReceiveValue(String value) {
        if (mode == MODE_APPLY_PENDING) {
            MainActivity activity = (MainActivity) owner;
            // applyPending runs only after the other checks pass, and the reload also needs it to
            // return true.
            if (activity.webView == webView && !activity.paused && "true".equals(value) && activity.installer.applyPending()) {
                activity.reloadGame();
            }
            return;
        }

        GameBridge bridge = (GameBridge) owner;
        // A result other than "true" returns before any activity state is read.
        if (!"true".equals(value)) return;
        MainActivity activity = bridge.activity;
        if (activity.webView != webView || activity.paused) return;

        try {
            Uri apkUrl = Uri.parse("https://arena-duel.example/#download");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, apkUrl).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception e) {
            // Without a browser to open the link, offer to copy it instead.
            new AlertDialog.Builder(activity)
                    .setTitle(activity.pickLocalizedText("Atualizar Arena Duel", "Update Arena Duel", "Actualizar Arena Duel"))
                    .setMessage("https://arena-duel.example/#download")
                    .setPositiveButton(activity.pickLocalizedText("Copiar link", "Copy link", "Copiar enlace"),
                            new CopyLinkListener(bridge, "https://arena-duel.example/#download"))
                    .setNegativeButton(activity.pickLocalizedText("Fechar", "Close", "Cerrar"),
                            new DismissListener(1))
                    .show();
        }
    }
}
