// Stand-in for an R8-renamed successful request result.
package result;

public final class SuccessResult extends DownloadResult {
    public SuccessResult(String message) { super(message); }
}
