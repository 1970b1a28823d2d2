/*
 * Declares a class without members, so its instances hold no data.
 */
package com.gensee.cloudsdk.entity.pushstream;

public class PushStreamSettingInfo {
}
