// Stand-in for androidx.fragment.app.FragmentActivity (served only as an AAR): a plain Activity.
package androidx.fragment.app;

import android.app.Activity;

/**
 * Has no getSupportFragmentManager, unlike androidx.
 */
public class FragmentActivity extends Activity {
}
