package content;

/**
 * DownloadTask passes each count on under its object's hash.
 */
public interface ProgressListener {
    /** Called with the bytes of the object held so far, the resumed part included. */
    void onProgress(long bytesSoFar);
}
