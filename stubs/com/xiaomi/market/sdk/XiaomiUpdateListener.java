/*
 * Stand-in for the app store's update SDK (not served by the registries here): the callback that
 * XiaomiUpdateAgent.update answers through.
 */
package com.xiaomi.market.sdk;

public interface XiaomiUpdateListener {

    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
