package com.gensee.cloudsdk.livelog;

/**
 * Supplies the user and room identifiers attached to live log entries.
 */
public interface ILiveLogSDKInfo {

    LiveLogSDKInfo liveLogSDKInfo();
}
