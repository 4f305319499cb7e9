package app.content;

/** The bootstrap page's choice of language and voice starts the first install. */
public final class ContentInstallRunnable implements Runnable {
    public final GameBridge bridge;
    public final String language;
    public final String voice;

    public ContentInstallRunnable(GameBridge bridge, String language, String voice) {
        this.bridge = bridge;
        this.language = language;
        this.voice = voice;
    }

    /**
     * Always asked, so the first install runs in the foreground with its progress notification.
     */
    @Override public void run() { bridge.activity.startDownloadService("install", language, voice, true); }
}
