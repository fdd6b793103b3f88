/*
 * Lazily builds and caches one Google Analytics tracker per tracker type, each created from the
 * same string resource ID, and installs multidex before the app starts. getTracker is synchronized
 * so concurrent callers share the cached map, while onCreate only preloads the AsyncTask class and
 * logs.
 */
package drarerel.makeupcamera.common_libs;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import drarerel.makeupcamera.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyApplicationForGoogleAnalytics extends Application {
    public static int instanceCount = 0;

    public enum TrackerType {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
    };

    /**
     * Filled only by getTracker, so each enum key maps to the tracker built on its first request.
     */
    public HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

    public synchronized Tracker getTracker(TrackerType trackerId) {
        Log.d("MyAppForGA", "getTracker()");

        // Synchronization keeps two threads from both missing here and building separate trackers
        // for one key.
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setDryRun(false);
            analytics.getLogger().setLogLevel(1);
            String googleId = getString(R.string.GOOGLE_ANALYTICS_ID);
            Tracker tracker = analytics.newTracker(googleId);
            Log.d("MyAppForGA", "googleId " + googleId);
            // A rate of 100 percent sends every hit instead of a sample.
            tracker.setSampleRate(100.0);
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);


            tracker.setSessionTimeout(-1L);
            trackers.put(trackerId, tracker);
        }
        return trackers.get(trackerId);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so classes in secondary dex files are loadable from the start.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Forces early initialization of the AsyncTask class.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }


        Log.e("MyAppForGA", "oncreate");

    }

}
