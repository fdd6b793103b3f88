/*
 * Stand-in for the Android support library's AppCompatActivity (android.support.v7.app), which no
 * registry serves: a plain Activity whose support fragment manager is the platform's
 * FragmentManager.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {

    /** The fragment manager, as the editor calls it. */
    public FragmentManager getSupportFragmentManager() {
        // This returns the platform manager; the support library returns its own support
        // FragmentManager type.
        return getFragmentManager();
    }
}
