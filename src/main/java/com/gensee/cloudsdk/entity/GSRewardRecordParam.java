/*
 * A class with no fields or methods, so its instances hold no state.
 */
package com.gensee.cloudsdk.entity;

public class GSRewardRecordParam {
}
