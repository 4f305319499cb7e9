package com.ninjasnap.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.content.ContentManager;
import app.content.ContentWebViewClient;
import app.content.GameBridge;
import app.content.RevisionCallback;
import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Content releases end to end: the app under Robolectric against the stand-in server in process. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    ContentServer server;
    MainActivity activity;
    GameBridge bridge;
    ContentManager installer;
    ServiceController<ContentDownloadService> service;
    /**
     * Holds the hanging latest.json handler. stopServer counts it down so no handler waits past a
     * test.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @After public void stopServer() {
        release.countDown();
        if (server != null) server.stop();
    }

    void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (GameBridge) shadowOf(activity.webView).getJavascriptInterface("NinjaSnapAndroid");
        installer = activity.installer;
        Harness.load(activity, activity.baseUrl + "/");
    }

    /** The bootstrap page's choice: game in English, Japanese voice. */
    void install(String expected) throws Exception {
        bridge.startContentInstall("en", "ja");
        service = Harness.runServices(service);
        Harness.awaitState(expected);
    }

    void check(String expected) throws Exception {
        bridge.checkContentUpdate();
        service = Harness.runServices(service);
        Harness.awaitState(expected);
    }

    JSONObject status() throws Exception { return new JSONObject(bridge.contentStatus()); }

    String hashOf(Path release, String name) throws Exception {
        return installer.parseCatalog(Files.readAllBytes(release.resolve("catalog.json"))).getJSONObject("files").getJSONObject(name).getString("hash");
    }

    @Test public void firstInstallServesTheGame() throws Exception {
        server = Harness.server(1);
        launch();
        // Before any install, the root serves the bootstrap page.
        assertTrue(Harness.body(Harness.load(activity, activity.baseUrl + "/")).contains("bootstrap.js"));
        assertEquals("choose", status().getString("state"));
        // Leaves the page, so the reload that follows installing shows as the last loaded URL.
        activity.webView.loadUrl("about:blank");
        bridge.startContentInstall("en", "ja");
        service = Harness.runServices(null);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        Harness.awaitState("installed");
        // Stopping itself shows that finishWork ran without an "offline" state.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(activity.baseUrl + "/", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("ninjasnap-content',{detail:{\"state\":\"installed\""));
        String game = Harness.body(Harness.load(activity, activity.baseUrl + "/"));
        assertTrue(game.contains("<meta name=\"ninjasnap-document-revision\" content=\"1\">") && game.contains("O jogo está instalado"));
        // Pending stays true until the page acknowledges the choice.
        assertEquals("{\"language\":\"en\",\"voiceLanguage\":\"ja\",\"pending\":true}", bridge.installationPreferences());
        bridge.acknowledgeInstallPreferences();
        assertFalse(new JSONObject(bridge.installationPreferences()).getBoolean("pending"));
        assertTrue(status().getJSONObject("packs").getJSONObject("ja").getBoolean("installed"));
    }

    @Test public void updateIsStagedAppliedAndOldObjectsGoAfterItsPageLoads() throws Exception {
        server = Harness.server(1);
        launch();
        install("installed");
        File oldIndex = new File(installer.objectsDir, hashOf(server.releases.get(0), "index.html") + ".nsp");
        Path second = Harness.pack(2);
        server.releases.add(second);
        check("ready");
        assertEquals(2, status().getLong("nextRevision"));
        installer.checkForUpdates(activity.baseUrl, false);
        assertFalse("a quiet check waits 5 minutes", installer.checking);
        activity.webView.loadUrl("about:blank");
        bridge.activateContentUpdate();
        // Answers the page's can-update query with true.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        Harness.awaitState("installed");
        assertEquals(2, status().getLong("revision"));
        assertEquals(activity.baseUrl + "/", shadowOf(activity.webView).getLastLoadedUrl());
        // Old objects stay until a page of the new revision reports it has loaded.
        assertTrue(oldIndex.exists());
        // The page reports that revision 2 has loaded.
        new RevisionCallback((ContentWebViewClient) activity.webView.getWebViewClient(), activity.webView, installer).onReceiveValue("2");
        // Removal runs off this thread, so this waits up to 5 seconds (100 × 50 ms).
        for (int i = 0; i < 100 && oldIndex.exists(); i++) Thread.sleep(50);
        assertFalse(oldIndex.exists());
        assertTrue(new File(installer.objectsDir, hashOf(second, "index.html") + ".nsp").exists());
    }

    @Test public void voicePackIsDownloadedAndReported() throws Exception {
        server = Harness.server(1);
        launch();
        install("installed");
        assertFalse(status().getJSONObject("packs").getJSONObject("en").getBoolean("installed"));
        bridge.downloadVoiceLanguage("en");
        service = Harness.runServices(service);
        Harness.awaitState("installed");
        assertTrue(status().getJSONObject("packs").getJSONObject("en").getBoolean("installed"));
    }

    @Test public void partialObjectsResumeAfterA503() throws Exception {
        server = Harness.server(1);
        Path release = server.releases.get(0);
        launch();
        String hash = hashOf(release, "index.html");
        byte[] object = Files.readAllBytes(release.resolve("objects/" + hash + ".nsp"));
        // A part holding the object's first 40 bytes.
        Files.write(new File(installer.objectsDir, hash + ".part").toPath(), java.util.Arrays.copyOf(object, 40));
        // a part that already holds its whole object, as a pause during its hash check leaves it
        String voice = hashOf(release, "voice/ja/greeting.txt");
        Files.copy(release.resolve("objects/" + voice + ".nsp"), new File(installer.objectsDir, voice + ".part").toPath());
        List<String> ranges = new CopyOnWriteArrayList<>();
        server.http.createContext("/content/objects/" + hash + ".nsp", exchange -> {
            // Records where each attempt asked to resume from.
            ranges.add(exchange.getRequestHeaders().getFirst("Range"));
            if (ranges.size() == 1) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            } else {
                server.handle(exchange);
            }
        });
        install("installed");
        // Both attempts resume at byte 40, so the 503 left the part as it was.
        assertEquals(List.of("bytes=40-", "bytes=40-"), ranges);
    }

    @Test public void objectOfTheWrongHashIsUntrusted() throws Exception {
        server = Harness.server(1);
        launch();
        String hash = hashOf(server.releases.get(0), "index.html");
        Path object = server.releases.get(0).resolve("objects/" + hash + ".nsp");
        byte[] data = Files.readAllBytes(object);
        // One flipped bit breaks the object's hash.
        data[20] ^= 1;
        Files.write(object, data);
        install("untrusted");
        // A damaged object leaves neither a part nor a stored file.
        assertFalse(new File(installer.objectsDir, hash + ".part").exists() || new File(installer.objectsDir, hash + ".nsp").exists());
    }

    @Test public void olderReleaseAndNewerShellAreRefused() throws Exception {
        server = Harness.server(0);
        launch();
        install("untrusted");
        Path newer = Files.createTempDirectory("release");
        // A minShell of 10 asks for a newer shell than this app.
        Files.write(newer.resolve("catalog.json"), ContentServer.envelope("{\"format\":1,\"minShell\":10,\"revision\":2,\"files\":{}}".getBytes()));
        server.releases.add(newer);
        check("apk-required");
    }

    @Test public void offlineCheckRetriesWhenTheNetworkReturns() throws Exception {
        // No server yet, so the install ends offline.
        launch();
        install("offline");
        assertTrue("waits in the foreground", service.get().foreground && !shadowOf(service.get()).isStoppedBySelf());
        server = Harness.server(1);
        // The network returns, and the waiting check runs again.
        service.get().networkCallback.onAvailable(null);
        Harness.awaitState("installed");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void cancelAndCloseEndTheCheck() throws Exception {
        server = Harness.server(1);
        // One count for the first request and one for the request after the cancel.
        CountDownLatch asked = new CountDownLatch(2);
        server.http.createContext("/content/latest.json", exchange -> {
            asked.countDown();
            try { release.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            exchange.close();
        });
        launch();
        bridge.startContentInstall("en", "ja");
        service = Harness.runServices(null);
        // Waits up to 10 seconds for the first request to arrive.
        for (int i = 0; i < 500 && asked.getCount() == 2; i++) Thread.sleep(20);
        // Cancelled while the request hangs, which ends the check as offline.
        installer.cancelCheck();
        Harness.awaitState("offline");
        installer.checkForUpdates(activity.baseUrl, true);
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // close must end the check that is still hanging.
        installer.close();
        assertFalse(installer.checking);
        assertTrue(installer.closed);
    }
}
