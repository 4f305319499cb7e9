// Stand-in for an R8-renamed request result: its message.
package result;

public abstract class DownloadResult {
    public final String message;

    protected DownloadResult(String message) { this.message = message; }
}
