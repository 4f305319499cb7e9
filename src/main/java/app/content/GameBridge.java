/*
 * Methods exposed to the WebView's JavaScript for controlling the game activity and its content
 * installs. Calls that change the UI or start work are wrapped in small runnables and passed to
 * runOnUiThread, because JavaScript interface methods are invoked off the UI thread. The
 * runnable's kind number selects the action. Methods that return data read the installer state
 * directly and fall back to "{}" when there is no installer. URLs and language codes from the page
 * must pass fixed allow-lists before anything is dispatched.
 */
package app.content;

import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.ninjasnap.game.MainActivity;

import org.json.JSONObject;

public final class GameBridge {
    public final MainActivity activity;
    public GameBridge(MainActivity activity) { this.activity = activity; }
    /**
     * Returns false unconditionally, as playBillingAvailable also does.
     */
    @JavascriptInterface public boolean canConfigureServer() { return false; }
    @JavascriptInterface public void reloadGame() { activity.runOnUiThread(new TaskRunnable(this, 1)); }
    @JavascriptInterface public boolean playBillingAvailable() { return false; }
    @JavascriptInterface public void playBilling(String skus) { activity.runOnUiThread(new TaskRunnable(this, skus)); }
    @JavascriptInterface public void clearGoogleCredential() { activity.runOnUiThread(new TaskRunnable(this, 0)); }
    @JavascriptInterface public void signInWithGoogle(String clientId, String token, String nonce) { activity.runOnUiThread(new CredentialRequestRunnable(this, clientId, token, nonce)); }
    @JavascriptInterface public void cancelGoogleSignIn(String requestId) { activity.runOnUiThread(new ActionRunnable(this, requestId, 1)); }
    @JavascriptInterface public void openConnection() { activity.runOnUiThread(new TaskRunnable(this, 4)); }
    /**
     * Kind 1 routes the value to the non-zero branch of BooleanDispatchRunnable, which sets
     * orientationEnabled and refreshes the sensor listener.
     */
    @JavascriptInterface public void setCardMotion(boolean enabled) { activity.runOnUiThread(new BooleanDispatchRunnable(this, enabled, 1)); }
    @JavascriptInterface public void openCheckout(String url) {
        try {
            java.net.URI target = new java.net.URI(url);
            // Host comparison is exact and case-sensitive. getHost is null for relative or opaque
            // URIs, so those never match.
            boolean allowed = "checkout.stripe.com".equals(target.getHost())
                    || "www.paypal.com".equals(target.getHost())
                    || "www.sandbox.paypal.com".equals(target.getHost());
            // Port -1 means no port was written. An explicit 443 also passes, but 8443 does not,
            // and any user-info part rejects the URL.
            if ("https".equals(target.getScheme()) && allowed
                    && target.getUserInfo() == null
                    && (target.getPort() == -1 || target.getPort() == 443)) {
                activity.runOnUiThread(new ActionRunnable(this, url, 0));
            }
        } catch (Exception ignored) {
            // Ignore malformed URLs from the WebView.
        }
    }
    @JavascriptInterface public void openCommunity(String url) {
        // Only these two exact strings pass; any extra character makes the URL different, and it
        // is dropped without a callback.
        if ("https://discord.gg/exampleinvite".equals(url)
                || "https://www.instagram.com/examplestudio/".equals(url)) {
            activity.runOnUiThread(new ActionRunnable(this, url, 3));
        }
    }
    @JavascriptInterface public void showContentDownload() { activity.runOnUiThread(new TaskRunnable(this, 2)); }
    @JavascriptInterface public void checkContentUpdate() { activity.runOnUiThread(new TaskRunnable(this, 7)); }
    @JavascriptInterface public void activateContentUpdate() { activity.runOnUiThread(new TaskRunnable(this, 3)); }
    @JavascriptInterface public void openUpdateWebsite() { activity.runOnUiThread(new TaskRunnable(this, 5)); }
    @JavascriptInterface public void languageChanged(String language) {
        // Codes outside the three listed ones are ignored, and no callback is made.
        if ("pt-BR".equals(language) || "en".equals(language) || "es-419".equals(language))
            activity.runOnUiThread(new ActionRunnable(this, language, 2));
    }
    @JavascriptInterface public String contentStatus() {
        ContentManager manager = activity.installer;
        return manager == null ? "{}" : manager.state.toString();
    }
    @JavascriptInterface public void startContentInstall(String language, String voice) {
        activity.runOnUiThread(new ContentInstallRunnable(this, language, voice));
    }
    @JavascriptInterface public String installationPreferences() {
        ContentManager manager = activity.installer;
        if (manager == null) return "{}";
        SharedPreferences preferences = manager.preferences;
        // Unset preferences default to pt-BR for both languages and to false for pending. A JSON
        // error yields "{}".
        try {
            return new JSONObject()
                    .put("language", preferences.getString("language", "pt-BR"))
                    .put("voiceLanguage", preferences.getString("voiceLanguage", "pt-BR"))
                    .put("pending", preferences.getBoolean("pendingChoices", false))
                    .toString();
        } catch (Exception ignored) { return "{}"; }
    }
    @JavascriptInterface public void downloadVoiceLanguage(String language) {
        activity.runOnUiThread(new ActionRunnable(this, language, 4));
    }
    @JavascriptInterface public void acknowledgeInstallPreferences() {
        ContentManager manager = activity.installer;
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        if (manager != null) manager.preferences.edit().putBoolean("pendingChoices", false).apply();
    }
}
