/*
 * Tests LocationSensor's static location getters. Without permission, each call asks for location
 * access under its own request code, and denied results lead to one toast. Once access is granted,
 * the getters read last known locations in provider order. Robolectric's ShadowLocationManager
 * sets which providers are enabled and what each one last knew, so the test can switch providers
 * off one by one. When no fix is found, the getters keep returning their previous result.
 */
package org.cocos2dx.sdk_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationSensorTest {

    /**
     * Gives each provider distinct coordinates, so every assertion shows which provider was read.
     */
    private static Location at(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void locationAsksForPermissionThenReadsProvidersInOrder() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        // Before any grant, getLatitude returns the stored mLatitude unchanged and requests
        // location with code 0. getLongitude then requests with code 1.
        double latitude = LocationSensor.mLatitude;
        assertEquals(latitude, LocationSensor.getLatitude(), 0);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        LocationSensor.getLongitude();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Both denials come back through the activity and produce one toast in total, not one per
        // request code.
        activity.onRequestPermissionsResult(0, permissions, denied);
        activity.onRequestPermissionsResult(1, permissions, denied);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("\u8bf7\u5728\u8bbe\u7f6e\u4e2d\u6253\u5f00\u5b9a\u4f4d\u6743\u9650", ShadowToast.getTextOfLatestToast());

        // From here the permissions hold, so the getters read from the location manager.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The network provider is enabled and read first, so its 1.5 and 2.5 win over the GPS fix.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 1.5, 2.5));
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 3.5, 4.5));
        assertEquals(1.5, LocationSensor.getLatitude(), 0);
        assertEquals(2.5, LocationSensor.getLongitude(), 0);

        // With the network provider off, the getters fall back to GPS and return 3.5 and 4.5.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(3.5, LocationSensor.getLatitude(), 0);
        assertEquals(4.5, LocationSensor.getLongitude(), 0);

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With network and GPS both off, getLatitude2 and getLongitude2 return the passive fix.
        locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, at(LocationManager.PASSIVE_PROVIDER, 5.5, 6.5));
        assertEquals(5.5, LocationSensor.getLatitude2(), 0);
        assertEquals(6.5, LocationSensor.getLongitude2(), 0);

        // With no passive fix, the getters still return 5.5 and 6.5, the values found by the
        // previous call.
        locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
        assertEquals(5.5, LocationSensor.getLatitude2(), 0);
        assertEquals(6.5, LocationSensor.getLongitude2(), 0);
    }

    @Test
    public void locationOpCheckPassesWhileOpsAreAllowed() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // Nothing here restricts the location op, and the check is expected to pass.
        assertTrue(LocationSensor.checkLocationPermission());
    }
}
