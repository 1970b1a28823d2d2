/*
 * Routes message operations from the public message interface to the message manager, which is
 * fetched from imInterface on every call, and routes the results back. Each request method gives
 * the manager an anonymous callback that hands the result or error, together with the caller's
 * callback, to CallbackInvoker.dispatch. Some methods pass the request through whole; others
 * unpack its fields and turn enum-like fields into numbers with getValue(). Listener registration
 * goes through wrapperMap, which pairs each caller listener with a ListenerWrapper so the same
 * wrapper can later be removed from the manager.
 */
package com.aliyun.im;

import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImCreateStreamMessageReq;
import com.aliyun.im.interaction.ImDeleteMessageReq;
import com.aliyun.im.interaction.ImForwardMessageReq;
import com.aliyun.im.interaction.ImForwardMessageRsp;
import com.aliyun.im.interaction.ImInterface;
import com.aliyun.im.interaction.ImListHistoryMessageReq;
import com.aliyun.im.interaction.ImListHistoryMessageRsp;
import com.aliyun.im.interaction.ImListMessageReq;
import com.aliyun.im.interaction.ImListMessageRsp;
import com.aliyun.im.interaction.ImListRecentMessageReq;
import com.aliyun.im.interaction.ImListRecentMessageRsp;
import com.aliyun.im.interaction.ImMessage;
import com.aliyun.im.interaction.ImMessageListener;
import com.aliyun.im.interaction.ImRejectStreamMessageReq;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkValueCallback;
import com.aliyun.im.interaction.ImSendMessageToGroupReq;
import com.aliyun.im.interaction.ImSendMessageToGroupRsp;
import com.aliyun.im.interaction.ImSendMessageToUserReq;
import com.aliyun.im.interaction.ImSendMessageToUserRsp;
import com.aliyun.im.interaction.ImStreamSenderWrapper;
import com.aliyun.im.interaction.stream.ImStreamMessage;
import com.aliyun.im.interaction.stream.ImStreamSender;
import com.aliyun.im.util.CallbackInvoker;
import com.aliyun.im.util.MainThreadPoster;

/**
 * Adapts the message manager of ImInterface to AliVCIMMessageInterface. Request results go back
 * through CallbackInvoker, and listener events are posted with MainThreadPoster.
 */
class MessageInterfaceImpl implements AliVCIMMessageInterface  {

    /**
     * Source of the message manager. getMessageManager() is called anew in every method, so no
     * manager reference is kept here.
     */
    private ImInterface imInterface;
    /**
     * Keyed by the caller's listener. The value is the ListenerWrapper that is actually registered
     * with the manager, and removal needs that same object back, not the caller's listener.
     */
    private ListenerWrapperMap<ImMessageListener, ListenerWrapper> wrapperMap;

    // Forwards message events to the wrapped listener through MainThreadPoster.
    class ListenerWrapper implements  ImMessageListener {

        /**
         * Set only in the constructor and may be null; each event method checks it before posting
         * anything.
         */
        private ImMessageListener listener;
        public ListenerWrapper(ImMessageListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDeleteGroupMessage(String messageId, String groupId) {
            if(listener != null) {
                // The listener call is queued through MainThreadPoster instead of being made
                // directly, so it may not run on the thread that delivered the event.
                MainThreadPoster.post(() -> {
                    if(listener != null) {
                        listener.onDeleteGroupMessage(messageId, groupId);
                    }
                });
            }
        }

        @Override
        public void onReceiveStreamMessage(ImStreamMessage message) {
            if(listener != null) {
                MainThreadPoster.post(() -> {
                    if(listener != null) {
                        listener.onReceiveStreamMessage(message);
                    }
                });
            }
        }

        @Override
        public void onRecvC2cMessage(ImMessage message) {
            if(listener != null) {
                MainThreadPoster.post(() -> {
                    if(listener != null) {
                        listener.onRecvC2cMessage(message);
                    }
                });
            }
        }

        @Override
        public void onRecvGroupMessage(ImMessage message, String groupId) {
            if(listener != null) {
                MainThreadPoster.post(() -> {
                    if(listener != null) {
                        listener.onRecvGroupMessage(message, groupId);
                    }
                });
            }
        }

        @Override
        public void onStreamMessageEnd(String streamId, int errorCode, int status, String message) {
            // All four end-of-stream values are forwarded unchanged, including the error code and
            // status.
            if(listener != null) {
                MainThreadPoster.post(() -> {
                    if(listener != null) {
                        listener.onStreamMessageEnd(streamId, errorCode, status, message);
                    }
                });
            }
        }
    }
    /**
     * The factory given to wrapperMap is what getOrCreate uses to build a new entry: it wraps the
     * given listener in a ListenerWrapper belonging to this instance.
     */
    MessageInterfaceImpl(ImInterface imInterface) {
        this.imInterface = imInterface;
        wrapperMap = new ListenerWrapperMap<>((ImMessageListener listener) -> {
            return new ListenerWrapper(listener);
        });
    }

    @Override
    public void addMessageListener(ImMessageListener listener) {
        // A null listener is ignored rather than wrapped, so no null key enters wrapperMap and
        // nothing is registered with the manager.
        if(listener == null) {
            return;
        }
        ListenerWrapper wrapper = wrapperMap.getOrCreate(listener);
        // The manager receives the wrapper, never the caller's listener. removeMessageListener
        // relies on finding this same wrapper again in wrapperMap.
        imInterface.getMessageManager().addMessageListener(wrapper);
    }

    @Override
    public void createStreamMessage(ImCreateStreamMessageReq req, ImSdkValueCallback<ImStreamSender> callback) {
        // The stream listener is read once, before the manager is called. If it is null,
        // stream-end events are dropped rather than posted.
        ImStreamSender.OnStreamListener listener = req.getListener();
        // Arguments reach the manager in this order: receiver id, the stream-end callback,
        // receiver type and data type as numbers from getValue(), then the result callback. A null
        // receiver type or data type throws NullPointerException before the manager is called.
        imInterface.getMessageManager().createStreamMessage(req.getReceiverId(), (String streamIdString, int errorCode, int status, String message) -> {
            if(listener != null) {
                MainThreadPoster.post(() -> {
                    listener.onStreamEnd(streamIdString, errorCode, status, message);
                });
            }
        }, req.getReceiverType().getValue(), req.getDataType().getValue(), new ImSdkValueCallback<ImStreamSender>() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess(ImStreamSender imStreamSender) {
                // The caller gets an ImStreamSenderWrapper built around the manager's sender, not
                // the manager's sender itself.
                CallbackInvoker.dispatch(callback, new ImStreamSenderWrapper(imStreamSender));
            }
        });
    }

    @Override
    public void deleteMessage(ImDeleteMessageReq req, ImSdkCallback callback) {
        // The manager's result is re-dispatched through CallbackInvoker instead of reaching the
        // caller's callback directly.
        imInterface.getMessageManager().deleteMessage(req, new ImSdkCallback() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess() {
                CallbackInvoker.dispatch(callback);
            }
        });
    }

    @Override
    public void forwardCustomMessage(ImForwardMessageReq req, ImSdkValueCallback<ImForwardMessageRsp> callback) {
        // Unlike the list and send methods, only the receiver id and data are taken from the
        // request; no other field of req is passed on.
        imInterface.getMessageManager().forwardCustomMessage(req.getReceiverId(), req.getData(), new ImSdkValueCallback<ImForwardMessageRsp>() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess(ImForwardMessageRsp imForwardMessageRsp) {
                CallbackInvoker.dispatch(callback, imForwardMessageRsp);
            }
        });
    }

    @Override
    public void listHistoryMessage(ImListHistoryMessageReq req, ImSdkValueCallback<ImListHistoryMessageRsp> callback) {
        // The whole request goes to the manager unchanged. Both outcomes are re-dispatched through
        // CallbackInvoker with the caller's callback, as in every other request method here.
        imInterface.getMessageManager().listHistoryMessage(req, new ImSdkValueCallback<ImListHistoryMessageRsp>() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess(ImListHistoryMessageRsp imListHistoryMessageRsp) {
                CallbackInvoker.dispatch(callback, imListHistoryMessageRsp);
            }
        });
    }

    @Override
    public void listMessage(ImListMessageReq req, ImSdkValueCallback<ImListMessageRsp> callback) {
        imInterface.getMessageManager().listMessage(req, new ImSdkValueCallback<ImListMessageRsp>() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess(ImListMessageRsp imListMessageRsp) {
                CallbackInvoker.dispatch(callback, imListMessageRsp);
            }
        });
    }

    @Override
    public void listRecentMessage(ImListRecentMessageReq req, ImSdkValueCallback<ImListRecentMessageRsp> callback) {
        imInterface.getMessageManager().listRecentMessage(req, new ImSdkValueCallback<ImListRecentMessageRsp>() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess(ImListRecentMessageRsp imListRecentMessageRsp) {
                CallbackInvoker.dispatch(callback, imListRecentMessageRsp);
            }
        });
    }

    @Override
    public void rejectStreamMessage(ImRejectStreamMessageReq req, ImSdkCallback callback) {
        // The request is unpacked into message id, numeric receiver type, reject code and reject
        // message. A null receiver type throws NullPointerException before the manager is called.
        imInterface.getMessageManager().rejectStreamMessage(req.getMessageId(), req.getReceiverType().getValue(), req.getRejectCode(), req.getRejectMsg(), new ImSdkCallback() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess() {
                CallbackInvoker.dispatch(callback);
            }
        });
    }

    @Override
    public void removeMessageListener(ImMessageListener listener) {
        if(listener == null) {
            return;
        }
        // remove does not create a wrapper. A listener that was never added has no wrapper, and
        // removing it does nothing.
        ListenerWrapper wrapper = wrapperMap.remove(listener);
        // A non-null result is the wrapper that was handed to the manager when this listener was
        // added, so exactly that registration is removed.
        if(wrapper == null) {
            return;
        }
        imInterface.getMessageManager().removeMessageListener(wrapper);
    }

    @Override
    public void sendC2cMessage(ImSendMessageToUserReq req, ImSdkValueCallback<ImSendMessageToUserRsp> callback) {
        // Same pass-through pattern as listHistoryMessage: the whole request goes to the manager
        // and both outcomes are re-dispatched.
        imInterface.getMessageManager().sendC2cMessage(req, new ImSdkValueCallback<ImSendMessageToUserRsp>() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess(ImSendMessageToUserRsp imSendMessageToUserRsp) {
                CallbackInvoker.dispatch(callback, imSendMessageToUserRsp);
            }
        });
    }

    @Override
    public void sendGroupMessage(ImSendMessageToGroupReq req, ImSdkValueCallback<ImSendMessageToGroupRsp> callback) {
        imInterface.getMessageManager().sendGroupMessage(req, new ImSdkValueCallback<ImSendMessageToGroupRsp>() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess(ImSendMessageToGroupRsp imSendMessageToGroupRsp) {
                CallbackInvoker.dispatch(callback, imSendMessageToGroupRsp);
            }
        });
    }
}
