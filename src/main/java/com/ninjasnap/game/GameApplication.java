package com.ninjasnap.game;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.content.ContentListener;
import app.content.ContentManager;
import app.content.GameEventForwarder;

import java.util.concurrent.CopyOnWriteArraySet;

/** Holds the one ContentManager; its news reaches each listener on the main thread. */
public final class GameApplication extends Application {
    /**
     * Main-thread handler, so listeners hear the news on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so listeners may add or remove themselves while news is being delivered.
     */
    public final CopyOnWriteArraySet<ContentListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Null when ContentManager could not be built; its users check for that.
     */
    public ContentManager installer;

    @Override public void onCreate() {
        super.onCreate();
        try {
            installer = new ContentManager(this, new GameEventForwarder(this));
        } catch (Exception e) {
            // Without content the WebView client answers 503.
            Log.e("GameApplication", "Content unavailable", e);
        }
    }
}
