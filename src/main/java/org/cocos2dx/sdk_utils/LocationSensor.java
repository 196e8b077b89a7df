/*
 * Reads the device's last known latitude and longitude through LocationManager and caches each one
 * in a static field, which is returned whenever a fresh value cannot be read. init must store the
 * Activity first, because it serves as the context for permission checks, permission requests and
 * toasts. When permissions are missing, the getters request them with code 0 for latitude or 1 for
 * longitude. The Activity must forward the answer to onRequestPermissionsResult, which shows a
 * toast on the first denial only. checkOp and checkLocationPermission query the app-ops service
 * apart from the runtime permission check.
 */
package org.cocos2dx.sdk_utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 位置信息类，用于获取地图位置信息
 */
public class LocationSensor {

    /**
     * Cached results: 0.0 until a read succeeds, then the last good value after any failed read.
     */
    public static double mLongitude;
    public static double mLatitude;

    public static LocationManager locationManager;
    /**
     * The last chosen provider, shared by all getters. getLatitude, getLongitude and the
     * pre-API-23 branches leave it unchanged when neither network nor GPS is enabled, so it may
     * still be null or an earlier choice.
     */
    public static String locationProvider = null;
    public static List<String> providers = null;

    public static Activity mContext;

    /**
     * Must run before any getter or checkLocationPermission, since all of them call through
     * mContext.
     */
    public static void init(Activity context) {
        mContext = context;
    }

    /**
     * Lazily creates an instance. It is needed only to call onRequestPermissionsResult, because
     * every other member is static.
     */
    public static LocationSensor getInstance() {
        if (instance == null) {
            instance = new LocationSensor();
        }
        return instance;
    }

    private static LocationSensor instance = null;

    /**
     * Needs both fine and coarse permission through PermissionChecker, and if either is missing it
     * requests both with code 0 and returns the cached value. Any exception is swallowed by the
     * empty catch and the cached mLatitude is returned, autoboxed to Double. This includes
     * getLastKnownLocation rejecting a null provider and a null last location.
     */
    public static Double getLatitude() {
        try {

            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                {
                    locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE); //获取LocationManager类的对象
                    providers = locationManager.getProviders(true);
                    // Network comes first and GPS second. If neither is in the enabled list,
                    // locationProvider keeps whatever an earlier call set.
                    if (providers.contains(LocationManager.NETWORK_PROVIDER)) locationProvider = LocationManager.NETWORK_PROVIDER;

                    else if (providers.contains(LocationManager.GPS_PROVIDER)) locationProvider = LocationManager.GPS_PROVIDER;

                    // Gives the cached fix without waiting for a new one. A null result throws on
                    // the next line and lands in the empty catch.
                    Location location = locationManager.getLastKnownLocation(locationProvider);
                    mLatitude = location.getLatitude();

                }
            } else {
                //请求权限
                ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }


        } catch (Exception e) {

        }
        // After a failure this is the previous value, or 0.0 if no read ever succeeded.
        return mLatitude;
    }

    /**
     * Same flow as getLatitude, but it stores and returns mLongitude and requests permissions with
     * code 1 instead of 0.
     */
    public static Double getLongitude() {
        try {
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                {
                    locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE); //获取LocationManager类的对象
                    providers = locationManager.getProviders(true);
                    if (providers.contains(LocationManager.NETWORK_PROVIDER)) locationProvider = LocationManager.NETWORK_PROVIDER;

                    else if (providers.contains(LocationManager.GPS_PROVIDER)) locationProvider = LocationManager.GPS_PROVIDER;

                    Location location = locationManager.getLastKnownLocation(locationProvider);
                    mLongitude = location.getLongitude();


                }
            } else {
                //请求权限
                ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }


        } catch (Exception e) {

        }
        return mLongitude;
    }

    /**
     * Checks permissions only on API 23 and above. There it falls back to PASSIVE_PROVIDER when
     * neither network nor GPS is enabled, and it keeps mLatitude when no last known location
     * exists. Below API 23 it reads without a permission check, without the passive fallback and
     * without the null check, and relies on the catch when a read fails.
     */
    public static Double getLatitude2() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE); //获取LocationManager类的对象
                    providers = locationManager.getProviders(true);
                    if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                        locationProvider = LocationManager.NETWORK_PROVIDER;
                    } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
                        locationProvider = LocationManager.GPS_PROVIDER;
                    } else {
                        locationProvider = LocationManager.PASSIVE_PROVIDER; //网络和GPS都不可用时使用被动定位
                    }
                    Location location = locationManager.getLastKnownLocation(locationProvider);
                    // null means the provider has no cached fix, so the previous latitude is
                    // returned unchanged.
                    if (null != location) {
                        mLatitude = location.getLatitude();

                    }
                } else {
                    //申请权限
                    ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                }
            } else {  //SDK<23 不存在动态获取权限问题 直接执行获取位置方法

                locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE); //获取LocationManager类的对象
                providers = locationManager.getProviders(true);
                if (providers.contains(LocationManager.NETWORK_PROVIDER)) locationProvider = LocationManager.NETWORK_PROVIDER;//如果是网络定位
                else if (providers.contains(LocationManager.GPS_PROVIDER)) locationProvider = LocationManager.GPS_PROVIDER;//如果是GPS定位

                Location location = locationManager.getLastKnownLocation(locationProvider);
                mLatitude = location.getLatitude();

            }
        } catch (Exception e) {

        }
        return mLatitude;
    }


    /**
     * Same logic as getLatitude2 for longitude, with request code 1. The Log.i calls show which
     * branch and provider were taken.
     */
    public static Double getLongitude2() {
        try {
            Log.i("", "java getLongitude 000");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.i("", "java getLongitude 1111");
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.i("", "java getLongitude 2222");
                    locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE); //获取LocationManager类的对象
                    providers = locationManager.getProviders(true);
                    Log.i("", "java getLongitude 222222");
                    if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                        Log.i("", "java getLongitude 44");
                        locationProvider = LocationManager.NETWORK_PROVIDER;//如果是网络定位
                    } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
                        Log.i("", "java getLongitude 55");
                        locationProvider = LocationManager.GPS_PROVIDER;//如果是GPS定位
                    } else {
                        Log.i("", "java getLongitude 66");
                        locationProvider = LocationManager.PASSIVE_PROVIDER;  //网络和GPS都不可用时使用被动定位
                    }
                    Location location = locationManager.getLastKnownLocation(locationProvider);
                    if (null != location) {
                        mLongitude = location.getLongitude();


                    }
                } else {
                    //申请权限
                    ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            } else {  //SDK<23 不存在动态获取权限问题 直接执行获取位置方法
                Log.i("", "java getLongitude 333");
                locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE); //获取LocationManager类的对象
                providers = locationManager.getProviders(true);
                if (providers.contains(LocationManager.NETWORK_PROVIDER)) locationProvider = LocationManager.NETWORK_PROVIDER;//如果是网络定位

                else if (providers.contains(LocationManager.GPS_PROVIDER)) locationProvider = LocationManager.GPS_PROVIDER;//如果是GPS定位

                Location location = locationManager.getLastKnownLocation(locationProvider);
                mLongitude = location.getLongitude();

            }
        } catch (Exception e) {

        }
        return mLongitude;
    }

    // 定位权限提示只弹出一次
    private static int permissionTipCount = 0;

    /**
     * Reflectively calls the app-ops service's checkOp(int, int, String) for op, the calling uid
     * and this package, and returns the mode it reports. If reflection fails, API 23 and above
     * fall back to AppOpsManagerCompat.noteOp by opName with the app's own uid; noteOp also
     * records the access. Otherwise, and on any level below API 19, it returns -1.
     */
    public static int checkOp(Context context, int op, String opName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Object manager = context.getSystemService(Context.APP_OPS_SERVICE);
            Class clazz = manager.getClass();
            try {
                Class[] parameterTypes = new Class[3];
                parameterTypes[0] = Integer.TYPE;
                parameterTypes[1] = Integer.TYPE;
                parameterTypes[2] = String.class;
                Method checkOpMethod = clazz.getDeclaredMethod("checkOp", parameterTypes);
                Object[] arguments = new Object[3];
                arguments[0] = op;
                // Outside a binder call, getCallingUid returns this process's own uid.
                arguments[1] = Binder.getCallingUid();
                arguments[2] = context.getPackageName();
                // A return value that is not an Integer would throw ClassCastException here and
                // take the fallback in the catch.
                return (Integer) checkOpMethod.invoke(manager, arguments);
            } catch (Exception e) {
                e.printStackTrace();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Fallback by op name. Note that opName is the same for both op codes passed by
                    // checkLocationPermission.
                    return AppOpsManagerCompat.noteOp(context, opName, context.getApplicationInfo().uid, context.getPackageName());
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Handles request codes 0 and 1 from the getters. A grant of both permissions does nothing
     * more, and the next getter call reads the location. A denial shows a toast, at most once per
     * process, because permissionTipCount is static and only ever incremented.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked and incremented on the UI thread, so across both request
                            // codes only the first denial produces a toast.
                            if (permissionTipCount < 1) {
                                Toast.makeText(mContext, "\u8bf7\u5728\u8bbe\u7f6e\u4e2d\u6253\u5f00\u5b9a\u4f4d\u6743\u9650", Toast.LENGTH_SHORT).show();
                                permissionTipCount++;
                            }
                        }
                    });
                }
            }
            break;
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (permissionTipCount < 1) {
                                Toast.makeText(mContext, "\u8bf7\u5728\u8bbe\u7f6e\u4e2d\u6253\u5f00\u5b9a\u4f4d\u6743\u9650", Toast.LENGTH_SHORT).show();
                                permissionTipCount++;
                            }
                        }
                    });
                }
            }
            break;

        }
    }

//-----------------------------判斷是否開啟定位權限-----------------------------

    public static boolean checkLocationPermission() {
        // Both op codes are checked under the same op name, and either one returning 1 makes the
        // result false. A -1 from checkOp, as below API 19 or after failed reflection below API
        // 23, counts as allowed, so true is returned in those cases.
        int checkResult = checkOp(mContext, 2, "android:fine_location");
        int checkResult2 = checkOp(mContext, 1, "android:fine_location");
        // 1 表示该操作被忽略(无权限)
        return 1 != checkResult && 1 != checkResult2;
    }
}
