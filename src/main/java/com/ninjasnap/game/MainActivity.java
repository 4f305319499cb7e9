package com.ninjasnap.game;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import app.content.ContentListener;
import app.content.ContentManager;
import app.content.ContentWebViewClient;
import app.content.CredentialHelper;
import app.content.GameBridge;
import app.content.KeyboardPaddingListener;
import app.content.SafeInsetsListener;
import app.content.UpdateCheckCallback;

import java.util.Locale;

import org.json.JSONObject;

/** The full-screen WebView that plays the game served from the installed content. */
public final class MainActivity extends Activity implements ContentListener, SensorEventListener {
    public ContentManager installer;
    public String baseUrl;
    public WebView webView;
    public CredentialHelper credentialHelper;
    public boolean paused, orientationEnabled, pageLoaded;
    public int safeLeft, safeTop, safeRight, safeBottom;
    /**
     * The last state object seen, compared by identity, not by content.
     */
    private JSONObject seenState;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameApplication application = (GameApplication) getApplication();
        installer = application.installer;
        baseUrl = getString(R.string.game_origin);
        // Removed in onDestroy.
        application.listeners.add(this);
        loadGame();
    }

    public void loadGame() {
        // The WebView is built once. Later loads reuse it, with its client and bridge.
        if (webView == null) {
            LinearLayout layout = new LinearLayout(this);
            webView = new WebView(this);
            layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.setOnApplyWindowInsetsListener(new SafeInsetsListener(this));
            // Before API 30, keyboard padding follows layout changes.
            if (Build.VERSION.SDK_INT < 30) layout.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardPaddingListener(this, layout));
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            webView.setWebViewClient(new ContentWebViewClient(this));
            // The page reaches GameBridge as window.NinjaSnapAndroid.
            webView.addJavascriptInterface(new GameBridge(this), "NinjaSnapAndroid");
            setContentView(layout);
        }
        // Always the root page, whatever page was showing.
        webView.loadUrl(baseUrl + "/");
    }

    public void reloadGame() {
        // Cleared before the reload, so the new page must report loading again.
        pageLoaded = false;
        loadGame();
    }

    /** asked marks a check that the player asked for: it runs in the foreground. */
    public void startDownloadService(String action, String language, String voice, boolean asked) {
        Intent intent = new Intent(this, ContentDownloadService.class).setAction(action).putExtra("origin", baseUrl)
                .putExtra("language", language).putExtra("voice", voice).putExtra("asked", asked);
        // Only an asked start uses startForegroundService, because only then does the service call
        // startForeground.
        if (asked && Build.VERSION.SDK_INT >= 26) startForegroundService(intent); else startService(intent);
    }

    public String pickLocalizedText(String pt, String en, String es) {
        // Anything but en and es-419, the pt-BR default included, gets the first text.
        String language = getPreferences(MODE_PRIVATE).getString("ui-language", "pt-BR");
        return "en".equals(language) ? en : "es-419".equals(language) ? es : pt;
    }

    public void injectSafeAreaInsets() {
        if (webView == null) return;
        // Insets come in pixels and CSS wants density-independent px: 96 at density 3.0 gives
        // 32.0px.
        float density = getResources().getDisplayMetrics().density;
        // Locale.US keeps a decimal point, whatever the device locale.
        webView.evaluateJavascript(String.format(Locale.US, "(function(s){s.setProperty('--safe-left','%.1fpx');s.setProperty('--safe-top','%.1fpx');"
                + "s.setProperty('--safe-right','%.1fpx');s.setProperty('--safe-bottom','%.1fpx');})(document.documentElement.style)",
                safeLeft / density, safeTop / density, safeRight / density, safeBottom / density), null);
    }

    public void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller == null) return;
            controller.hide(WindowInsets.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override public void onStateChanged(JSONObject state) {
        if (webView != null) webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('ninjasnap-content',{detail:" + state + "}));", null);
        onInstallerState(state);
    }

    @Override public void onCheckingChanged(boolean checking) {
    }

    /**
     * A new "installed" while the bootstrap page shows starts the game (one already seen does not,
     * so the update page stays); "ready" asks the page whether to update now.
     */
    public void onInstallerState(JSONObject state) {
        if (webView == null || installer == null) return;
        String value = state.optString("state");
        // The same object published again is not fresh.
        boolean fresh = state != seenState;
        seenState = state;
        if ("installed".equals(value) && installer.active && fresh) {
            reloadGame();
        } else if ("ready".equals(value)) {
            // No update during a battle or with a dialog open. A page without canUpdateContent
            // counts as willing.
            webView.evaluateJavascript("!document.body.classList.contains('battle-active') && !document.querySelector('dialog[open]') && (window.narutoSnap?.canUpdateContent?.() ?? true)",
                    new UpdateCheckCallback(this, webView, 0));
        }
    }

    /** While card motion is on and the activity shows, the page hears the device tilt. */
    public void updateSensorListener() {
        SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Unregistered first, so the listener is never registered twice.
        manager.unregisterListener(this);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (orientationEnabled && !paused && sensor != null) manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override public void onSensorChanged(SensorEvent event) {
        if (webView == null) return;
        // Acceleration in g, clamped: 4.9 m/s² gives about 0.5, and anything past 1 g gives 1.
        float x = Math.max(-1f, Math.min(1f, event.values[0] / SensorManager.GRAVITY_EARTH));
        float y = Math.max(-1f, Math.min(1f, event.values[1] / SensorManager.GRAVITY_EARTH));
        webView.evaluateJavascript(String.format(Locale.US, "window.dispatchEvent(new CustomEvent('ninjasnap-tilt',{detail:{x:%.3f,y:%.3f}}));", x, y), null);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override protected void onResume() {
        super.onResume();
        paused = false;
        updateSensorListener();
    }

    @Override protected void onPause() {
        paused = true;
        updateSensorListener();
        super.onPause();
    }

    @Override protected void onDestroy() {
        ((GameApplication) getApplication()).listeners.remove(this);
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
