// Stand-in for the R8-renamed credential request constants.
package constants;

public final class RequestConstants {
    public static final int REQUEST_CODE = 1;
}
