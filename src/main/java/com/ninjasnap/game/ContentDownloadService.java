package com.ninjasnap.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import app.content.ContentListener;
import app.content.ContentManager;
import app.content.DispatchRunnable;
import app.content.NetworkAvailabilityCallback;

import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Runs the checks and downloads that MainActivity asks for. A check the player asked for runs in
 * the foreground with a progress notification; a wake lock is held while checking.
 */
public final class ContentDownloadService extends Service implements ContentListener {
    public static final int NOTIFICATION_ID = 1;
    public ContentManager installer;
    public Handler handler;
    public String origin;
    public volatile boolean stopped, foreground;
    public final Runnable retryRunnable = new DispatchRunnable(0, this);
    public NetworkAvailabilityCallback networkCallback;
    public PowerManager.WakeLock wakeLock;

    @Override public void onCreate() {
        super.onCreate();
        GameApplication application = (GameApplication) getApplication();
        installer = application.installer;
        handler = application.handler;
        // Added here and removed in onDestroy, so a destroyed service hears no more states.
        application.listeners.add(this);
        // Registered for the service's whole life and unregistered in onDestroy.
        networkCallback = new NetworkAvailabilityCallback(this);
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkCallback);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        boolean asked = intent != null && intent.getBooleanExtra("asked", false);
        // Foreground comes first, even for a null intent. A service started with
        // startForegroundService must call startForeground soon, or the system ends the app.
        if (asked) goForeground();
        // A restart without an intent, or an app without content, has nothing to do.
        if (intent == null || installer == null) {
            finishWork();
            return START_NOT_STICKY;
        }
        origin = intent.getStringExtra("origin");
        acquireWakeLock();
        // String.valueOf turns a null action into "null", which matches no branch.
        String action = String.valueOf(intent.getAction());
        if (action.equals("install")) {
            String voice = intent.getStringExtra("voice");
            HashSet<String> languages = new HashSet<>(Collections.singleton(voice));
            // The first install enables only the voice's language. pendingChoices keeps the choice
            // reported as pending until the page acknowledges it.
            installer.preferences.edit().putString("language", intent.getStringExtra("language")).putString("voiceLanguage", voice)
                    .putBoolean("pendingChoices", true).putStringSet("languages", languages).putBoolean("configured", true).apply();
            // Set in memory too, since apply writes the preferences later.
            installer.enabledLanguages = languages;
            installer.configured = true;
            installer.checkForUpdates(origin, true);
        } else if (action.equals("check")) {
            installer.checkForUpdates(origin, asked);
        } else if (action.equals("language")) {
            installer.selectLanguage(origin, intent.getStringExtra("language"));
        }
        // A check that never started, or has already ended, finishes here. Otherwise
        // onCheckingChanged(false) finishes the work.
        if (!installer.checking) finishWork();
        return START_NOT_STICKY;
    }

    public void acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ninjasnap:content");
            // Not reference counted: each start renews the one lock, and one release frees it.
            wakeLock.setReferenceCounted(false);
        }
        // The 10-minute timeout frees the lock even if a check never ends.
        wakeLock.acquire(10 * 60 * 1000L);
    }

    public void goForeground() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist from API 26 on. Creating the same channel again only updates it.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("content", getString(R.string.content_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = buildNotification(installer == null ? new JSONObject() : installer.state);
        // From API 29 on, the service type must be passed; data sync matches content downloads.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTIFICATION_ID, notification);
        foreground = true;
    }

    public Notification buildNotification(JSONObject state) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "content") : new Notification.Builder(this);
        // Percent of bytes: 3 MB of 12 MB gives 25. With no total known, the bar is indeterminate.
        long total = state.optLong("total"), downloaded = state.optLong("downloaded");
        return builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.content_notification))
                .setContentText(state.optString("state")).setOngoing(true).setOnlyAlertOnce(true)
                .setProgress(100, total > 0 ? (int) (downloaded * 100 / total) : 0, total <= 0).build();
    }

    @Override public void onStateChanged(JSONObject state) {
        // Only a foreground service that has not been destroyed updates its notification.
        if (foreground && !stopped) getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(state));
    }

    @Override public void onCheckingChanged(boolean checking) {
        if (!checking) finishWork();
    }

    /**
     * Ends the work once checking is over. A check the player asked for that ended "offline" keeps
     * the service in the foreground, so the network callback can retry it when the network returns.
     */
    public void finishWork() {
        // The wake lock goes even when the service stays in the foreground to wait for the
        // network.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (foreground && installer != null && "offline".equals(installer.state.optString("state"))) return;
        foreground = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public void onDestroy() {
        stopped = true;
        ((GameApplication) getApplication()).listeners.remove(this);
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        // No retry runs after the service is gone.
        handler.removeCallbacks(retryRunnable);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }

    /**
     * Only ever started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
