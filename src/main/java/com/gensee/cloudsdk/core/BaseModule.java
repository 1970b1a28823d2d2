/*
 * Serves as the base for feature modules that share one ILiveDelegate. The constructor registers
 * the module with the delegate, empty login and release hooks are left for subclasses, and
 * protected helpers send command messages or forward failures and role checks to GSCallbackUtil.
 * Every command path ends in sendCmdMsg, which reads the chat room id from the delegate's login
 * data, so that data must be present.
 */
package com.gensee.cloudsdk.core;

import com.gensee.cloudsdk.http.bean.login.LoginResponseData;
import com.gensee.cloudsdk.http.callback.BaseFailCallback;
import com.gensee.cloudsdk.util.GSCallbackUtil;
import com.gensee.cloudsdk.util.GSLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseModule {

    /**
     * Uses the runtime class name, so subclasses log under their own names.
     */
    private String TAG = getClass().getSimpleName();

    protected ILiveDelegate delegate;

    public BaseModule(ILiveDelegate delegate) {
        this.delegate = delegate;
        // The delegate must be non-null here, since registration happens during construction.
        this.delegate.addModule(this);
    }

    public void ccLoginOk(String sid) {
    }

    public void ccpLoginOk(LoginResponseData loginDataRes) {
    }

    public void release() {
    }

    protected void failReq(int code, String msg, BaseFailCallback callback, String interfaceName) {
        GSCallbackUtil.onFail(callback, code, msg, interfaceName);
    }

    protected void sendCmdMsg(int type, String jsonString) {
        // The only header entry is room_id, sent alongside the command type and the JSON body.
        HashMap map = new HashMap<>();
        map.put("room_id", this.delegate.getData().getChatRoomId());
        this.delegate.getRtmClient().sendCommonMessageToChatRoom(type, jsonString, map);
        GSLog.d(TAG, "sendCmdMsg cmd" + type + " json " + jsonString + " head " + map);
    }

    /**
     * Example: roomCtrl("audit", 1) sends {"attr":{"audit":1}} as command 1617; on a JSONException
     * nothing is sent.
     */
    protected void roomCtrl(String attrName, int value) {
        try {
            JSONObject ctrl = new JSONObject();
            ctrl.put(attrName, value);
            JSONObject param = new JSONObject();
            param.put("attr", ctrl);

            sendCmdMsg(1617, param.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean checkRoleNotAudienceCallback(BaseFailCallback callback, String apiName) {
        return GSCallbackUtil.checkRoleNotAudience(delegate.isSelfAudience(), callback, apiName);
    }

    public boolean checkMainControllCallback(BaseFailCallback callback, String apiName) {
        return GSCallbackUtil.checkMainControll(delegate.isSelfMainControll(), callback, apiName);
    }
}
