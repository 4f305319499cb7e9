/*
 * Acts on the boolean an update-check script returns. In mode 0 a true result marks the installer
 * active, turns orientation off, refreshes the sensor listener and loads the bootstrap page in
 * update mode. In any other mode a true result applies pending content and reloads unless the
 * bootstrap page is active.
 */
package app.content;

import android.webkit.ValueCallback;

public final class ScriptResultCallback implements ValueCallback<String> {
    public final int mode;
    public final GameBridge controller;
    public ScriptResultCallback(GameBridge controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public void onReceiveValue(String v) {
        if (mode == 0) {
            if ("true".equals(v)) {
                controller.activity.installer.active = true;
                controller.activity.orientationEnabled = false;
                controller.activity.updateSensorListener();
                controller.activity.webView.loadUrl(controller.activity.baseUrl + "/assets/bootstrap/index.html?update=1");
            }
            return;
        }
        if ("true".equals(v) && controller.activity.installer.applyPending() && !controller.activity.installer.active) controller.activity.reloadGame();
    }
}
