/*
 * Handles the buttons of the connection error dialog: action 0 reloads the game, and any other
 * action finishes the activity, closing the screen.
 */
package app.content;

import android.content.DialogInterface;

public final class ErrorDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final ContentWebViewClient client;
    public ErrorDialogListener(ContentWebViewClient client, int action) {
        this.action = action;
        this.client = client;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                client.activity.reloadGame();
                return;
            default:
                client.activity.finish();
                return;
        }
    }
}
