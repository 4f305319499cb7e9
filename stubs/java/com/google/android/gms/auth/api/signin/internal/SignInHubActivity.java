// Stand-in for Google Play services' sign-in hub activity (a sign-in service, not rebuilt here).
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;

public class SignInHubActivity extends Activity {
}
