// Stand-in for an R8-renamed result callback.
package callback;

public interface ResultCallback {
    void onResult(Object result);

    void onSuccess(Object result);
}
