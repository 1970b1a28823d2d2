/*
 * Fixes BasicCallback's result type to a single Notice and adds nothing else.
 */
package com.gensee.cloudsdk.http.callback;

import com.gensee.cloudsdk.http.bean.notice.Notice;

public interface NoticeCallback extends BasicCallback<Notice> {
}
