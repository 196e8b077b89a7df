/*
 * Stand-in for the app store's update SDK (not served by the registries here): the release that
 * XiaomiUpdateAgent.update hands to its listener.
 */
package com.xiaomi.market.sdk;

public class UpdateResponse {

    public String updateLog;
    public String path;
}
