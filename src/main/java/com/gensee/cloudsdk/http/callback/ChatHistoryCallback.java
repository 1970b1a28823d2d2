/*
 * Fixes BasicCallback's result type to a list of GSChatMsg and adds no methods.
 */
package com.gensee.cloudsdk.http.callback;

import com.gensee.cloudsdk.entity.chat.GSChatMsg;

import java.util.List;

public interface ChatHistoryCallback extends BasicCallback<List<GSChatMsg>> {
}
