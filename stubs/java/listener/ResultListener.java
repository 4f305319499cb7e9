// Stand-in for an R8-renamed listener of cached profiles.
package listener;

public interface ResultListener {
    void onCachedProfile(CachedProfile cachedProfile, boolean changed);

    boolean isEnabled(CachedProfile cachedProfile);
}
