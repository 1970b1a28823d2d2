/*
 * A class without members, so its instances carry no state.
 */
package com.gensee.cloudsdk.http.bean.rollcall;

public class RollCallResultData {
}
