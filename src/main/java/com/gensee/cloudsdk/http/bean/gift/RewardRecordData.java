/*
 * A class with no fields or methods and no state.
 */
package com.gensee.cloudsdk.http.bean.gift;

public class RewardRecordData {
}
