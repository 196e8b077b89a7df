/*
 * Checks the app's start-up path under Robolectric. The package's launch intent must resolve to
 * AppActivity, and building that activity must leave UpdateHelper reporting version name 1.9.3 and
 * LocationSensor holding the activity as its context.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.cocos2dx.sdk_utils.LocationSensor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher's intent opens AppActivity, which binds the helpers to itself. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void launcherStartsAppActivityAndBindsHelpers() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.cocos2dx.cpp");
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs onCreate, which passes this activity to UpdateHelper.init and
        // LocationSensor.init.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();

        assertEquals("1.9.3", UpdateHelper.getLocalVersionNumber());
        assertEquals(activity, LocationSensor.mContext);
    }
}
