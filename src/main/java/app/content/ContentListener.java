package app.content;

import org.json.JSONObject;

/** Hears ContentManager: each published state, and each start and end of a check. */
public interface ContentListener {
    void onStateChanged(JSONObject state);

    /**
     * Called with true as a check starts and false once it ends.
     */
    void onCheckingChanged(boolean checking);
}
