/*
 * Carries out one page-requested action chosen by the action code: open a link in a browser, reset
 * the pending credential request, store the UI language, open a community link with a copy-link
 * fallback dialog, or start a language download. Every case reaches the activity through the
 * bridge, so the bridge's activity must be set before run is called.
 */
package app.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ninjasnap.game.MainActivity;

public final class ActionRunnable implements Runnable {
    public final int action;
    public final GameBridge bridge;
    public final String value;
    public ActionRunnable(GameBridge bridge, String value, int action) {
        this.action = action;
        this.bridge = bridge;
        this.value = value;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // Any failure to start the view intent, such as no app able to handle it, is
                // swallowed, so the request simply does nothing.
                try { bridge.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)).addCategory(Intent.CATEGORY_BROWSABLE)); } catch (Exception e) {}
                break;
            case 1:
                // Skipped when no credential helper has been created yet.
                if (bridge.activity.credentialHelper != null) bridge.activity.credentialHelper.reset(value);
                break;
            case 2:
                // Written to the activity's private preferences under "ui-language"; apply saves
                // asynchronously.
                bridge.activity.getPreferences(Context.MODE_PRIVATE).edit().putString("ui-language", value).apply();
                break;
            case 3: {
                MainActivity activity = bridge.activity;
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (Exception e) {
                    // Unlike case 0, a failed open here shows a dialog with the link as its
                    // message, so the user can copy it instead.
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.pickLocalizedText("Abrir comunidade", "Open community", "Abrir comunidad"))
                            .setMessage(value)
                            .setPositiveButton(activity.pickLocalizedText("Copiar link", "Copy link", "Copiar enlace"),
                                    new CopyLinkListener(bridge, value))
                            .setNegativeButton(activity.pickLocalizedText("Fechar", "Close", "Cerrar"), new DismissListener(0))
                            .show();
                }
                break;
            }
            // Any code other than 0 to 3 starts a "language" download for the value.
            default:
                bridge.activity.startDownloadService("language", value, null, true);
                break;
        }
    }
}
