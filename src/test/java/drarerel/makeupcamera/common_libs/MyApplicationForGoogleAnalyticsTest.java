/*
 * Checks under Robolectric that the application keeps one Tracker per tracker type: repeated
 * requests for a type give the very same object, and another type gives a different one.
 */
package drarerel.makeupcamera.common_libs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationForGoogleAnalyticsTest {

    @Test
    public void trackerIsKeptPerType() {
        // The cast throws ClassCastException unless the application Robolectric builds is a
        // MyApplicationForGoogleAnalytics.
        MyApplicationForGoogleAnalytics app = (MyApplicationForGoogleAnalytics) RuntimeEnvironment.getApplication();
        assertNotNull(app.getTracker(MyApplicationForGoogleAnalytics.TrackerType.APP_TRACKER));
        // assertSame compares references, so this fails if each call builds a new tracker.
        assertSame(app.getTracker(MyApplicationForGoogleAnalytics.TrackerType.APP_TRACKER),
                app.getTracker(MyApplicationForGoogleAnalytics.TrackerType.APP_TRACKER));
        assertNotSame(app.getTracker(MyApplicationForGoogleAnalytics.TrackerType.APP_TRACKER),
                app.getTracker(MyApplicationForGoogleAnalytics.TrackerType.GLOBAL_TRACKER));
    }
}
