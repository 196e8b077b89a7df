/*
 * Static helpers for app updates and device state, all working through the Activity that init
 * stores, so init must run first. compareVersion compares the installed versionName with a remote
 * one part by part, and download hands an APK URL to the system DownloadManager.
 * checkXiaoMiUpdateVersion registers a XiaomiUpdateAgent listener on the UI thread and turns its
 * status code into either the native showDialog or an optional toast. getUpdateChannel reads
 * manifest meta-data, and getNetWorkType reports the kind of the active network.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.xiaomi.market.sdk.UpdateResponse;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.market.sdk.XiaomiUpdateListener;

public class UpdateHelper {

	public static String url="http://api.vendor.example";
	/**
	 * Holds the id returned by enqueue for the latest download call. Each call overwrites it, so
	 * only the newest download can be found by it.
	 */
	public static long mDownloadId;
	/**
	 * Set only by init. getPackageInfo returns null while it is unset, and the other methods call
	 * through it directly.
	 */
	private static Activity mContext;
	private static String TAG="UpdateHelper";
	public static void init(Activity context)
	{
		mContext=context;
	}

	public static boolean compareVersion(String versionName) {
		boolean isNeedUpdate = false;
	    String local_version=getPackageInfo().versionName;
		// split takes a regex, so the dot must be escaped; an unescaped dot would match every
		// character.
		String[] rv = versionName.split("\\.");
		String[] lv = local_version.split("\\.");

		Log.i(TAG, "rv[]-" + rv.length + "-lv[]-" + lv.length);
		if (rv.length == lv.length) {
			for (int i = 0; i < lv.length; i++) {
				if (Integer.parseInt(rv[i]) > Integer.parseInt(lv[i])) {
					Log.i(TAG, "is NeedUpdate--rv:"+Integer.parseInt(rv[i])+ "-lv:-"+Integer.parseInt(lv[i]));
					isNeedUpdate = true;
					break;
				} else if (Integer.parseInt(rv[i]) < Integer.parseInt(lv[i])) {
					break;
				}
			}
		}else if (rv.length > lv.length) {
			isNeedUpdate = true;
		}else
        {
            Log.i(TAG, "-\u5df2\u7ecf\u662f\u6700\u65b0\u7248-");
        }
		Log.i(TAG, "is NeedUpdate--" + isNeedUpdate);
		return isNeedUpdate;
	}

	/**
	 * Queues the download into the app's external files directory, in subfolder vendor_files,
	 * under a fixed file name. Mobile data and Wi-Fi are both allowed, and a notification is shown
	 * while the download runs.
	 */
	public static void download(String apkUrl){
		DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
		request.setDestinationInExternalFilesDir(mContext, "vendor_files", "OneBot.apk");
		request.setTitle("OneBot");
		request.setDescription("OneBot");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		// For a URL ending in .apk the extension is apk. MimeTypeMap returns null for an unknown
		// extension, and that null is passed on as it is.
		String extension = MimeTypeMap.getFileExtensionFromUrl(apkUrl);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		request.setMimeType(mimeType);
		mDownloadId=downloadManager.enqueue(request);
	}
	
	/**
	 * Returns null when init has not run or the lookup throws NameNotFoundException.
	 * compareVersion and getLocalVersionNumber read versionName straight from the result.
	 */
	private static PackageInfo getPackageInfo()
    {
        PackageInfo pinfo=null;
        if (mContext!=null) {
            try {
                pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return pinfo;
    }
	
	public static String getLocalVersionNumber()
    {
        PackageInfo pinfo=getPackageInfo();
        return pinfo.versionName;
    }
	
	/**
	 * Reads the integer meta-data entry update_channel from the manifest. It returns 0 when the
	 * lookup throws or the key is absent, because that is the default of Bundle.getInt.
	 */
	public static int getUpdateChannel()
    {
        int mUpdateChannel = 0;
        ApplicationInfo ai = null;
        try {
            ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (ai!=null) {
            mUpdateChannel = ai.metaData.getInt("update_channel");
        }
        Log.i(TAG,"the mUpdateChannel--is-"+mUpdateChannel);
        return mUpdateChannel;
    }
	
	//	 检查小米应用商店更新,有更新时弹出更新提示;isTip为1时无更新也用Toast提示
	public static void checkXiaoMiUpdateVersion(final int isEnglish,final int isTip)
	{
		Log.i(TAG, "-checkXiaoMiUpdateVersion-");
        // Wrapped in runOnUiThread, so callers such as the game thread may start the check from
        // any thread.
        mContext.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 // With auto popup off the SDK shows no dialog of its own, and the listener below
                 // decides what the user sees.
                 XiaomiUpdateAgent.setUpdateAutoPopup(false);
                 XiaomiUpdateAgent.setUpdateListener(new XiaomiUpdateListener() {
                         @Override
                         public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
                            System.out.println("-vendor-" + updateStatus + "-" + updateInfo.path);
							 String content="\u5df2\u7ecf\u662f\u6700\u65b0\u7248";
							 boolean isUpdate=false;
							 // Status 0 means an update exists: isUpdate is set, and showDialog
							 // gets a title, the update log and updateInfo.path. Statuses 1 to 5
							 // and any other value only pick a message, switching to English when
							 // isEnglish is 1.
							 switch (updateStatus) {
								 case 0:
									 isUpdate=true;
									 String update_title="\u66f4\u65b0\u63d0\u793a";
									 if (isEnglish==1) {
										 update_title="Update Tips";
									 }
									 showDialog(update_title,updateInfo.updateLog,updateInfo.path);
									 break;
								 case 1:
									 if (isEnglish==1) {
										 content="Is the Latest Version";
									 }
									 break;
								 case 2:
									 content="\u53ea\u5728WiFi\u4e0b\u66f4\u65b0\uff0c\u4f46\u662fWiFi\u4e0d\u53ef\u7528";
									 if (isEnglish==1) {
										 content="Just update in WiFi";
									 }
									 break;
								 case 3:
									 content="\u6ca1\u6709\u7f51\u7edc";
									 if (isEnglish==1) {
										 content="No network";
									 }
									 break;
								 case 4:
									 content="\u68c0\u67e5\u66f4\u65b0\u4e0e\u670d\u52a1\u5668\u901a\u8baf\u5931\u8d25\uff0c\u53ef\u7a0d\u540e\u518d\u8bd5";
									 if (isEnglish==1) {
										 content="Check the update and server communication failed, but try again later";
									 }
									 break;
								 case 5:
									 content="\u68c0\u67e5\u66f4\u65b0\u83b7\u53d6\u672c\u5730\u5b89\u88c5\u5e94\u7528\u4fe1\u606f\u5931\u8d25";
									 if (isEnglish==1) {
										 content="Check for updates to obtain local installation application information failed";
									 }
									 break;
								 default:
									 content="\u5df2\u7ecf\u662f\u6700\u65b0\u7248";
									 if (isEnglish==1) {
										 content="Is the Latest Version";
									 }
									 break;
							 }
							 // The toast appears only for outcomes other than an update, and only
							 // when isTip is 1. A background check with isTip 0 stays silent
							 // unless an update is found.
							 if (!isUpdate&&isTip==1) {
								 showToast(content);
							 }
                         }
                 });
                 XiaomiUpdateAgent.update(mContext);
             }
         });
	}
	/**
	 * Posts the toast to the UI thread, so it may be called from any thread.
	 */
	public static void showToast(final String content) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 获取手机网络连接类型
	 * @return -1为没联网,0为移动网络,1为wifi
	 */
	public static int getNetWorkType() {
		// Stays -1 when there is no active network or its type is neither mobile nor Wi-Fi.
		// TYPE_WIFI equals 1, which matches the documented wifi value.
		int netWorkType = -1;
		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					netWorkType = 0;
					break;
				case ConnectivityManager.TYPE_WIFI:
					netWorkType = ConnectivityManager.TYPE_WIFI;
					break;
			}
		}
		return netWorkType;
	}


	/**
	 * Native code receives the title, the update log and the package path from an update response.
	 */
	public native static void showDialog(String title,String log,String path);
	
	
}
