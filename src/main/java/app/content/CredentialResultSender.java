package app.content;

import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends a sign-in answer to the page that asked, while its WebView is still the activity's. */
public final class CredentialResultSender {
    public final GameBridge bridge;
    public final WebView webView;

    public CredentialResultSender(GameBridge bridge, WebView webView) {
        this.bridge = bridge;
        this.webView = webView;
    }

    public void send(String nonce, String idToken, String error) {
        // The answer is dropped once the activity holds a different WebView.
        if (bridge.activity.webView != webView) return;
        try {
            // JSONObject.put with a null value removes the key, so a success carries no error key
            // and a failure no idToken key.
            JSONObject detail = new JSONObject().put("nonce", nonce).put("idToken", idToken).put("error", error);
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('ninjasnap-google-credential',{detail:" + detail + "}));", null);
        } catch (JSONException ignored) {
        }
    }
}
