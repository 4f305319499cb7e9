// Stand-in for an R8-renamed cancelled request result.
package result;

public final class CanceledResult extends DownloadResult {
    public CanceledResult(String message) { super(message); }
}
