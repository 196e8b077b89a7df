/*
 * Holds two int request codes and one intent extra key as public constants.
 */
package org.cocos2dx.google.zxing.util;

public class Constant {


    public final static int REQ_QR_CODE = 11002;   // 扫描二维码
    public final static int REQ_PERM_CAMERA = 11003;   // 相机权限
    public static final String INTENT_EXTRA_KEY_QR_SCAN = "qr_scan_result";
}
