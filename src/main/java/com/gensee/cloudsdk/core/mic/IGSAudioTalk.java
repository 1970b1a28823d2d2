package com.gensee.cloudsdk.core.mic;

import com.gensee.cloudsdk.http.bean.login.LoginResponseData;
import com.calvovex.rtc.RtcClient;
import com.calvovex.rtm.RtmClient;

/**
 * What the audio talk (连麦) needs from the live room.
 */
public interface IGSAudioTalk {

    RtcClient ysRtcClient();

    RtmClient ysRtmClient();

    LoginResponseData loginResponseData();
}
