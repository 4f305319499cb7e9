/*
 * Downloads a size-limited catalog into memory and large content objects into files over HTTP, and
 * also hashes files and reports install outcomes through logs or ResultReceiver bundles. Every
 * request goes through openConnection, which registers the connection in the pauser's connections
 * set, and closeConnection, which unregisters and disconnects it; both synchronize on the pauser.
 * checkResponseCode turns retryable HTTP statuses and I/O failures into
 * ServerUnavailableException. downloadCatalog catches that exception and calls backoffDelay until
 * it gives up, while downloadToFile lets it propagate. The opCode field decides whether install
 * callbacks log anything.
 */
package profileinstaller;

import app.content.PausableConnections;
import app.content.PausedException;
import content.ProgressListener;
import app.content.ServerUnavailableException;

import install.InstallCallback;

import kotlin.jvm.internal.Intrinsics;

import callback.ResultCallback;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import listener.CachedProfile;
import listener.ResultListener;

import result.CanceledResult;
import result.DownloadResult;
import result.FailureResult;
import result.SuccessResult;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Objects;

/**
 * Of the callback methods, only onInstallResult and logCompressedDiagnostic act, and whether they
 * log depends on opCode.
 */
public final class ProfileDownloader implements InstallCallback, ResultCallback, ResultListener {
    /**
     * Value 6 silences onInstallResult and logCompressedDiagnostic; any other value makes them
     * log.
     */
    public final int opCode;

    /**
     * Uses result code Integer.MAX_VALUE with FAILURE_RESPONSE true, so a receiver can tell it
     * apart from sendActivityResult, which sets false and forwards the activity's own result code;
     * exceptionType may be null but errMsg may not.
     */
    public static void sendFailure(ResultReceiver receiver, String exceptionType, String errMsg) {
        Intrinsics.checkNotNullParameter(receiver, "<this>");
        Intrinsics.checkNotNullParameter(errMsg, "errMsg");
        Bundle resultData = new Bundle();
        resultData.putBoolean("FAILURE_RESPONSE", true);
        resultData.putString("EXCEPTION_TYPE", exceptionType);
        resultData.putString("EXCEPTION_MESSAGE", errMsg);
        receiver.send(Integer.MAX_VALUE, resultData);
    }

    public static void sendActivityResult(ResultReceiver receiver, int requestCode, int resultCode, Intent intent) {
        Intrinsics.checkNotNullParameter(receiver, "<this>");
        Bundle resultData = new Bundle();
        resultData.putBoolean("FAILURE_RESPONSE", false);
        resultData.putInt("ACTIVITY_REQUEST_CODE", requestCode);
        resultData.putParcelable("RESULT_DATA", intent);
        receiver.send(resultCode, resultData);
    }

    public ProfileDownloader(int opCode) {
        this.opCode = opCode;
    }

    @Override
    public final void onCachedProfile(CachedProfile cachedProfile, boolean z) {
    }

    @Override
    public final void onSuccess(Object result) {
        SuccessResult success = (SuccessResult) result;
    }

    @Override
    public final void onInstallResult(int resultCode, Serializable diagnosticID) {
        String str;
        // Maps resultCode to a name, with 9 and unknown codes giving an empty message. Codes 6, 7
        // and 8 log at error level with diagnosticID cast to Throwable, so for them it must be a
        // Throwable or null; for example, 7 logs RESULT_IO_EXCEPTION with that throwable.
        switch (this.opCode) {
            case 6:
                break;
            default:
                switch (resultCode) {
                    case 1:
                        str = "RESULT_INSTALL_SUCCESS";
                        break;
                    case 2:
                        str = "RESULT_ALREADY_INSTALLED";
                        break;
                    case 3:
                        str = "RESULT_UNSUPPORTED_ART_VERSION";
                        break;
                    case 4:
                        str = "RESULT_NOT_WRITABLE";
                        break;
                    case 5:
                        str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                        break;
                    case 6:
                        str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                        break;
                    case 7:
                        str = "RESULT_IO_EXCEPTION";
                        break;
                    case 8:
                        str = "RESULT_PARSE_EXCEPTION";
                        break;
                    case 10:
                        str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    case 11:
                        str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                    default:
                        str = "";
                        break;
                }
                if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
                    Log.d("ProfileInstaller", str);
                    break;
                }
                Log.e("ProfileInstaller", str, (Throwable) diagnosticID);
                break;
        }
    }

    @Override
    public void logCompressedDiagnostic() {
        switch (this.opCode) {
            case 6:
                break;
            default:
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                break;
        }
    }

    @Override
    public final boolean isEnabled(CachedProfile cachedProfile) {
        return false;
    }

    /**
     * Removes under the same pauser lock that openConnection uses to add, and disconnects only
     * after the lock is released.
     */
    public static void closeConnection(HttpURLConnection connection, PausableConnections pauser) {
        synchronized (pauser) {
            ((HashSet) pauser.connections).remove(connection);
        }
        connection.disconnect();
    }

    /**
     * Reads the file in 64 KiB chunks and runs the pause check after each chunk, so a large file
     * can be abandoned partway. Returns 64 lowercase hex characters, two for each of the 32 digest
     * bytes.
     */
    public static String hashFileSha256(File file, PausableConnections pauser) throws IOException {
        MessageDigest sha256;
        try {
            // Every Java platform must provide SHA-256, so the checked exception is rethrown
            // unchecked.
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = fis.read(buffer);
                if (read == -1) {
                    break;
                }
                pauser.throwIfPaused();
                sha256.update(buffer, 0, read);
            }
        }
        char[] hexDigits = "0123456789abcdef".toCharArray();
        char[] hex = new char[64];
        byte[] digest = sha256.digest();
        int index = 0;
        // Each byte becomes its high nibble then its low nibble; the & 255 stops sign extension.
        // For example, byte 0xA3 (-93) gives index 10, 'a', then index 3, '3'; without the mask
        // the shift would give a negative index.
        for (byte value : digest) {
            int next = index + 1;
            hex[index] = hexDigits[(value & 255) >> 4];
            index += 2;
            hex[next] = hexDigits[value & 15];
        }
        return new String(hex);
    }

    @Override
    public final void onResult(Object result) {
        Void value = (Void) result;
    }

    /**
     * A null or unrecognised tag falls through to FailureResult with code 3.
     */
    public static DownloadResult resultForTag(String tag, String message) {
        if (tag != null) {
            // The string switch compares with equals, so a tag must match exactly, including case.
            switch (tag) {
                case "GET_CANCELED_TAG":
                    return new CanceledResult(message);
                case "GET_INTERRUPTED":
                    return new FailureResult(message, 1);
                case "GET_NO_CREDENTIALS":
                    return new FailureResult(message, 4);
            }
        }
        return new FailureResult(message, 3);
    }

    /**
     * A null value throws NullPointerException; CharSequence instances are returned as they are
     * and anything else via toString.
     */
    public static final CharSequence toCharSequence(Object value) {
        Objects.requireNonNull(value);
        return value instanceof CharSequence ? (CharSequence) value : value.toString();
    }

    /**
     * Pause is checked before opening and again inside the lock before registering, so a pause
     * that lands in between disconnects this connection instead of leaving it unregistered. With
     * redirects off, a 3xx status reaches the caller as an ordinary non-200 code. The identity
     * encoding keeps the received byte counts equal to Content-Length and Content-Range, which the
     * size checks compare against.
     */
    public HttpURLConnection openConnection(URL url, PausableConnections pauser) throws IOException {
        pauser.throwIfPaused();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept-Encoding", "identity");
        try {
            synchronized (pauser) {
                pauser.throwIfPaused();
                ((HashSet) pauser.connections).add(conn);
            }
            return conn;
        } catch (PausedException e) {
            conn.disconnect();
            throw e;
        }
    }

    public static int checkResponseCode(HttpURLConnection connection, PausableConnections pauser) throws PausedException, ServerUnavailableException {
        int responseCode;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            // The pause check runs before wrapping, so its exception takes precedence over
            // ServerUnavailableException.
            pauser.throwIfPaused();
            throw new ServerUnavailableException(e);
        }
        // Only 408, 425, 429 and 500 to 599 count as retryable; every other status, including
        // other 4xx codes, is returned for the caller to judge.
        if (responseCode != 408 && responseCode != 425 && responseCode != 429 && (responseCode < 500 || responseCode > 599)) {
            return responseCode;
        }
        long retryAfter = 0;
        try {
            // Retry-After is read as seconds and clamped to 0 to 5, then turned into milliseconds:
            // "120" gives 5000, "-3" gives 0. A missing header or an HTTP-date fails parsing and
            // leaves 0.
            retryAfter = Math.min(5, Math.max(0, Long.parseLong(connection.getHeaderField("Retry-After")))) * 1000;
        } catch (NumberFormatException e2) {
        }
        throw new ServerUnavailableException(responseCode, retryAfter);
    }

    /**
     * Each retryable failure closes the connection, waits in backoffDelay and tries again;
     * backoffDelay rethrows on attempt 4, so there are at most four requests. IOException,
     * SecurityException and PausedException leave the loop at once.
     */
    public byte[] downloadCatalog(URL url, PausableConnections pauser) throws IOException {
        int attempt = 1;
        // Retries with backoff while the server reports itself as temporarily unavailable.
        while (true) {
            HttpURLConnection connection = openConnection(url, pauser);
            try {
                int statusCode = checkResponseCode(connection, pauser);
                if (statusCode != 200) {
                    throw new IOException("Content catalog request failed (" + statusCode + ")");
                }
                long contentLength;
                try {
                    String header = connection.getHeaderField("Content-Length");
                    // A missing or unparsable header gives -1, which turns off the later
                    // length-match check, while the streaming 16 MiB limit still applies.
                    contentLength = Long.parseLong(header);
                } catch (NumberFormatException e2) {
                    contentLength = -1;
                }
                if (contentLength > 16777216) {
                    throw new SecurityException("Content catalog size limit");
                }
                InputStream input;
                try {
                    input = connection.getInputStream();
                } catch (IOException e) {
                    pauser.throwIfPaused();
                    throw new ServerUnavailableException(e);
                }
                byte[] bytes;
                try (InputStream stream = input) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[32768];
                    while (true) {
                        pauser.throwIfPaused();
                        int read;
                        try {
                            read = stream.read(buffer);
                        } catch (IOException e) {
                            pauser.throwIfPaused();
                            throw new ServerUnavailableException(e);
                        }
                        if (read == -1) {
                            break;
                        }
                        // The limit is checked before writing, so the buffer never grows past
                        // 16777216 bytes.
                        if (output.size() + read > 16777216) {
                            throw new SecurityException("Content catalog size limit");
                        }
                        output.write(buffer, 0, read);
                    }
                    // A body shorter or longer than the declared length is treated as an
                    // interrupted transfer, so it is retried instead of rejected.
                    if (contentLength >= 0 && output.size() != contentLength) {
                        throw new ServerUnavailableException(new EOFException("Interrupted content catalog"));
                    }
                    bytes = output.toByteArray();
                }
                return bytes;
            } catch (ServerUnavailableException e) {
                backoffDelay(attempt, e, pauser);
            } finally {
                closeConnection(connection, pauser);
            }
            attempt++;
        }
    }

    /**
     * Base backoff doubles from 500 ms: attempt 1 gives 500, 2 gives 1000 and 3 gives 2000. The
     * delay is the larger of this and the server's retryAfterMillis, capped at 5000; for example,
     * attempt 2 with retryAfter 0 waits 1000 ms.
     */
    public void backoffDelay(int attempt, ServerUnavailableException error, PausableConnections pauser) throws PausedException, ServerUnavailableException {
        pauser.throwIfPaused();
        if (attempt >= 4) {
            throw error;
        }
        long backoffMs = 500 * (1 << Math.min(attempt - 1, 4));
        long delay = Math.min(5000, Math.max(error.retryAfterMillis, backoffMs));
        // Sleeps in short steps so a pause request is noticed quickly.
        while (delay > 0) {
            pauser.throwIfPaused();
            long step = Math.min(delay, 100);
            try {
                Thread.sleep(step);
                delay -= step;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so code further up the stack still sees it, then
                // reports the interruption as a pause.
                Thread.currentThread().interrupt();
                throw new PausedException();
            }
        }
    }

    /**
     * The current length of targetFile serves as the resume offset. This method does not retry, so
     * ServerUnavailableException reaches the caller, who can call again to resume from what was
     * synced to disk.
     */
    public void downloadToFile(URL url, File targetFile, long expectedSize, ProgressListener progress, PausableConnections pauser) throws IOException {
        long bytes = targetFile.length();
        HttpURLConnection connection = openConnection(url, pauser);
        if (bytes > 0 && bytes < expectedSize) {
            // Resumes a partially downloaded file. A file that already holds expectedSize bytes is
            // fetched whole again, since a range starting at its end cannot be satisfied.
            connection.setRequestProperty("Range", "bytes=" + bytes + "-");
        }
        try {
            int responseStatus = checkResponseCode(connection, pauser);
            if (responseStatus != 200 && responseStatus != 206) {
                throw new IOException("Content object request failed (" + responseStatus + ")");
            }
            // A 200 carries the whole object, so counting restarts at 0 and the file is opened for
            // overwrite. A 206 must name exactly the requested tail: with 4096 of 10000 bytes on
            // disk, the header must be "bytes 4096-9999/10000".
            if (responseStatus == 200) {
                bytes = 0;
            } else if (!Objects.equals(connection.getHeaderField("Content-Range"),
                    "bytes " + bytes + "-" + (expectedSize - 1) + "/" + expectedSize)) {
                throw new SecurityException("Invalid content range");
            }
            InputStream input;
            try {
                input = connection.getInputStream();
            } catch (IOException e) {
                pauser.throwIfPaused();
                throw new ServerUnavailableException(e);
            }
            // The file is appended to only when resuming from a nonzero offset.
            try (InputStream stream = input; FileOutputStream output = new FileOutputStream(targetFile, bytes > 0)) {
                // Reports the starting offset first, so progress for a resumed download begins at
                // the bytes already on disk.
                progress.onProgress(bytes);
                try {
                    byte[] buffer = new byte[65536];
                    while (true) {
                        pauser.throwIfPaused();
                        int read;
                        try {
                            read = stream.read(buffer);
                        } catch (IOException e) {
                            pauser.throwIfPaused();
                            throw new ServerUnavailableException(e);
                        }
                        if (read == -1) {
                            break;
                        }
                        bytes += read;
                        // The count includes the resumed prefix, so the file on disk can never
                        // grow beyond expectedSize.
                        if (bytes > expectedSize) {
                            throw new SecurityException("Oversized content object");
                        }
                        output.write(buffer, 0, read);
                        progress.onProgress(bytes);
                    }
                    if (bytes < expectedSize) {
                        throw new ServerUnavailableException(new EOFException("Interrupted content object"));
                    }
                } finally {
                    // Syncs even when the loop fails, so the bytes written so far reach the disk
                    // and a later call can resume from targetFile.length().
                    output.getFD().sync();
                }
            }
        } finally {
            // Runs on every exit, including a failed status check, so the connection never stays
            // in the pauser's set.
            closeConnection(connection, pauser);
        }
    }
}
