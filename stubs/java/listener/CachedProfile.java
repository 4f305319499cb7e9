// Stand-in for an R8-renamed cached profile.
package listener;

public class CachedProfile {
}
