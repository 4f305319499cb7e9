/*
 * These tests drive sign-in through the bridge and read each reply from the last script the
 * WebView evaluated, which carries a custom event detail keyed by the page's nonce. The first
 * three tests cover a granted token, refused requests, and cancelling or clearing a pending
 * request. The last test calls the library callback classes directly, checking that each kind
 * number routes its argument to the right target and that profile-install results are logged and
 * mapped.
 */
package com.ninjasnap.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.CancellationSignal;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import app.content.CancelAwareFunction;
import app.content.DispatchRunnable;
import app.content.GameBridge;
import app.content.ResultDispatchRunnable;
import credential.CredentialCallback;
import credential.CredentialResult;
import credentialerror.CredentialError;
import credentialerror.CredentialRequestError;
import credentialrequest.CredentialRequestController;
import profileinstaller.ProfileDownloader;
import result.CanceledResult;
import result.FailureResult;
import signin.SignInRequestController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Sign-in through the credential-provider stand-in, and the merged library callbacks. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * CHALLENGE must come back as the token's nonce claim, while NONCE only tags the reply to the
     * page.
     */
    static final String CLIENT = "1234-abc.apps.googleusercontent.com", CHALLENGE = "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM";
    /**
     * OTHER_NONCE differs from NONCE only in its first group, so a nonce match must compare the
     * whole string.
     */
    static final String NONCE = "3f2c1b9e-8a4d-4c6b-9e1f-2a3b4c5d6e7f", OTHER_NONCE = "00000000-8a4d-4c6b-9e1f-2a3b4c5d6e7f";
    MainActivity activity;
    GameBridge bridge;

    @Before public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (GameBridge) shadowOf(activity.webView).getJavascriptInterface("NinjaSnapAndroid");
    }

    /** The detail of the last sign-in event the page got, or null when the last script was another. */
    JSONObject answer() throws Exception {
        // Idle first so a reply posted to the main looper has been evaluated. If the last script
        // is not a sign-in event, the result is null. Otherwise the prefix and the four closing
        // characters "}));" are cut, leaving the detail's JSON.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        String prefix = "window.dispatchEvent(new CustomEvent('ninjasnap-google-credential',{detail:";
        return script.startsWith(prefix) ? new JSONObject(script.substring(prefix.length(), script.length() - 4)) : null;
    }

    @Test public void signInAnswersWithATokenUnderItsNonce() throws Exception {
        bridge.signInWithGoogle(CLIENT, CHALLENGE, NONCE);
        JSONObject answer = answer();
        assertEquals(NONCE, answer.getString("nonce"));
        // The token's middle part is its claims, decoded as URL-safe Base64.
        JSONObject claims = new JSONObject(new String(Base64.decode(answer.getString("idToken").split("\\.")[1], Base64.URL_SAFE)));
        assertEquals(CLIENT, claims.getString("aud"));
        // The token's nonce claim is the challenge, not the page nonce.
        assertEquals(CHALLENGE, claims.getString("nonce"));
    }

    @Test public void badRequestsAndASecondPendingOneAreRefused() throws Exception {
        // A client id outside the expected domain, and then a short challenge, each get a
        // "configuration" error tagged with the page's nonce.
        bridge.signInWithGoogle("1234-abc.example.com", CHALLENGE, NONCE);
        assertEquals("{\"nonce\":\"" + NONCE + "\",\"error\":\"configuration\"}", answer().toString());
        bridge.signInWithGoogle(CLIENT, "short", NONCE);
        assertEquals("configuration", answer().getString("error"));
        // "0" marks the log. With a nonce one character short, no reply is dispatched at all.
        activity.webView.evaluateJavascript("0", null);
        bridge.signInWithGoogle(CLIENT, CHALLENGE, NONCE.substring(1));
        assertEquals(null, answer());
        // With two requests back to back, the latest reply still carries the first nonce. After
        // the next marker no further reply arrives, so the second request gets no event of its
        // own.
        bridge.signInWithGoogle(CLIENT, CHALLENGE, NONCE);
        bridge.signInWithGoogle(CLIENT, CHALLENGE, OTHER_NONCE);
        assertEquals(NONCE, answer().getString("nonce"));
        activity.webView.evaluateJavascript("0", null);
        assertEquals(null, answer());
    }

    @Test public void cancelAndClearEndThePendingRequest() throws Exception {
        bridge.signInWithGoogle(CLIENT, CHALLENGE, NONCE);
        // Cancelling with a nonce that is not pending leaves the pending request in place.
        bridge.cancelGoogleSignIn(OTHER_NONCE);
        assertEquals(NONCE, activity.credentialHelper.nonce);
        bridge.cancelGoogleSignIn(NONCE);
        assertEquals("{\"nonce\":\"" + NONCE + "\",\"error\":\"cancelled\"}", answer().toString());
        bridge.signInWithGoogle(CLIENT, CHALLENGE, OTHER_NONCE);
        // Clearing the credential also ends a pending request, with the same "cancelled" error as
        // an explicit cancel.
        bridge.clearGoogleCredential();
        assertEquals("{\"nonce\":\"" + OTHER_NONCE + "\",\"error\":\"cancelled\"}", answer().toString());
        assertEquals("request 2 done", ShadowLog.getLogsForTag("CredentialManager").get(0).msg);
    }

    @Test public void mergedLibraryCallbacksReachTheirTargets() {
        List<Object> got = new ArrayList<>();
        CredentialCallback callback = new CredentialCallback() {
            @Override public void onResult(CredentialResult result) { got.add(result); }
            @Override public void onError(Object error) { got.add(error); }
        };
        CredentialResult result = new CredentialResult("token");
        Ref.ObjectRef holder = new Ref.ObjectRef();
        holder.element = "held";
        Exception failure = new IOException();
        CredentialError error = new CredentialError("failed", 1);
        CredentialRequestError requestError = new CredentialRequestError();
        SignInRequestController signIn = new SignInRequestController(callback);
        CredentialRequestController request = new CredentialRequestController(callback);
        // Kinds run 1 to 11 in the order of these rows, so each row's kind is its position plus
        // one.
        Object[][] cases = {{callback, failure}, {callback, holder}, {callback, "error"}, {callback, result}, {signIn, error}, {signIn, result},
            {signIn, holder}, {request, error}, {request, holder}, {request, result}, {request, requestError}};
        for (int kind = 1; kind <= cases.length; kind++) new ResultDispatchRunnable(cases[kind - 1][0], cases[kind - 1][1], kind).run();
        // Every target receives its value as given, except that a Ref.ObjectRef is unwrapped to
        // its element. Kind 2, for example, delivers "held" rather than the holder.
        assertEquals(List.of(failure, "held", "error", result, error, result, "held", error, "held", result, requestError), got);
        // Kind 3 on the sign-in controller and kind 4 on the request controller each deliver a
        // CredentialError of type 3. They land at positions 11 and 12, after the eleven earlier
        // values.
        new DispatchRunnable(3, signIn).run();
        new DispatchRunnable(4, request).run();
        assertEquals(3, ((CredentialError) got.get(11)).type);
        assertEquals(3, ((CredentialError) got.get(12)).type);

        CancellationSignal cancelled = new CancellationSignal();
        cancelled.cancel();
        new CancelAwareFunction(1).invoke(cancelled, (Function0) () -> got.add("ran while cancelled"));
        new CancelAwareFunction(2).invoke(new CancellationSignal(), (Function0) () -> got.add("ran"));
        // Only the uncancelled call is checked, by requiring "ran" to be the last entry.
        assertEquals("ran", got.get(got.size() - 1));

        // Result 1 logs a debug success and result 7 logs an error. Kind 6 with result 8 adds
        // nothing under the tag, so exactly two lines appear.
        new ProfileDownloader(1).onInstallResult(1, null);
        new ProfileDownloader(1).onInstallResult(7, new IOException());
        new ProfileDownloader(6).onInstallResult(8, new IOException());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).type == Log.DEBUG && logs.get(0).msg.equals("RESULT_INSTALL_SUCCESS"));
        assertTrue(logs.get(1).type == Log.ERROR && logs.get(1).msg.equals("RESULT_IO_EXCEPTION"));
        // Tags map as follows: the canceled tag gives CanceledResult, "GET_INTERRUPTED" gives
        // failure code 1, "GET_NO_CREDENTIALS" gives 4, and a null tag gives 3.
        assertTrue(ProfileDownloader.resultForTag("GET_CANCELED_TAG", "m") instanceof CanceledResult);
        assertEquals(1, ((FailureResult) ProfileDownloader.resultForTag("GET_INTERRUPTED", "m")).code);
        assertEquals(4, ((FailureResult) ProfileDownloader.resultForTag("GET_NO_CREDENTIALS", "m")).code);
        assertEquals(3, ((FailureResult) ProfileDownloader.resultForTag(null, "m")).code);
    }
}
