// Stand-in for an R8-renamed androidx.activity component activity whose static a(...) invalidates its menu.
package androidx.activity;

import android.app.Activity;

public class g_2 extends Activity {
    public static void a(g_2 activity) { activity.invalidateOptionsMenu(); }
}
