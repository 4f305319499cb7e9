/*
 * Runnable that delivers a stored payload to a target, with the kind deciding how both are cast
 * and which callback receives them. GameEventForwarder posts kind 0 instances to the application
 * handler, so listeners run on that thread. Kinds 1 to 11 deliver credential errors or results
 * through provider helpers or controller callbacks. Every other kind reports a loaded font. A
 * payload of the wrong type for its kind fails with ClassCastException when the runnable is run.
 */
package app.content;

import android.graphics.Typeface;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import credential.CredentialCallback;
import credential.CredentialResult;
import credentialerror.CredentialError;
import credentialerror.CredentialRequestError;
import credentialrequest.CredentialRequestController;
import fonts.FontCallback;
import signin.SignInRequestController;

import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.jvm.internal.Ref;

public final class ResultDispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public ResultDispatchRunnable(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override public void run() {
        switch (kind) {
    case 0:
        GameEventForwarder forwarder = (GameEventForwarder) target;
        // Iterating a CopyOnWriteArraySet walks a snapshot, so a listener may add or remove
        // listeners during the loop without a ConcurrentModificationException.
        for (ContentListener listener : (CopyOnWriteArraySet<ContentListener>) forwarder.application.listeners) listener.onStateChanged((org.json.JSONObject) payload);
        break;
            case 1:
                CredentialProviderPlayServicesImpl.sendError((CredentialCallback) target, (Exception) payload);
                break;
            case 2:
                CredentialProviderPlayServicesImpl.sendHeldError((CredentialCallback) target, (Ref.ObjectRef) payload);
                break;
            case 3:
                ((CredentialCallback) target).onError(payload);
                break;
            case 4:
                ((CredentialCallback) target).onResult((CredentialResult) payload);
                break;
            case 5:
                ((SignInRequestController) target).getCallback().onError((CredentialError) payload);
                break;
            case 6:
                ((SignInRequestController) target).getCallback().onResult((CredentialResult) payload);
                break;
            case 7:
                ((SignInRequestController) target).getCallback().onError(((Ref.ObjectRef) payload).element);
                break;
            case 8:
                ((CredentialRequestController) target).getCallback().onError((CredentialError) payload);
                break;
            case 9:
                ((CredentialRequestController) target).getCallback().onError(((Ref.ObjectRef) payload).element);
                break;
            case 10:
                ((CredentialRequestController) target).getCallback().onResult((CredentialResult) payload);
                break;
            case 11:
                ((CredentialRequestController) target).getCallback().onError((CredentialRequestError) payload);
                break;
            // Any kind below 0 or above 11 lands here.
            default:
                ((FontCallback) target).onFontLoaded((Typeface) payload);
                break;
        }
    }
}
