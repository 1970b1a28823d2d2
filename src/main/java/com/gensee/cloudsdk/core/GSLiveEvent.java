/*
 * Declares callbacks for room events such as layout, stream addresses, join and leave results,
 * live status, role changes, audience and user changes, and permission updates. Alongside them sit
 * nested constant groups and enums that give meaning to the int and enum arguments. Only
 * onThirdPartyIdFillError has a default body, so an implementer must supply every other callback.
 * Fields in the nested interfaces are implicitly public static final, so those written without
 * modifiers are constants too.
 */
package com.gensee.cloudsdk.core;

import com.gensee.cloudsdk.entity.GSAudience;
import com.gensee.cloudsdk.entity.GSBrocadMsg;
import com.gensee.cloudsdk.entity.GSUserInfo;
import com.gensee.cloudsdk.entity.RtcAudioExtrapolationNotify;
import com.gensee.cloudsdk.http.bean.login.BroadcastSettingInfo;
import com.gensee.cloudsdk.http.bean.login.LiveRoomTags;
import com.gensee.cloudsdk.http.bean.login.WatchConfig;
import com.gensee.cloudsdk.http.bean.login.pullstream.PullStreamUrl;
import com.gensee.cloudsdk.http.param.MuteAudienceParam;
import com.gensee.cloudsdk.operation.ExtraInfoOperator;
import com.calvovex.rtm.bean.GroupUserBaseInfo;
import com.calvovex.rtm.bean.RoomOwnerChangeReason;
import com.calvovex.rtm.bean.RoomUserPermission;

import java.util.List;

public interface GSLiveEvent {
    /**
     * 布局回调
     *
     * @param layoutMode 参考GSLayoutType
     */
    void onLayoutChanged(int layoutMode);

    /**
     * 推拉流地址回调
     **/
    void onLivePullStreamUrl(PullStreamUrl pullStreamUrl);


    /**
     * 最终登录结果回调
     *
     * @param failCode 错误具体code
     * @param msg      错误信息
     */
    void onJoinLive(int failCode, String msg);

    /**
     * 离开直播间回调
     *
     * @param reason 见YBLeaveReason
     */
    void onLiveLeave(YBLeaveReason reason);

    /**
     * 直播重连回调
     */
    void onLiveReconnecting();

    /**
     * 观众配置变更
     *
     * @param watchConfig watchConfig 配置
     */
    void onWatchConfig(WatchConfig watchConfig);

    /**
     * 广播模式回调事件
     *
     * @param type 广播模式
     */
    void onBroadMode(int type);

    /**
     * 广播消息回调
     *
     * @param msg 广播消息
     */
    void onBroadMsg(GSBrocadMsg msg);

    /**
     * 录制状态回调
     *
     * @param isRecord 参考CtrlStatus
     */
    void onRecord(int isRecord);

    /**
     * 注意：房间内所有用户都会收到这个通知
     * 主控权限切换，回调的内容是当前的主控用户id,不是自己的主控用户id.切换时候通过这个回调更新
     * 如果进入房间时候有主持人，则进入房间回调的主控用户是这个回调的主控用户id
     * 主控权限切换，回调主控用户
     *
     * @param mainControlUserId 当前浏览权限用户ID
     */
    void onMainControlUserId(String mainControlUserId);

    /**
     * 用户总数回调
     *
     * @param userCount 用户总数（包含主播和嘉宾）
     */
    void onUserCount(int userCount);

    /**
     * 其他用户加入
     *
     * @param userInfo
     */
    void onUserJoin(GSUserInfo userInfo);

    /**
     * 自己是否配置扬声器
     */
    void onUserConfig(boolean isFull);

    /**
     * 直播状态回调
     *
     * @param liveStatus 详细直播状态信息
     */
    void onLiveStatus(int liveStatus);

    /**
     * @param videoSourceSwitch 视频源模式 见YBVideoSourceRatio
     */
    void onLiveVideoSourceSwitch(int videoSourceSwitch);

    /**
     * 主持人导播台推流停止回调
     */
    void onLiveVideoSourceStop();

    /**
     * 用户信息设置回调
     *
     * @param broadcastSettingInfo 直播配置
     */
    void onLiveSetting(BroadcastSettingInfo broadcastSettingInfo);

    /**
     * 视频暂停播放事件 视频转码
     *
     * @param voiceEnable 0:播放,1:暂停
     */
    void onLiveondemandVoiceEnableChange(int voiceEnable);

    /**
     * @param type 直播标签
     */
    void onLiveTags(List<LiveRoomTags> type);

    /**
     * @param introduce 直播简介
     */
    void onLiveIntroduce(String introduce);

    /**
     * 角色变化回调
     */
    void onSelfRoleChange();

    // ---  连麦  ----
    // ---  无延迟直播  ----

    /**
     * 点名到摄像头，返回是否可见，无需要初始化view完成
     */
    void onShowingUserIdChange(String userId, boolean isShow);

    // ---- 房间 ----

    /**
     * 房间所有观众回调 新增
     *
     * @param userInfo
     */
    void onAudienceJoin(GSAudience userInfo);

    /**
     * 房间观众变化后刷新人数回调
     *
     * @param count
     */
    void onAudienceListChanged(int count);

    /**
     * 房间观众变化后刷新观众信息回调 有新增也有更新
     *
     * @param userInfo
     */
    void onAudienceUpdate(GSAudience userInfo);

    /**
     * 房间观众信息移除，通过占位ID移除对应的用户
     *
     * @param userInfo
     */
    void onAudienceRemoved(GSAudience userInfo);

    void onAudienceLeave(GSAudience userInfo);

    void onAudienceNameChanged(GSAudience userInfo);

    /**
     * 用户权限更新
     *
     * @param who        哪个用户需要更新权限,该回调只能收到用户身份为主持人、联席主持人、嘉宾
     * @param permission speak 和导播台共用
     */
    void onUserPermissionChanged(GroupUserBaseInfo who,
                                 RoomUserPermission permission, int type);

    /**
     * 房主角色变更.
     *
     * @param who    谁变成了房主
     * @param reason 变更原因
     */
    void onRoomOwnerChange(GroupUserBaseInfo who,
                           RoomOwnerChangeReason reason);

    void onGuestSeeAuth(int result);

    /**
     * 当前房间禁言列表
     */
    void onUserSilenceList(List<MuteAudienceParam.Info> silenceUserList);

    /**
     * Takes no arguments, unlike the other user callbacks; ILiveDelegate declares a method of the
     * same name.
     */
    void onRefreshManagerUserList();

    void onUserUpdate(GSUserInfo gsUserInfo);

    void onUserLeave(GSUserInfo gsUserInfo);

    void onRtcAudioExtrapolationNotify(RtcAudioExtrapolationNotify extrapolationNotify);

    /**
     * The empty default body lets implementations leave this callback out.
     */
    default void onThirdPartyIdFillError(ExtraInfoOperator extraInfoOperator) {

    }


    /**
     * Windows is 0, and the other devices are the single bits 1, 2, 4, 8, 16 and 32, so no two of
     * them share a bit.
     */
    static interface YBDeviceType {
        public static final int DEVICE_WINDOWS = 0;
        public static final int DEVICE_MAC = 0x1;
        public static final int DEVICE_LINUX = 0x2;
        public static final int DEVICE_IPAD = 0x4;
        public static final int DEVICE_IPHONE = 0x8;
        public static final int DEVICE_APAD = 0x10;
        public static final int DEVICE_APHONE = 0x20;
    }

    /**
     * Only two values: per their comments, 0 limits the director console to the host, and 1 also
     * admits the co-host.
     */
    static interface YBLiveMode {
        public static final int YBLiveMode_ANCHOR_CONTROL = 0x0; //只有主持人可进行导播台
        public static final int YBLiveMode_ANCHORANDASSIS_CONTROL = 0x1; //主被入及联席主持人可进行导播台操作

    }

    //无延迟原创直播推流方式
    static interface PUSHSTREAM_OPTYPE {
        /**
         * Values run 0 to 2: OWT, third-party push and third-party pull.
         */
        int PUSHSTREAM_OPTYPE_OWT = 0;
        int PUSHSTREAM_OPTYPE_PUSH_THREE = 1;//三方推流
        int PUSHSTREAM_OPTYPE_PULL_THREE = 2;//三方拉流
    }

    //布局回调  RTS 无延迟布局
    enum GSLayoutType {
        //1.不共享 是文档,2.共享  是视频
        GSLayoutType_NOTSHARE, GSLayoutType_SHARE
    }


    /**
     * The two ratios are 0 and 1, while YBVIDEOSOURCEALL is set apart at 100.
     */
    static interface YBVideoSourceRatio {

        /**
         * 16:9
         */
        int YBVideoSourceRatio_16_9 = 0x0;
        /**
         * 9:16
         */
        int YBVideoSourceRatio_9_16 = 0x1;

        int YBVIDEOSOURCEALL = 100;


    }


    /**
     * 用户直播角色
     */
    static interface YBLoginRoleType {
        /**
         * 观众
         */
        int YBLoginRoleType_AUDIENCE = 0x0;

        /**
         * 嘉宾
         */
        int YBLoginRoleType_GUEST = 0xB;

        /**
         * 助理
         */
        int YBLoginRoleType_ASSISTANT = 0xA;

        /**
         * 主持人
         */
        int YBLoginRoleType_ANCHOR = 0xC;

        /**
         * 特邀嘉宾
         */
        int YBLoginRoleType_SPECIAL_GUEST = 0xD;

    }


    /**
     * Start is 0 and stop is 1, the same numbers as CtrlStatus START and STOP, which onRecord's
     * documentation points to.
     */
    static interface YBRecordStatus {
        /**
         * 开始录制
         */
        int YBRecordStatus_Start = 0x0;

        /**
         * 结束录制
         */
        int YBRecordStatus_Stop = 0x1;
    }

    /**
     * Each constant carries its own display text for the leave cause, which getReason returns.
     */
    static enum YBLeaveReason {

        /**
         * 正常退出
         */
        YBLeaveReason_Normal("正常退出"), //
        /**
         * 加入房间报错
         */
        YBLeaveReason_JoinFail("加入房间报错"), //
        /**
         * 被踢出房间
         */
        YBLeaveReason_Kickout("您被踢出房间了"), //
        /**
         * 直播结束
         */
        YBLeaveReason_Live_Finish("直播结束了"), //
        /**
         * 连接超时退出
         */
        YBLeaveReason_timeout("连接超时退出了"); //

        /**
         * Set once by the constructor and never reassigned within this enum.
         */
        private String reason;

        public String getReason() {
            return reason;
        }

        private YBLeaveReason(String reason) {
            this.reason = reason;
        }
    }

    /**
     * Maps START to 0 and STOP to 1 for places that need the status as an int.
     */
    enum CtrlStatus {
        START(0), STOP(1);
        private int value;

        public int getValue() {
            return value;
        }

        CtrlStatus(int v) {
            this.value = v;
        }
    }

    /**
     * The values are 0 not uploaded, 1 upload succeeded, 2 upload failed, 3 uploading, 4
     * converting, 5 conversion done and 6 conversion failed, so the upload outcomes come before
     * the in-progress value.
     */
    static interface YBResourceStatus {
        /**
         * 未上传
         */
        int YBResourceStatus_NOT_UPLOAD = 0x0;

        /**
         * 上传成功
         */
        int YBResourceStatus_UPLOAD_SUCCESS = 0x1;

        /**
         * 上传失败
         */
        int YBResourceStatus_UPLOAD_FAILURE = 0x2;

        /**
         * 上传中
         */
        int YBResourceStatus_UPLOAD_ING = 0x3;

        /**
         * 格式转换中
         */
        int YBResourceStatus_CONVERT_ING = 0x4;

        /**
         * 格式转换完成
         */
        int YBResourceStatus_CONVERT_SUCCESS = 0x5;

        /**
         * 格式转换错误
         */
        int YBResourceStatus_CONVERT_FAILURE = 0x6;
    }


    /**
     * Lifecycle order: 0 not started, 1 preparing, 2 live, 3 expired.
     */
    static interface YBLiveStatus {
        /**
         * 直播未开始
         */
        int YBLiveStatus_NotStart = 0x0;

        /**
         * 直播准备中
         */
        int YBLiveStatus_Ready = 0x1;

        /**
         * 直播中
         */
        int YBLiveStatus_Living = 0x2;

        /**
         * 直播过期
         */
        int YBLiveStatus_Expired = 0x3;
    }

    /**
     * Three delivery modes numbered 0 to 2: RTS, FLV and HLS.
     */
    static interface YBLiveTimeDelay {
        public static final int YBLiveTimeDelay_RTS = 0x0;
        public static final int YBLiveTimeDelay_FLV = 0x1;
        public static final int YBLiveTimeDelay_HLS = 0x2;
    }


    static interface YBLiveLayoutMode {
        // 画面布局状态,没有则表示不处于共享模式，0表示文档，1表示视频
        public static final int YBLiveMode_Layout_DOC = 0x0;
        public static final int YBLiveMode_Layout_Video = 0x1;
    }

    //用户角色
    static interface YBUserRole {
        /**
         * These role numbers (5 to 9, plus 100 for unknown) do not overlap the login role numbers
         * in YBLoginRoleType (0 and 10 to 13), so a value must be read against its own group.
         */
        public static final int YBUserRole_AUDIENCE = 0x5; // 观众
        public static final int YBUserRole_ANCHOR = 0x6; // 主播
        public static final int YBUserRole_GUEST = 0x7; // 嘉宾
        public static final int YBUserRole_ASSISTANT = 0x8; //助理
        public static final int YBUserRole_SPECIAL_GUEST = 0x9; //特邀嘉宾
        public static final int YBUserRole_UNKNOWN = 0x64; //未知
    }


}
