/*
 * Fixes BasicCallback's result type to a list of PushStreamInfo, with no extra methods.
 */
package com.gensee.cloudsdk.http.callback;

import com.gensee.cloudsdk.entity.pushstream.PushStreamInfo;

import java.util.List;

public interface PushStreamListCallback extends BasicCallback<List<PushStreamInfo>> {
}
