package com.ninjasnap.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import contentserver.ContentServer;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plays Android's and the WebView's parts for the app under Robolectric, and starts the stand-in server. */
final class Harness {
    /**
     * RuntimeEnvironment gives the Application; the cast fails if the manifest names another
     * application class.
     */
    static GameApplication app() { return (GameApplication) RuntimeEnvironment.getApplication(); }

    /**
     * The stand-in content server on the origin's port, with a copy of the bundled revision 1, or
     * the release folder packed as each other revision.
     */
    static ContentServer server(long... revisions) throws Exception {
        // URI.getPort gives -1 when game_origin has no explicit port, and the socket address then
        // throws.
        ContentServer server = new ContentServer(URI.create(app().getString(R.string.game_origin)).getPort());
        for (long revision : revisions) {
            // Packing encrypts each object with a fresh random IV, so its hashes change on every
            // run; revision 1 is copied to keep the stored bytes and hashes.
            if (revision != 1) {
                server.releases.add(pack(revision));
                continue;
            }
            Path copy = Files.createTempDirectory("release"), stored = Path.of("stubs/content-server/revision-1");
            try (Stream<Path> files = Files.walk(stored)) {
                // Walk visits each directory before its contents and copying a directory makes it
                // empty, so folders exist before their files; REPLACE_EXISTING lets the first
                // entry, the stored root, land on the temp folder that already exists while it is
                // still empty.
                for (Path file : (Iterable<Path>) files::iterator) Files.copy(file, copy.resolve(stored.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
            server.releases.add(copy);
        }
        return server;
    }

    static Path pack(long revision) throws Exception {
        Path out = Files.createTempDirectory("release");
        // With a null bundle folder, only out is written.
        ContentServer.pack(Path.of("stubs/content-server/release"), revision, out, null, null);
        return out;
    }

    static WebResourceRequest request(String url, String method, Map<String, String> headers, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** What the WebView would get for a main-frame GET of url. */
    static WebResourceResponse load(MainActivity activity, String url) {
        return activity.webView.getWebViewClient().shouldInterceptRequest(activity.webView, request(url, "GET", Map.of(), true));
    }

    static String body(WebResourceResponse response) throws Exception {
        // Reading drains the stream, so each response's body can be read only once.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Runs each service start that the app asked for through one ContentDownloadService. */
    static ServiceController<ContentDownloadService> runServices(ServiceController<ContentDownloadService> service) {
        // The first queued start builds the service and later ones reuse it; every start goes with
        // flags 0 and start id 1, and with nothing queued a null argument comes back null.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(ContentDownloadService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        return service;
    }

    /** Lets the main looper run until the installer publishes the state, for at most 20 s. */
    static void awaitState(String state) throws Exception {
        // Polls every 20 ms, idling the main looper each pass so posted work runs; a check still
        // running does not count even if the state already matches.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (state.equals(app().installer.state.optString("state")) && !app().installer.checking) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("state " + app().installer.state + ", wanted " + state);
        }
    }
}
