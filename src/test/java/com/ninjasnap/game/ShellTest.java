/*
 * These tests launch MainActivity under Robolectric and drive the shell through three routes: the
 * JavaScript interface registered as "NinjaSnapAndroid", the activity's WebView client, and
 * Robolectric shadows of the WebView, sensors, dialogs, clipboard and toasts. Each test gets a
 * freshly set-up activity from launch. Bridge calls that ask the page a question are completed by
 * pageAnswers, which must follow the bridge call whose script it answers. Dialog clicks idle the
 * main looper, so work posted by a button has run before the next assertion.
 */
package com.ninjasnap.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceResponse;
import android.widget.LinearLayout;

import app.content.ContentWebViewClient;
import app.content.GameBridge;
import app.content.KeyboardPaddingListener;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The shell's jobs through the page bridge, the WebView client and the real activity. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    GameBridge bridge;
    ContentWebViewClient client;
    String origin;

    /**
     * setup() drives the activity through create, start and resume. The bridge is then fetched
     * back under the name the activity registered it with, and the cast fails the test if another
     * type sits there.
     */
    @Before public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (GameBridge) shadowOf(activity.webView).getJavascriptInterface("NinjaSnapAndroid");
        client = (ContentWebViewClient) activity.webView.getWebViewClient();
        origin = activity.baseUrl;
    }

    /**
     * Requests go to the activity's own origin as main-frame loads. Only path, method and headers
     * vary between calls.
     */
    WebResourceResponse serve(String path, String method, Map<String, String> headers) {
        return client.shouldInterceptRequest(activity.webView, Harness.request(origin + path, method, headers, true));
    }

    /**
     * This is the last URL handed to loadUrl as Robolectric records it, so tests first load
     * about:blank to tell a new load apart from an older one.
     */
    String lastLoaded() { return shadowOf(activity.webView).getLastLoadedUrl(); }

    AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * The click only posts the dialog's work, such as reloading or finishing the activity. Idling
     * the looper runs that work before the caller asserts.
     */
    void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This completes the callback of the most recent evaluateJavascript call with answer as the
     * script's result string. It therefore answers whichever question the shell asked last.
     */
    void pageAnswers(String answer) { shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(answer); }

    String clipboard() { return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString(); }

    @Test public void servesSameOriginRequestsFromTheCatalogs() throws Exception {
        // A request for another origin (loopback port 9) gets 403 even as a main-frame GET.
        assertEquals(403, client.shouldInterceptRequest(activity.webView, Harness.request("http://127.0.0.1:9/", "GET", Map.of(), true)).getStatusCode());
        // POST to a page path is 405, while a POST to /api/match and a GET of /health return null.
        // Null leaves those requests to the WebView's own network stack instead of the catalogs.
        assertEquals(405, serve("/", "POST", Map.of()).getStatusCode());
        assertNull(serve("/api/match", "POST", Map.of()));
        assertNull(serve("/health", "GET", Map.of()));
        // A voice file that no installed pack holds is answered with the reason phrase "Not
        // Installed".
        assertEquals("Not Installed", serve("/voice/en/greeting.txt", "GET", Map.of()).getReasonPhrase());
        WebResourceResponse page = serve("/index.html", "GET", Map.of());
        String body = Harness.body(page);
        // size counts UTF-8 bytes because Content-Length and byte ranges count bytes, not
        // characters.
        int size = body.getBytes(StandardCharsets.UTF_8).length;
        assertTrue(body.contains("bootstrap.js"));
        assertEquals("1", page.getResponseHeaders().get("X-Ninja-Content"));
        assertEquals(String.valueOf(size), page.getResponseHeaders().get("Content-Length"));
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("connect-src 'self' ws://127.0.0.1:"));
        // The header name is lower case here and "Range" at the next check, so both spellings must
        // be honoured. bytes=0-9 is inclusive: 10 bytes, answered with Content-Range "bytes 0-9/"
        // plus the full size.
        WebResourceResponse part = serve("/", "GET", Map.of("range", "bytes=0-9"));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 0-9/" + size, part.getResponseHeaders().get("Content-Range"));
        assertEquals(body.substring(0, 10), Harness.body(part));
        // A suffix range bytes=-5 yields the last five bytes of the page.
        assertEquals(body.substring(body.length() - 5), Harness.body(serve("/", "GET", Map.of("Range", "bytes=-5"))));
        // Each range here must give 416: start after end (5-2), a start equal to the size (the
        // first offset past the end), a suffix with no length, and a unit other than bytes. The
        // range is passed as the message so a failure names its case.
        for (String range : List.of("bytes=5-2", "bytes=" + size + "-", "bytes=-", "items=0-1")) {
            assertEquals(range, 416, serve("/", "GET", Map.of("Range", range)).getStatusCode());
        }
        // HEAD sends an empty body but the same Content-Length a GET would.
        WebResourceResponse head = serve("/", "HEAD", Map.of());
        assertEquals("", Harness.body(head));
        assertEquals(String.valueOf(size), head.getResponseHeaders().get("Content-Length"));
        // False lets the WebView load the page itself. Only index.html at the origin stays inside;
        // another page at the same origin and any outside site are taken over by the shell.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, Harness.request(origin + "/index.html", "GET", Map.of(), true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, Harness.request(origin + "/other.html", "GET", Map.of(), true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, Harness.request("https://example.com/", "GET", Map.of(), true)));
    }

    @Test public void mainFrameLoadErrorShowsOneDialogToRetryOrClose() {
        // The error argument is null, so the shell reacts to the request alone.
        client.onReceivedError(activity.webView, Harness.request(origin + "/", "GET", Map.of(), true), null);
        AlertDialog first = dialog();
        assertTrue(first.isShowing());
        // A second error while the dialog is open must reuse it (assertSame) rather than stack a
        // new one.
        client.onReceivedError(activity.webView, Harness.request(origin + "/", "GET", Map.of(), true), null);
        assertSame(first, dialog());
        // Blank first, so the root URL seen after the click proves that Retry reloaded it.
        activity.webView.loadUrl("about:blank");
        click(first, AlertDialog.BUTTON_POSITIVE);
        assertEquals(origin + "/", lastLoaded());
        client.onReceivedError(activity.webView, Harness.request(origin + "/", "GET", Map.of(), true), null);
        // The negative button of a fresh error dialog finishes the activity.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test public void checkoutAndCommunityOpenOnlyTheirLinks() {
        // An https checkout link on an accepted host opens as ACTION_VIEW carrying the link
        // unchanged.
        bridge.openCheckout("https://www.paypal.com/checkout?token=1");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.paypal.com/checkout?token=1", opened.getDataString());
        // Plain http, a look-alike host, user info, an explicit port and an unparsable string must
        // all start nothing. The assertNull below checks this, because getNextStartedActivity
        // consumes the queue and these calls came after the one already taken.
        for (String url : List.of("http://www.paypal.com/", "https://paypal.evil.example/", "https://me@checkout.stripe.com/", "https://checkout.stripe.com:8443/", "::")) {
            bridge.openCheckout(url);
        }
        // The community link with a trailing slash is refused, while the same link without it
        // opens.
        bridge.openCommunity("https://discord.gg/exampleinvite/");
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.openCommunity("https://discord.gg/exampleinvite");
        assertEquals("https://discord.gg/exampleinvite", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void languageChoiceAndCopyLinkFallback() {
        // With activity checking on, Robolectric makes startActivity throw when no activity
        // resolves the intent. The shell must then show its own dialog offering to copy the link.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.openCommunity("https://www.instagram.com/examplestudio/");
        // Before any languageChanged call the dialog title is Portuguese.
        assertEquals("Abrir comunidade", shadowOf(dialog()).getTitle());
        bridge.languageChanged("en");
        // After "en" then "fr", the title is English, so "fr" does not move the text to another
        // language.
        bridge.languageChanged("fr");
        bridge.openCommunity("https://www.instagram.com/examplestudio/");
        assertEquals("Open community", shadowOf(dialog()).getTitle());
        // The positive button copies the link to the clipboard and confirms with a toast.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://www.instagram.com/examplestudio/", clipboard());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
    }

    @Test public void updatePageAndUpdateWebsite() {
        // The page is asked first. Answering "true" makes the shell load the bootstrap page with
        // update=1 and marks the installer active.
        bridge.showContentDownload();
        pageAnswers("true");
        assertEquals(origin + "/assets/bootstrap/index.html?update=1", lastLoaded());
        assertTrue(activity.installer.active);
        bridge.openUpdateWebsite();
        // A "false" answer from the page opens nothing. "true" opens the download site.
        pageAnswers("false");
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.openUpdateWebsite();
        pageAnswers("true");
        assertEquals("https://arena-duel.example/#download", shadowOf(activity).getNextStartedActivity().getDataString());
        // With no activity to open the site, the positive button of the fallback dialog copies the
        // site link instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.openUpdateWebsite();
        pageAnswers("true");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://arena-duel.example/#download", clipboard());
    }

    @Test public void reloadConnectionAndCardMotion() {
        activity.webView.loadUrl("about:blank");
        // reloadGame and openConnection both load the origin root, each checked after a blank
        // load.
        bridge.reloadGame();
        assertEquals(origin + "/", lastLoaded());
        activity.webView.loadUrl("about:blank");
        bridge.openConnection();
        assertEquals(origin + "/", lastLoaded());
        // openConnection is then called with the activity's webView field cleared, and the call
        // must not throw.
        activity.webView = null;
        bridge.openConnection();
        assertEquals(origin + "/", lastLoaded());
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Card motion registers the activity itself as the accelerometer listener.
        bridge.setCardMotion(true);
        assertTrue(shadowOf(sensors).hasListener(activity));
        // An x reading of exactly one standard gravity, with y at 0, reaches the page as
        // x:1.000,y:0.000. The axes are scaled by gravity and written with three decimals.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {SensorManager.GRAVITY_EARTH, 0, 0}).build());
        assertEquals("window.dispatchEvent(new CustomEvent('ninjasnap-tilt',{detail:{x:1.000,y:0.000}}));", shadowOf(activity.webView).getLastEvaluatedJavascript());
        // Pausing drops the listener and resuming restores it while card motion is on. Turning
        // motion off drops it for good.
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(activity));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(activity));
        bridge.setCardMotion(false);
        assertFalse(shadowOf(sensors).hasListener(activity));
    }

    @Test public void safeInsetsReachThePageOnceAndKeyboardPads() {
        View layout = (View) activity.webView.getParent();
        // The insets carry a 24-pixel top cutout and a 300-pixel keyboard at the bottom.
        WindowInsets insets = new WindowInsets.Builder().setDisplayCutout(new DisplayCutout(Insets.of(0, 24, 0, 0), null, null, null, null))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        layout.dispatchApplyWindowInsets(insets);
        // The cutout reaches the page as the --safe-top property '24.0px', and the keyboard height
        // becomes the layout's bottom padding.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("s.setProperty('--safe-top','24.0px')"));
        assertEquals(300, layout.getPaddingBottom());
        // "0" marks the script log. Because it is still the last script after the same insets
        // arrive again, unchanged insets are not sent to the page twice.
        activity.webView.evaluateJavascript("0", null);
        layout.dispatchApplyWindowInsets(insets);
        assertEquals("0", shadowOf(activity.webView).getLastEvaluatedJavascript());
        LinearLayout root = new LinearLayout(activity);
        Rect frame = new Rect();
        root.getWindowVisibleDisplayFrame(frame);
        // The root is laid out 400 pixels taller than the visible frame and gets 400 of bottom
        // padding. At 100 pixels taller the padding is 0, so a gap that small does not count as a
        // keyboard.
        root.layout(0, 0, frame.right, frame.bottom + 400);
        new KeyboardPaddingListener(activity, root).onGlobalLayout();
        assertEquals(400, root.getPaddingBottom());
        root.layout(0, 0, frame.right, frame.bottom + 100);
        new KeyboardPaddingListener(activity, root).onGlobalLayout();
        assertEquals(0, root.getPaddingBottom());
    }
}
