/*
 * An empty class, so it holds no data.
 */
package com.gensee.cloudsdk.http.param;

public class RewardParam {
}
