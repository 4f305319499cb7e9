/*
 * Serves the game's web content to the WebView from the locally installed content store and keeps
 * navigation inside a few entry pages. shouldInterceptRequest checks each request against the base
 * URL's origin and maps entry paths to either the playable index or the bootstrap page. It then
 * looks the file up in the bundled or active catalog and answers with its bytes, supporting HEAD
 * and single byte ranges. onPageFinished asks the page for its document revision, pushes insets
 * and installer state into the page and starts a check, while onReceivedError offers retry or
 * close once.
 */
package app.content;

import android.app.AlertDialog;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ninjasnap.game.MainActivity;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public final class ContentWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public ContentWebViewClient(MainActivity activity) { this.activity = activity; }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A null installer makes the field reads below throw, which the catch turns into a 503.
        ContentManager installer = activity.installer;
        String baseUrl = activity.baseUrl;
        WebResourceResponse response;
        try {
            URI target = new URI(request.getUrl().toString());
            URI base = new URI(baseUrl);
            // data: and blob: URLs fall through to a null response, so the WebView handles them
            // itself.
            if (!"data".equals(target.getScheme()) && !"blob".equals(target.getScheme())) {
                if (!Objects.equals(target.getScheme(), base.getScheme()) || !Objects.equals(target.getHost(), base.getHost())
                        || target.getPort() != base.getPort()) {
                    return ContentManager.textResponse(403, "Forbidden");
                }
                String path = target.getPath();
                // API and health requests are left to the network.
                if (!path.startsWith("/api/") && !path.equals("/health")) {
                    // Only GET and HEAD are served from local content; any other method gets 405.
                    if (!"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod())) {
                        return ContentManager.textResponse(405, "Method Not Allowed");
                    }
                    // The three entry paths resolve to the installed index once content is
                    // playable, and to the bootstrap page otherwise.
                    if (path.equals("/") || path.equals("/a") || path.equals("/index.html")) {
                        if (installer.playable) {
                            path = "/index.html";
                        } else {
                            path = "/assets/bootstrap/index.html";
                        }
                    }
                    // Only top-level navigations update installer.active, so subresource requests
                    // follow the mode set by the page that loaded them.
                    if (request.isForMainFrame()) {
                        installer.active = path.equals("/assets/bootstrap/index.html");
                    }
                    // The active catalog is used only when content is playable and the bootstrap
                    // page is not active; for example playable=true and active=false reads the
                    // active catalog, while any other combination reads the bundled one.
                    boolean fromBootstrap = !(installer.playable && !installer.active);
                    JSONObject catalog;
                    if (fromBootstrap) {
                        catalog = installer.bundledCatalog;
                    } else {
                        catalog = installer.activeCatalog;
                    }
                    // Catalog keys are paths without the leading slash, so "/index.html" looks up
                    // "index.html"; a missing "files" object throws and yields 503.
                    JSONObject file = catalog.getJSONObject("files").optJSONObject(path.substring(1));
                    // In bootstrap mode the entry's hash must also be installed, so listed but not
                    // yet installed files give 404 "Not Installed" rather than "Not Found".
                    if (fromBootstrap && (file == null || !installer.installedHashes.contains(file.optString("hash")))) {
                        return ContentManager.textResponse(404, "Not Installed");
                    }
                    if (file == null) {
                        return ContentManager.textResponse(404, "Not Found");
                    }
                    byte[] body = installer.readObject(file);
                    // Only a top-level load of the HTML index from the active catalog gets the
                    // catalog revision injected into its body.
                    if (request.isForMainFrame() && !fromBootstrap && path.equals("/index.html")
                            && "text/html".equals(file.getString("mime"))) {
                        body = RevisionInjector.injectRevision(body, catalog.getLong("revision"));
                    }
                    // Each response carries the catalog revision in its own header, and no-store
                    // keeps the WebView from caching served content.
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cache-Control", "no-store");
                    headers.put("X-Content-Type-Options", "nosniff");
                    headers.put("Accept-Ranges", "bytes");
                    headers.put("X-Ninja-Content", Long.toString(catalog.getLong("revision")));
                    if ("text/html".equals(file.getString("mime"))) {
                        // HTML pages may connect to the origin and to its WebSocket form, made by
                        // replacing the base URL's leading http with ws, so https becomes wss.
                        headers.put("Content-Security-Policy",
                                "default-src 'self' data: blob:; script-src 'self'; connect-src 'self' "
                                + baseUrl.replaceFirst("^http", "ws")
                                + "; style-src 'self' 'unsafe-inline'; object-src 'none'; frame-src 'none'; base-uri 'self'");
                    }
                    // end starts as the last byte index; for an empty body it is -1, so a full
                    // response has length 0.
                    int end = body.length - 1;
                    // Header names are matched case-insensitively; if several match, the last one
                    // seen wins.
                    Iterator<Map.Entry<String, String>> iterator = request.getRequestHeaders().entrySet().iterator();
                    String range = null;
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        if (entry.getKey().equalsIgnoreCase("Range")) {
                            range = entry.getValue();
                        }
                    }
                    int start;
                    String reason;
                    int status;
                    if (range != null) {
                        // Single byte range: "start-end", "start-" or suffix "-length".
                        if (!range.matches("bytes=\\d*-\\d*")) {
                            return ContentManager.textResponse(416, "Range Not Satisfiable");
                        }
                        // substring(6) drops "bytes=" and the -1 limit keeps empty parts, so
                        // "bytes=100-" splits into "100" and "".
                        String[] bounds = range.substring(6).split("-", -1);
                        if (bounds[0].isEmpty()) {
                            if (bounds[1].isEmpty()) {
                                return ContentManager.textResponse(416, "Range Not Satisfiable");
                            }
                            // A suffix range takes the last N bytes: on a 1000-byte body
                            // "bytes=-200" gives start 800 and end 999, and a suffix longer than
                            // the body starts at 0.
                            start = (int) Math.max(0L, body.length - Long.parseLong(bounds[1]));
                        } else {
                            long first = Long.parseLong(bounds[0]);
                            // A start at or past the body length cannot be served.
                            if (first >= body.length) {
                                return ContentManager.textResponse(416, "Range Not Satisfiable");
                            }
                            start = (int) first;
                            if (!bounds[1].isEmpty()) {
                                // An end past the body is clamped, so "bytes=900-5000" on 1000
                                // bytes becomes 900-999.
                                end = (int) Math.min(end, Long.parseLong(bounds[1]));
                            }
                        }
                        // Rejects reversed ranges like "bytes=50-10", and "bytes=-0", whose start
                        // equals the body length.
                        if (start > end) {
                            return ContentManager.textResponse(416, "Range Not Satisfiable");
                        }
                        headers.put("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                        reason = "Partial Content";
                        status = 206;
                    } else {
                        status = 200;
                        reason = "OK";
                        start = 0;
                    }
                    // The length counts both ends, so 800 to 999 is 200 bytes; the max stops it
                    // going negative.
                    int length = Math.max(0, end - start + 1);
                    headers.put("Content-Length", Integer.toString(length));
                    // HEAD responses keep the real status and Content-Length but stream zero
                    // bytes.
                    return new WebResourceResponse(file.getString("mime"), "UTF-8", status, reason, headers,
                            new ByteArrayInputStream(body, start, "HEAD".equals(request.getMethod()) ? 0 : length));
                }
            }
            // Reached by data and blob URLs and by API or health paths; null lets the WebView load
            // them itself.
            response = null;
        } catch (Exception e) {
            // Any failure while parsing, looking up or reading content becomes a 503.
            response = ContentManager.textResponse(503, "Content Unavailable");
        }
        return response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Starts as true, which keeps the WebView from loading the URL; only the four entry paths
        // on the exact base origin set it to false.
        boolean external = true;
        try {
            URI target = new URI(request.getUrl().toString());
            URI base = new URI(activity.baseUrl);
            // A URL without a scheme or host throws here and stays external through the catch.
            if (target.getScheme().equals(base.getScheme())
                    && target.getHost().equals(base.getHost())
                    && target.getPort() == base.getPort()
                    && Arrays.asList(new String[]{"/", "/index.html", "/a", "/assets/bootstrap/index.html"}).contains(target.getPath())) {
                external = false;
            }
        } catch (Exception e) {
            // Unparsable URLs are not loaded in the WebView.
        }
        return external;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Puts the cache mode back to the default after every finished load.
        view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        ContentManager installer = activity.installer;
        // The query runs only for the activity's current WebView; the script returns null unless
        // the document is complete on an entry path, and otherwise the number from the revision
        // meta tag.
        if (view == activity.webView && installer != null) {
            view.evaluateJavascript("(function(){if(document.readyState!=='complete'||!['/','/index.html','/a'].includes(location.pathname))return null;var m=document.head&&document.head.querySelector('meta[name=\"ninjasnap-document-revision\"]');return m?Number(m.content):null;})()",
                    new RevisionCallback(this, view, installer));
        }
        // Runs for every finished page: insets and system bars are reapplied, a custom window
        // event carries the installer state's string form to the page, a "check" download starts
        // with its flag false, and the activity is told the state.
        activity.injectSafeAreaInsets();
        activity.hideSystemBars();
        activity.webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('ninjasnap-content',{detail:"
               + activity.installer.state.toString() + "}));", null);
        activity.startDownloadService("check", null, null, false);
        activity.onInstallerState(activity.installer.state);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only top-level failures count, and setting pageLoaded before showing means the dialog
        // appears at most once while that flag stays set.
        if (request.isForMainFrame() && !activity.pageLoaded) {
            activity.pageLoaded = true;
            new AlertDialog.Builder(activity)
                    .setTitle(activity.pickLocalizedText("Servidor indisponível", "Server unavailable", "Servidor no disponible"))
                    .setMessage(activity.pickLocalizedText("Não foi possível conectar ao Arena Duel. Confira sua conexão e tente novamente.",
                            "Could not connect to Arena Duel. Check your connection and try again.",
                            "No se pudo conectar a Arena Duel. Revisa tu conexión e inténtalo de nuevo."))
                    .setPositiveButton(activity.pickLocalizedText("Tentar novamente", "Try again", "Intentar de nuevo"), new ErrorDialogListener(this, 0))
                    .setNegativeButton(activity.pickLocalizedText("Fechar", "Close", "Cerrar"), new ErrorDialogListener(this, 1))
                    .show();
        }
    }

}
