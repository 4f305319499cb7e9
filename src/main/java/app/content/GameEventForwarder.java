/*
 * Listener that re-posts installer events to the application's handler. The application's
 * listeners then receive state and checking changes on that handler's thread, in the order they
 * were posted.
 */
package app.content;

import com.ninjasnap.game.GameApplication;

public final class GameEventForwarder implements ContentListener {
    public final GameApplication application;

    public GameEventForwarder(GameApplication application) { this.application = application; }

    @Override public void onStateChanged(org.json.JSONObject event) {
        application.handler.post(new ResultDispatchRunnable(this, event, 0));
    }

    @Override public void onCheckingChanged(boolean checking) {
        application.handler.post(new BooleanDispatchRunnable(this, checking, 0));
    }
}
