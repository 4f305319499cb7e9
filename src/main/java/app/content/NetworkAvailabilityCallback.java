/*
 * Network callback that, when a network becomes available, posts a kind 1 DispatchRunnable to the
 * service's handler, so the retry checks run on that handler's thread.
 */
package app.content;

import android.net.ConnectivityManager;
import android.net.Network;

import com.ninjasnap.game.ContentDownloadService;

public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final ContentDownloadService service;

    public NetworkAvailabilityCallback(ContentDownloadService service) { this.service = service; }

    @Override public void onAvailable(Network network) {
        service.handler.post(new DispatchRunnable(1, this));
    }
}
