/*
 * Exercises UpdateHelper's static entry points against Robolectric's shadowed system services:
 * version comparison, the update channel, download requests, the store update check, toasts and
 * network type. Each test first builds AppActivity, whose onCreate calls UpdateHelper.init. A
 * shadow replaces UpdateHelper.showDialog so the arguments of the update dialog are recorded.
 * setNetwork drives the connectivity shadow that both getNetWorkType and the store agent's update
 * call read.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.xiaomi.market.sdk.XiaomiUpdateAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateHelperTest.ShadowUpdateHelper.class)
public class UpdateHelperTest {

    /** Stands in for the game's native side, which shows the update dialog. */
    @Implements(UpdateHelper.class)
    public static class ShadowUpdateHelper {
        /**
         * Holds the title, log and path of the last showDialog call, and stays null until a
         * release has been handed to the dialog.
         */
        static String[] dialog;

        @Implementation
        protected static void showDialog(String title, String log, String path) {
            dialog = new String[]{title, log, path};
        }
    }

    private AppActivity activity;

    @Before
    public void launch() {
        // Building the activity runs onCreate, and with it UpdateHelper.init. Every test here
        // relies on that.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * A negative type clears the active network, so getActiveNetworkInfo returns null. Any other
     * value installs a connected network of that ConnectivityManager type.
     */
    private void setNetwork(int type) {
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }

    @Test
    public void compareVersionAgainstInstalledVersionName() {
        // The installed version name is 1.9.3. The expected results fix compareVersion's answer in
        // several cases: a higher minor part, an equal name, a lower patch, an extra fourth part,
        // and a higher major with fewer parts. A non-numeric part must throw
        // NumberFormatException.
        assertTrue(UpdateHelper.compareVersion("1.10.0"));
        assertFalse(UpdateHelper.compareVersion("1.9.3"));
        assertFalse(UpdateHelper.compareVersion("1.8.9"));
        assertTrue(UpdateHelper.compareVersion("1.9.3.1"));
        assertFalse(UpdateHelper.compareVersion("2.0"));
        assertThrows(NumberFormatException.class, () -> UpdateHelper.compareVersion("1.x.3"));
    }

    @Test
    public void updateChannelComesFromManifestMetaData() {
        assertEquals(1, UpdateHelper.getUpdateChannel());
    }

    @Test
    public void downloadEnqueuesRequestAndKeepsItsId() {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        String url = "http://localhost/game.apk";
        UpdateHelper.download(url);
        // mDownloadId keeps the id that DownloadManager returned for the latest enqueue. It is
        // read here to look up the recorded request.
        long first = UpdateHelper.mDownloadId;

        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(first));
        assertEquals(Uri.parse(url), request.getUri());
        assertEquals("OneBot", request.getTitle());
        assertEquals("OneBot", request.getDescription());
        // The destination is a fixed file name inside the app-specific vendor_files directory.
        assertEquals(Uri.fromFile(new File(activity.getExternalFilesDir("vendor_files"), "OneBot.apk")),
                request.getDestination());

        // A second download of the same URL is enqueued as a new request with a new id, and
        // mDownloadId moves to it.
        UpdateHelper.download(url);
        assertNotEquals(first, UpdateHelper.mDownloadId);
        assertEquals(Uri.parse(url), shadowOf(shadowOf(manager).getRequest(UpdateHelper.mDownloadId)).getUri());
    }

    @Test
    public void storeUpdateCheckToastsStatusOrHandsReleaseToNativeDialog() {
        // With no active network the store agent answers status 3. The check reports this as the
        // toast asserted next.
        setNetwork(-1);
        UpdateHelper.checkXiaoMiUpdateVersion(1, 1);
        assertEquals("No network", ShadowToast.getTextOfLatestToast());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The store is still empty, so the agent answers 1 because the installed app is already
        // the latest.
        UpdateHelper.checkXiaoMiUpdateVersion(0, 1);
        assertEquals("\u5df2\u7ecf\u662f\u6700\u65b0\u7248", ShadowToast.getTextOfLatestToast());
        UpdateHelper.checkXiaoMiUpdateVersion(0, 0);
        // The call with second argument 1 added a toast and the call with 0 added none. So the
        // count is 2: the no-network toast plus one, and no dialog has been shown.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(ShadowUpdateHelper.dialog);

        // The test expects version code 2 to exceed the installed one. The agent then answers 0
        // and passes this release to the listener.
        XiaomiUpdateAgent.putRelease(2, "fixes", "/store/game.apk");
        UpdateHelper.checkXiaoMiUpdateVersion(1, 1);
        // A newer release adds no toast. Instead its log and path reach showDialog under a fixed
        // title.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Update Tips", ShadowUpdateHelper.dialog[0]);
        assertEquals("fixes", ShadowUpdateHelper.dialog[1]);
        assertEquals("/store/game.apk", ShadowUpdateHelper.dialog[2]);
    }

    @Test
    public void showToastShowsText() {
        UpdateHelper.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void netWorkTypeFollowsActiveNetwork() {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Mobile maps to 0, Wi-Fi maps to 1, and no active network maps to -1.
        assertEquals(0, UpdateHelper.getNetWorkType());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(1, UpdateHelper.getNetWorkType());
        setNetwork(-1);
        assertEquals(-1, UpdateHelper.getNetWorkType());
    }
}
