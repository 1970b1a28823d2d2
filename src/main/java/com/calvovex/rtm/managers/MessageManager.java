/*
 * Fans message events out from one source to any number of registered listeners through a lazily
 * created singleton. A source gets the internal listener from getMessageInterface and calls it.
 * Its incoming, outgoing, sending, sent, failed, history, device-notify and broadcast-JSON
 * callbacks each loop over the registered list in registration order. Its notify, signal-strength
 * and invite callbacks do nothing, so those three events reach listeners only through the public
 * methods of the same names. Listeners join with addMessageListener and leave with
 * removeInterface.
 */
package com.calvovex.rtm.managers;

import com.calvovex.adapter.group.StGpAction;
import com.calvovex.adapter.jnipack.jniclass.DevNotify;
import com.calvovex.adapter.msgdefine.MsgStruct;
import com.calvovex.adapter.msgdefine.submsg.ISubMsg;
import com.calvovex.adapter.msgdefine.submsg.MsgEvent;
import com.calvovex.adapter.msgdefine.submsg.MsgText;
import com.calvovex.rtm.bean.Strength;
import com.calvovex.rtm.listeners.MessageListener;

import java.util.ArrayList;
import java.util.List;

public class MessageManager {

    /**
     * Registered listeners in registration order, without duplicates; a listener must not add or
     * remove listeners from inside a callback, because the for-each loops over this list would
     * then throw ConcurrentModificationException.
     */
    private final ArrayList<MessageListener> listeners;
    private final String mTag = "IMessageInterface";
    private static MessageManager instance;

    /**
     * Adapter handed to the event source by getMessageInterface; it is created once in the
     * constructor and not reassigned anywhere else.
     */
    private MessageListener mMessageListener;

    public static MessageManager getInstance() {
        // The lock is taken only while no instance exists; the second null check inside it stops
        // two threads that both saw null from each building a separate manager.
        if (instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager();
                }
            }
        }
        return instance;
    }

    private MessageManager() {
        listeners = new ArrayList<MessageListener>();
        mMessageListener = new MessageListener() {
            @Override
            public void onNotify(String message) {

            }

            @Override
            public void onMessageOutComing(MsgStruct message) {
                dispatchMsgOutComing(message);
            }

            @Override
            public void onMessageInComing(MsgStruct message) {
                dispatchMsgInComing(message);
            }

            @Override
            public void signalStrengthOnChange(Strength strength) {
            }

            @Override
            public void receiveInvitedNotify(StGpAction stGpAction) {
            }

            @Override
            public void onMessageSendSuccess(String message) {
                dispatchMsgSendSuccess(message);
            }

            @Override
            public void onMessageSendFailed(String message) {
                dispatchMsgSendFailed(message);
            }

            @Override
            public void onMessageSending(String message) {
                dispatchMsgSending(message);
            }

            @Override
            public void onHistoryMsgRequestFinish() {
                if (listeners != null) {
                    for (MessageListener messageListener : listeners) {
                        messageListener.onHistoryMsgRequestFinish();
                    }
                }
            }

            @Override
            public void onDevNotify(DevNotify msg) {
                if (listeners != null) {
                    for (MessageListener messageListener : listeners) {
                        messageListener.onDevNotify(msg);
                    }
                }
            }

            @Override
            public void onFGToAllMessage(String jsonData) {
                if (listeners != null) {
                    for (MessageListener messageListener : listeners) {
                        messageListener.onFGToAllMessage(jsonData);
                    }
                }
            }
        };
    }

    public void addMessageListener(MessageListener listener) {
        // contains compares with equals, so a listener registered twice is kept once and gets each
        // event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the first equal entry; a listener that was never registered is ignored.
     */
    public void removeInterface(MessageListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void dispatchMsgOutComing(MsgStruct message) {
        if (listeners != null) {
            for (MessageListener messageListener : listeners) {
                messageListener.onMessageOutComing(message);
            }
        }
    }

    public void dispatchMsgInComing(MsgStruct message) {
        if (listeners != null) {
            for (MessageListener messageListener : listeners) {
                messageListener.onMessageInComing(message);
            }
        }
        // Precondition: lMsgSend must hold at least one sub-message, or get(0) throws
        // IndexOutOfBoundsException after the listeners have already been notified.
        ISubMsg sendMsg = message.mbMessage.lMsgSend.get(0);
        // type 0 is a text message
        if (sendMsg.getMsgType() == 0) {
            // The cast depends on type code 0 always being a MsgText; any other class reporting
            // code 0 would throw ClassCastException.
            MsgText msgText = (MsgText) sendMsg;
            msgText.getMsgText();
        }
    }

    public void dispatchMsgSendSuccess(String message) {
        if (listeners != null) {
            for (MessageListener messageListener : listeners) {
                messageListener.onMessageSendSuccess(message);
            }
        }
    }

    public void dispatchMsgSendFailed(String message) {
        if (listeners != null) {
            for (MessageListener messageListener : listeners) {
                messageListener.onMessageSendFailed(message);
            }
        }
    }

    public void onNotify(String message) {
        if (listeners != null) {
            for (MessageListener messageListener : listeners) {
                messageListener.onNotify(message);
            }
        }
    }

    public void signalStrengthOnChange(Strength object) {
        if (listeners != null) {
            for (MessageListener messageListener : listeners) {
                messageListener.signalStrengthOnChange(object);
            }
        }
    }

    public void receiveInvitedNotify(StGpAction message) {
        if (listeners != null) {
            for (MessageListener messageListener : listeners) {
                messageListener.receiveInvitedNotify(message);
            }
        }
    }


    public void dispatchMsgSending(String message) {
        if (listeners != null) {
            for (MessageListener messageListener : listeners) {
                messageListener.onMessageSending(message);
            }
        }
    }

    public MessageListener getMessageInterface() {
        return mMessageListener;
    }

    /**
     * Builds a one-line summary of the body sub-messages in order, appending only for type codes
     * 0, 5 and 6 and skipping any other; e.g. a text "hi" followed by an event with action 3 gives
     * "textType:hi| meetEventType action:3|". An empty body gives an empty string.
     */
    private String getMessageInfo(MsgStruct message) {

        StringBuilder msgTypeBuilder = new StringBuilder();
        List<ISubMsg> subMsgs = message.mbMessage.GetListMsgBody();

        // types: 0 text, 5 meet, 6 meet event
        for (ISubMsg baseMsg : subMsgs) {
            // Each if tests one code, so a sub-message adds at most one entry; each cast depends
            // on the code matching the sub-message class.
            if (baseMsg.getMsgType() == 0) {
                MsgText msgText = (MsgText) baseMsg;
                msgTypeBuilder.append("textType:" + msgText.getMsgText()).append("| ");
            }

            if (baseMsg.getMsgType() == 5) {
                msgTypeBuilder.append("meetType: |");
            }

            if (baseMsg.getMsgType() == 6) {
                MsgEvent msgEvent = (MsgEvent) baseMsg;
                msgTypeBuilder.append("meetEventType action:" + msgEvent.action).append("|");
            }

        }
        return msgTypeBuilder.toString();
    }

}
