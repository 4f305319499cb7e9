// Stand-in for an R8-renamed failed request result, with its failure code.
package result;

public final class FailureResult extends DownloadResult {
    public final int code;

    public FailureResult(String message, int code) {
        super(message);
        this.code = code;
    }
}
