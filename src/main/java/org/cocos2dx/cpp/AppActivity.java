package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import org.cocos2dx.sdk_utils.AudioSensor;
import org.cocos2dx.sdk_utils.LocationSensor;

/**
 * The launcher Activity. It binds the helpers to itself and hands permission results on to them;
 * the engine's own Activity, its GL view and the game are not part of this project, so the screen
 * stays empty.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers keep this Activity, so init must run before any helper call. The tests read
        // the installed version and the permission requests through it.
        UpdateHelper.init(this);
        LocationSensor.init(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each sensor gets every result and tells its own apart by request code: 2 for the
        // microphone, and 0 and 1 for location in the tests.
        AudioSensor.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        LocationSensor.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
