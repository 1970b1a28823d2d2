/*
 * Entry point of the live SDK: it builds every feature module around itself, runs the join of a
 * live room, and relays server, RTM and RTC events to the registered UI listeners. joinLive chains
 * three HTTP steps (server list, webcast info, password check), checks role and timing rules, then
 * registers and logs into the RTM service. The later callbacks onCCLoginSuccess and onLoginSuccess
 * finish the join: they store the session id and token, join the chat room, start the heartbeat
 * and push the initial status. The shared state is loginResData, joinParam, liveSettingInfo, the
 * host id and the show-control list, and every module reads it back through this object. Three
 * atomic flags reject a second join while one is running and drop callbacks that arrive after exit
 * has torn the session down.
 */
package com.gensee.cloudsdk.core;

import android.content.Context;
import android.util.Log;

import com.gensee.cloudsdk.SDKConfig;
import com.gensee.cloudsdk.callback.GSAnswerSheetEvent;
import com.gensee.cloudsdk.callback.GSAudioEvent;
import com.gensee.cloudsdk.callback.GSChatEvent;
import com.gensee.cloudsdk.callback.GSCountDownEvent;
import com.gensee.cloudsdk.callback.GSDocEvent;
import com.gensee.cloudsdk.callback.GSGiftEvent;
import com.gensee.cloudsdk.callback.GSGoodEvent;
import com.gensee.cloudsdk.callback.GSLodEvent;
import com.gensee.cloudsdk.callback.GSPaperEvent;
import com.gensee.cloudsdk.callback.GSPraiseEvent;
import com.gensee.cloudsdk.callback.GSRaffleEvent;
import com.gensee.cloudsdk.callback.GSRollCallEvent;
import com.gensee.cloudsdk.callback.GSStreamEvent;
import com.gensee.cloudsdk.callback.GSUserEvent;
import com.gensee.cloudsdk.callback.GSVideoEvent;
import com.gensee.cloudsdk.card.GSAnswerImpl;
import com.gensee.cloudsdk.card.IGSAnswerApi;
import com.gensee.cloudsdk.chat.GSChatImpl;
import com.gensee.cloudsdk.chat.IGSChatApi;
import com.gensee.cloudsdk.core.mic.GSAudioTalk;
import com.gensee.cloudsdk.core.mic.IGSAudioTalk;
import com.gensee.cloudsdk.countdown.GSCountdownImpl;
import com.gensee.cloudsdk.countdown.IGSCountdownApi;
import com.gensee.cloudsdk.doc.DocManager;
import com.gensee.cloudsdk.doc.HtmDocManager;
import com.gensee.cloudsdk.doc.IDocApi;
import com.gensee.cloudsdk.entity.GSAudience;
import com.gensee.cloudsdk.entity.GSPushStreamMsg;
import com.gensee.cloudsdk.entity.GSUserDeviceInfo;
import com.gensee.cloudsdk.entity.GSUserInfo;
import com.gensee.cloudsdk.entity.joinparam.GSJoinParam;
import com.gensee.cloudsdk.entity.joinparam.GSPWDCheck;
import com.gensee.cloudsdk.entity.phoneconnect.GSPhoneConnectInfo;
import com.gensee.cloudsdk.gift.GSGiftImpl;
import com.gensee.cloudsdk.gift.IGSGiftApi;
import com.gensee.cloudsdk.good.GSGoodImpl;
import com.gensee.cloudsdk.good.IGSGoodApi;
import com.gensee.cloudsdk.http.GSHttpManager;
import com.gensee.cloudsdk.http.LiveInnerCallback;
import com.gensee.cloudsdk.http.bean.login.BroadcastSettingInfo;
import com.gensee.cloudsdk.http.bean.login.ConfStatisticsInfo;
import com.gensee.cloudsdk.http.bean.login.LiveRoomTags;
import com.gensee.cloudsdk.http.bean.login.LoginResponseData;
import com.gensee.cloudsdk.http.bean.login.WatchConfig;
import com.gensee.cloudsdk.http.bean.login.pullstream.PullStreamUrl;
import com.gensee.cloudsdk.http.bean.rollcall.RollCallResultData;
import com.gensee.cloudsdk.http.bean.setting.CloudConfiger;
import com.gensee.cloudsdk.http.bean.setting.HostSetting;
import com.gensee.cloudsdk.http.bean.user.UserListData;
import com.gensee.cloudsdk.http.bean.user.UserOnlineTime;
import com.gensee.cloudsdk.http.callback.BaseFailCallback;
import com.gensee.cloudsdk.http.callback.BasicCallback;
import com.gensee.cloudsdk.http.param.RollCallParam;
import com.gensee.cloudsdk.http.param.StopRollCallParam;
import com.gensee.cloudsdk.layout.GSLayoutImpl;
import com.gensee.cloudsdk.layout.IGSLayoutAPI;
import com.gensee.cloudsdk.livelog.ILiveLogSDKInfo;
import com.gensee.cloudsdk.livelog.LiveLogManager;
import com.gensee.cloudsdk.livelog.LiveLogSDKInfo;
import com.gensee.cloudsdk.lod.GSLodImpl;
import com.gensee.cloudsdk.lod.IGSLodApi;
import com.gensee.cloudsdk.notice.GSNoticeImpl;
import com.gensee.cloudsdk.notice.INoticeApi;
import com.gensee.cloudsdk.operation.GSAudienceOperation;
import com.gensee.cloudsdk.operation.GSManagerOperation;
import com.gensee.cloudsdk.operation.IAMOperation;
import com.gensee.cloudsdk.operation.IYsRoomCallback;
import com.gensee.cloudsdk.pushstream.GSPushStreamEvent;
import com.gensee.cloudsdk.pushstream.GSPushStreamImpl;
import com.gensee.cloudsdk.pushstream.IGSPushStreamAPI;
import com.gensee.cloudsdk.raffle.GSRaffleImpl;
import com.gensee.cloudsdk.raffle.IGSRaffleApi;
import com.gensee.cloudsdk.rxjava.SimpleObserver;
import com.gensee.cloudsdk.signal.NetworkQualityMonitor;
import com.gensee.cloudsdk.signal.StatsUtil;
import com.gensee.cloudsdk.stream.GSShareVideoRender;
import com.gensee.cloudsdk.stream.IGSStreamApi;
import com.gensee.cloudsdk.transfer.GSPerTransferImpl;
import com.gensee.cloudsdk.transfer.IGSPerTransferAPI;
import com.gensee.cloudsdk.util.GSCallbackUtil;
import com.gensee.cloudsdk.util.GSEmojiUtil;
import com.gensee.cloudsdk.util.GSLog;
import com.gensee.cloudsdk.util.GSONUtil;
import com.gensee.cloudsdk.util.GSSPUtil;
import com.gensee.cloudsdk.voip.GSVoipImpl;
import com.gensee.cloudsdk.voip.IGSVoipApi;
import com.gensee.cloudsdk.vote.GSPaperImpl;
import com.gensee.cloudsdk.vote.IGSPaperApi;
import com.google.gson.JsonObject;
import com.calvovex.logtracker.LogTracker;
import com.calvovex.rtc.RtcClient;
import com.calvovex.rtm.RtmClient;
import com.calvovex.rtm.bean.CCAccount;
import com.calvovex.rtm.bean.ChatRoomConfig;
import com.calvovex.rtm.bean.GroupUserBaseInfo;
import com.calvovex.rtm.bean.RoomPermission;
import com.calvovex.rtm.bean.RoomUserPermission;
import com.calvovex.rtm.bean.VisitorInfo;
import com.calvovex.rtm.managers.LoginManager;
import com.calvovex.rtm.util.DeviceUtil;
import com.calvovex.rtm.util.FileUpload;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 云直播，上层SDK 入口类
 *
 */
public class GSCloudLive implements LiveInnerCallback, IGSAudioTalk, ILiveDelegate {
    private final String TAG = "GSCloudLive";
    /**
     * True from the moment joinLive accepts a call until onLoginSuccess or exit clears it;
     * joinLive claims it with compareAndSet, so two concurrent calls cannot both start a join.
     */
    private final AtomicBoolean isJoining = new AtomicBoolean(false);
    /**
     * Set by exit and cleared at the start of each joinLive; registerAndLoginToCC,
     * onCCLoginSuccess, onLoginSuccess and onLoginFail check it, so a callback that arrives after
     * leave cannot restart the session.
     */
    private final AtomicBoolean isJoinAborted = new AtomicBoolean(false);
    /**
     * Lets onCCLoginSuccess run its work only once per join; it is reset both when a join starts
     * and in exit.
     */
    private final AtomicBoolean isCCLoginHandled = new AtomicBoolean(false);


    /**
     * Set by joinLive and read by the password check, CC registration, the log-info provider and
     * several HTTP helpers (getUserJoinTime and kickOutAudience dereference it directly), so those
     * helpers need a prior joinLive.
     */
    private GSJoinParam joinParam;

    /**
     * True only between a successful onLoginSuccess and the next exit; it gates chat-room joining,
     * reconnect handling and duplicate joins.
     */
    private boolean isLogin;
    private boolean isStartWebLogin;
    /**
     * Set once joinChatRoom has sent a join request and cleared by resetStatus; onLoginSuccess
     * uses it to send the join again when it did not do so itself.
     */
    private boolean isStartJoinChatRoom;
    /**
     * 主持人
     **/
    private String mcUserId;
    //显示控制者列表
    private List<String> msUserIds = new ArrayList<>();

    /**
     * When this differs from YBVIDEOSOURCEALL, the webcast-info step compares it with the server's
     * video_source_ratio and stops the join if the two differ.
     */
    private int videoSourceRatio = GSLiveEvent.YBVideoSourceRatio.YBVIDEOSOURCEALL; //期望的视频源线路，100 表示不校验
    /**
     * Replaced by onLiveStatus and syncLiveStatus and put back to NotStart by exit; isLiving and
     * getLiveStatus read it.
     */
    private int liveStatus = GSLiveEvent.YBLiveStatus.YBLiveStatus_NotStart; //直播间状态
    private Context context;

    /**
     * Replaced as a whole by onWebcastInfoResponseData, onLiveRefresh and onLoginSuccess, so a
     * caller holding an older reference may see stale values.
     */
    private LoginResponseData loginResData;//下层应用和UI层使用的数据都从这里面取
    private IAMOperation iamOperation;
    /**
     * Once this holds a value, a null update is ignored (see setLiveSettingInfo and
     * onLiveSetting); syncLiveStatus and isOnlyAudioLive dereference it without a check.
     */
    private BroadcastSettingInfo liveSettingInfo;//直播间配置信息

    //各个manager
    private final List<BaseModule> modules = new ArrayList<>();
    private GSLiveEvent liveEvent;
    private GSChatImpl chatApi;
    private IGSRaffleApi raffleApi;
    private INoticeApi noticeApi;
    private IGSGiftApi giftApi;
    private GSAudioTalk audioTalk;
    private GSShareVideoRender shareVideoRender;
    private DocManager htmDocManager;
    private final GSHttpManager httpManager;
    private RtcClient rtcClient;
    private RtmClient rtmClient;
    /**
     * Subscription of the join chain; exit disposes it so a step still pending cannot continue
     * after leave.
     */
    private Disposable joinDisposable;
    /**
     * Nickname and server URL of the last successful server-list fetch; getServerList skips the
     * request when both match the current call.
     */
    private String cachedServerListNickName = null;
    private String cachedServerListUrl = null;

    /**
     * These two handlers receive the raw RTC and RTM events; the constructor wires them to the
     * audio talk, video render and LOD modules before any listener is registered.
     */
    private RtcEventHandlerImpl rtcEventHandler = new RtcEventHandlerImpl();
    private RtmEventHandlerImpl rtmEventHandler = new RtmEventHandlerImpl();
    private IGSCountdownApi countdownApi;

    private IGSGoodApi mGoodApi;

    private IGSPaperApi mPaperApi;

    private IGSAnswerApi mAnswerApi;

    private GSLodImpl mLodApi;

    private IGSPushStreamAPI mPushStreamAPI;
    private IGSVoipApi mVoipApi;
    private GSLayoutImpl mLayoutApi;
    private IGSPerTransferAPI mPerTransferAPI;

    /**
     * Builds every module with this object as its delegate and cross-wires audioTalk,
     * shareVideoRender and the LOD module into the two event handlers. The register* methods only
     * forward listeners into these handlers, so they depend on this wiring having been done here.
     */
    public GSCloudLive() {
        httpManager = GSHttpManager.getInstance();
        shareVideoRender = new GSShareVideoRender(this);
        httpManager.setLiveInnerCallback(this);
        htmDocManager = new HtmDocManager(this);
        audioTalk = new GSAudioTalk();
        audioTalk.setIgsAudioTalk(this);
        rtmEventHandler.setAudioTalk(audioTalk);
        rtmEventHandler.setLiveInnerCallback(this);
        rtcEventHandler.setAudioTalk(audioTalk);
        rtcEventHandler.setInnerCallback(this);
        rtcEventHandler.setRtcStreamEvent(shareVideoRender);
        chatApi = new GSChatImpl(this);
        raffleApi = new GSRaffleImpl(this);
        noticeApi = new GSNoticeImpl(this);
        giftApi = new GSGiftImpl(this);
        countdownApi = new GSCountdownImpl(this);
        mGoodApi = new GSGoodImpl(this);
        mPaperApi = new GSPaperImpl(this);
        mAnswerApi = new GSAnswerImpl(this);
        mLodApi = new GSLodImpl(this);
        rtmEventHandler.setLodEvent(mLodApi);
        mPushStreamAPI = new GSPushStreamImpl(this);
        mVoipApi = new GSVoipImpl(this, audioTalk);
        mLayoutApi = new GSLayoutImpl(this);
        mPerTransferAPI = new GSPerTransferImpl(this);
        //日志上报时附带的用户和直播间信息
        LiveLogManager.getInstance().setiLiveLogSDKInfo(new ILiveLogSDKInfo() {
            @Override
            public LiveLogSDKInfo liveLogSDKInfo() {
                LiveLogSDKInfo info = new LiveLogSDKInfo();
                if (loginResData != null) {
                    info.setCid(loginResData.getCid());
                    info.setUid(loginResData.getUserId());
                    info.setUserName(loginResData.getNickName());
                }
                if (joinParam != null) {
                    info.setWebcastId(joinParam.getWebcastId());
                }
                return info;
            }
        });
    }

    //获取直播间配置信息
    public BroadcastSettingInfo getLiveSettingInfo() {
        return liveSettingInfo;
    }

    /**
     * Takes effect on the next join, because only the webcast-info step of joinLive reads this
     * value.
     */
    public void setVideoSourceRatio(int videoSourceRatio) {
        Log.d(TAG, "setVideoSourceRatio() called with: videoSourceRatio = [" + videoSourceRatio + "]");
        this.videoSourceRatio = videoSourceRatio;
    }

    /**
     * 设置直播内配置信息
     *
     * @param liveSettingInfo
     */
    public void setLiveSettingInfo(BroadcastSettingInfo liveSettingInfo) {
        if (this.liveSettingInfo != null){
            if (liveSettingInfo == null){
                return;
            }
        }
        this.liveSettingInfo = liveSettingInfo;
    }

    @Override
    public String getMcUserId() {
        return mcUserId;
    }

    /**
     * 直播主持人发生变化，主要是消息通知，通知给上层业务使用
     * 给主持 userId 赋值 弹出回调
     *
     * @param mcUserId
     */
    @Override
    public void setMcUserId(String mcUserId) {
        this.mcUserId = mcUserId;
        if (liveEvent != null) {
            liveEvent.onMainControlUserId(this.mcUserId);
        }
    }

    @Override
    public boolean hasShowControl(String userId) {
        Log.i(TAG, "hasShowControl userId: " + userId + "," + msUserIds.contains(userId));
        return msUserIds.contains(userId);
    }

    /**
     * M/S 状态切换
     * 将 userId 账号的显示控制身份进行显示或取消显示
     *
     * @param userId
     * @param isShowing true表示显示 false表示取消显示
     */
    public void onMsUserIdChange(String userId, boolean isShowing) {
        if (isLogin())
            htmDocManager.msChange();

        //分享者变化
        if (liveEvent != null) {
            liveEvent.onShowingUserIdChange(userId, isShowing);
        }
    }

    @Override
    public boolean isLogin() {
        return isLogin;
    }

    //给UI层的回调注册接口
    public void registerGSLiveEvent(GSLiveEvent liveEvent) {
        this.liveEvent = liveEvent;
        rtmEventHandler.setLiveEvent(liveEvent);
    }

    /**
     * 注册监听聊天事件
     *
     * @param gsChatEvent
     */
    public void registerGSChatEvent(GSChatEvent gsChatEvent) {
        rtmEventHandler.setChatEvent(gsChatEvent);
    }

    public void registerGSRollCallEvent(GSRollCallEvent gsRollCallEvent){
        rtmEventHandler.setRollCallEvent(gsRollCallEvent);
    }

    public void registerGSRaffleEvent(GSRaffleEvent rEvent) {
        rtmEventHandler.setRaffleEvent(rEvent);
    }

    public void registerGSPraiseEvent(GSPraiseEvent praiseEvent) {
        rtmEventHandler.setPraiseEvent(praiseEvent);
    }

    public void registerGSPaperEvent(GSPaperEvent paperEvent) {
        rtmEventHandler.setPaperEvent(paperEvent);
    }

    public void registerGSGoodEvent(GSGoodEvent goodEvent) {
        rtmEventHandler.setGoodEvent(goodEvent);
    }

    public void registerGSAnswerSheetEvent(GSAnswerSheetEvent answerSheetEvent) {
        rtmEventHandler.setAnswerSheetEvent(answerSheetEvent);
    }

    public void registerGSDocEvent(GSDocEvent docEvent) {
        htmDocManager.setDocEvent(docEvent);
    }

    public void registerGSGiftEvent(GSGiftEvent giftEvent) {
        rtmEventHandler.setGiftEvent(giftEvent);
    }

    public void registerGSCountdownEvent(GSCountDownEvent downEvent) {
        rtmEventHandler.setCountDownEvent(downEvent);
    }

    /**
     * Goes to both the RTM handler and audioTalk, because syncLiveStatus and onLiveRefresh read
     * the audio listener through audioTalk.getAudioEvent().
     */
    public void registerGSAudioEvent(GSAudioEvent gsAudioEvent) {
        rtmEventHandler.setAudioEvent(gsAudioEvent);
        audioTalk.setAudioEvent(gsAudioEvent);
    }

    public void registerGSVideoEvent(GSVideoEvent gsVideoEvent) {
        rtmEventHandler.setVideoEvent(gsVideoEvent);
    }

    /**
     * Stream events come from two sources, the RTC handler and the shared video render, so both
     * receive the listener.
     */
    public void registerGSStreamEvent(GSStreamEvent gsStreamEvent) {
        rtcEventHandler.setStreamEvent(gsStreamEvent);
        shareVideoRender.setStreamEvent(gsStreamEvent);
    }

    /**
     * 注册看其他人视频/音频掉线/接收到人音视频数据等事件
     *
     * @param gsUserEvent
     */
    public void registerGSUserEvent(GSUserEvent gsUserEvent) {
        rtcEventHandler.setUserEvent(gsUserEvent);
    }


    /**
     * 观看页交互监听事件
     *
     * @param lodEvent
     */
    public void registerGSLodEvent(GSLodEvent lodEvent) {
        // LOD events go to the LOD module itself; the RTM handler was pointed at that module in
        // the constructor.
        mLodApi.setLodEvent(lodEvent);
    }

    /**
     * 推流事件
     *
     * @param pushStreamEvent
     */
    public void registerGSPushStreamEvent(GSPushStreamEvent pushStreamEvent) {
        rtmEventHandler.setPushStreamEvent(pushStreamEvent);
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context) {
        GSLog.i(TAG, "init start!");
        this.context = context.getApplicationContext();
        RtcClient.Companion.init(context);
        GSSPUtil.init(context);

        // Emoji data loads on its own thread so init returns without waiting for it; code that
        // needs emojis straight after init may find the data still loading.
        Thread thread = new Thread() {
            @Override
            public void run() {
                GSEmojiUtil.loadData(context);
            }
        };
        thread.start();
    }

    /**
     * 注销
     */
    public void ccLogout() {
        if (rtmClient != null) {
            rtmClient.logout();
        }
    }

    /**
     * 获取用户的这个用户进入的设备信息
     *
     * @param clientId
     * @param callback
     */
    public void getUserDeviceInfo(String clientId, BasicCallback<GSUserDeviceInfo> callback) {
        httpManager.getUserDeviceInfo(clientId, callback);
    }

    /**
     * 主持/嘉宾身份校验
     * @param nickName
     * @param password
     * @param liveId
     * @param clientId
     * @param callback
     */
    public void authorOrGuestCheck(String nickName, String password, String liveId, String clientId, BasicCallback<Integer> callback) {
        // The server list for this nickname must be known first; a fetch error fails the callback
        // with a fixed code and the error message, and only a completed fetch sends the check.
        getServerList(nickName).subscribe(new SimpleObserver<String>(){

            @Override
            public void onError(Throwable e) {
                callback.onFail(-263263263, e.getMessage());
            }

            @Override
            public void onComplete() {
                httpManager.anchorOrGuestCheck(password, liveId, clientId, callback);
            }
        });
    }

    /**
     * Cold Observable that emits no items, only completion or an error, so it fits into
     * Observable.concat as a gate. Each subscription checks the cache again: with nickname N
     * fetched under server URL U, a later call with N while the URL is still U completes at once,
     * while a new nickname or a changed URL fetches again. A null nickname never matches the
     * cache.
     */
    private Observable<String> getServerList(final String nickName) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                final String currentUrl = httpManager.getServerUrl();
                if (nickName != null && nickName.equals(cachedServerListNickName) && currentUrl != null && currentUrl.equals(cachedServerListUrl)) {
                    emitter.onComplete();
                } else {
                    httpManager.getServerList(nickName, new BasicCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            // The cache is written only on success, so a failed fetch is retried
                            // on the next subscription.
                            cachedServerListNickName = nickName;
                            cachedServerListUrl = currentUrl;
                            emitter.onComplete();
                        }

                        @Override
                        public void onFail(int i, String s) {
                            emitter.onError(new Throwable(s));
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the check request from joinParam, so it can only be subscribed after joinLive has set
     * that field.
     */
    private Observable<String> gspwdCheck() {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                final GSPWDCheck gspwdCheck = new GSPWDCheck();
                gspwdCheck.setType(joinParam.getType());
                gspwdCheck.setWebcastId(joinParam.getWebcastId());
                gspwdCheck.setPassCode(joinParam.getPassCode());
                gspwdCheck.setSpecialGuestId(joinParam.getSpecialGuestId());
                httpManager.pwdCheck(gspwdCheck, new BasicCallback<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject jsonObject) {
                        String groupPassword = GSONUtil.getString(jsonObject, "guestPassword");
                        // When the server returns a guest password different from the passcode
                        // that was sent, it is kept as the group passcode for the join.
                        if (!gspwdCheck.getPassCode().equals(groupPassword)) {
                            joinParam.setCcJoinGroupPasscode(groupPassword);
                        }

                        // A special guest takes the user id returned here; registerAndLoginToCC
                        // later uses that id as the custom CC user.
                        if (null != joinParam.getSpecialGuestId() && !joinParam.getSpecialGuestId().isEmpty()) {
                            loginResData.setUserId(GSONUtil.getString(jsonObject, "userId"));
                        }

                        emitter.onComplete();
                    }

                    @Override
                    public void onFail(int i, String s) {
                        // A failure is reported through onJoinLiveFailure, which leaves the room;
                        // the emitter is not terminated, so the concat chain's own onError is not
                        // reached from this path.
                        onJoinLiveFailure(i, s);
                    }
                });
            }
        });

    }

    private Observable<String> getWebcastInfo(final String webcastId) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                httpManager.getWebcastInfo(webcastId, new BasicCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        // With a ratio other than YBVIDEOSOURCEALL and a server setting that
                        // differs, the emitter is neither completed nor errored, so the remaining
                        // join steps do not run and no join result is sent from here.
                        if (videoSourceRatio != GSLiveEvent.YBVideoSourceRatio.YBVIDEOSOURCEALL) {
                            //这个videoSourceRatio表示的线路，跟服务器下发的线路不一样，这里判断下不在继续执行流程
                            if (liveSettingInfo != null && liveSettingInfo.getVideo_source_ratio() != videoSourceRatio) {
                                GSLog.d(TAG, "Video_source_ratio not equal videoSourceRatio:" + videoSourceRatio + " liveSetting videoSourceRatio:" + liveSettingInfo.getVideo_source_ratio());
                                return;
                            }
                        }
                        // Completion here lets concat go on to the password check.
                        emitter.onComplete();
                    }

                    @Override
                    public void onFail(int i, String s) {
                        onJoinLiveFailure(i, s);
                    }
                });
            }
        });
    }

    public void getConfStatistics(String webcastId, String confId, BasicCallback<ConfStatisticsInfo> basicCallback) {
        httpManager.getConfStatistics(webcastId, confId, basicCallback);
    }

    /**
     * 获取用户的进入时间戳。
     * @param clientId
     * @param basicCallback
     */
    public void getUserJoinTime(List<String> clientId, BasicCallback<List<UserOnlineTime>> basicCallback) {
        // joinParam is dereferenced without a check, so this needs a prior joinLive.
        httpManager.getUserJoinTime(joinParam.getWebcastId(), clientId, basicCallback);
    }

    public void getSpecialGuestName(final String specialGuestId, final BasicCallback<String> specialGuestNameCallback) {
        // Reuses the nickname of the last successful server-list fetch, so with an unchanged
        // server URL the cached list is used and no request is made.
        String fullServerAddress = this.cachedServerListNickName != null ? this.cachedServerListNickName : "";
        getServerList(fullServerAddress).subscribe(new SimpleObserver<String>(){

            @Override
            public void onError(Throwable e) {
                specialGuestNameCallback.onFail(-263263263, e.getMessage());
            }

            @Override
            public void onComplete() {
                httpManager.getSpecialGuestName(specialGuestId, specialGuestNameCallback);
            }
        });
    }

    /**
     * 获取直播间服务/基础信息，这时候还不会加入直播间
     *
     * @param webcastId
     * @param webcastInfoCallback
     */
    public void getWebcastInfo(final String webcastId, final BasicCallback<LoginResponseData> webcastInfoCallback) {
        String fullServerAddress = this.cachedServerListNickName != null ? this.cachedServerListNickName : "";
        getServerList(fullServerAddress).subscribe(new SimpleObserver<String>(){

            @Override
            public void onError(Throwable e) {
                onJoinLiveFailure(0, "获取服务器失败");
            }

            @Override
            public void onComplete() {
                httpManager.getWebcastInfo(webcastId, new BasicCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        if (webcastInfoCallback != null) {
                            // Hands back whatever loginResData holds when this callback runs, not
                            // a value taken from the HTTP response.
                            webcastInfoCallback.onSuccess(loginResData);
                        }
                    }

                    @Override
                    public void onFail(int i, String s) {
                        if (webcastInfoCallback != null) {
                            webcastInfoCallback.onFail(i, s);
                        }
                    }
                });
            }
        });
    }

    /**
     * 加入/进入直播间
     *
     * @param context
     * @param gsJoinParam
     */
    public void joinLive(Context context, GSJoinParam gsJoinParam) {
        GSLog.initLog(context);//SDK 初始化日志使用
        GSLog.i(TAG, "start joinLive,joinParam=" + gsJoinParam);
        LiveLogManager.getInstance().initAppInfo(context);

        // If isLogin is already true the compareAndSet is skipped and isJoining keeps its value;
        // otherwise the compareAndSet both tests and claims the join, so only one caller gets past
        // this point.
        if (isLogin || !isJoining.compareAndSet(false, true)) {
            GSLog.w(TAG, "joinLive rejected, isJoining=" + isJoining.get() + ", isLogin=" + isLogin);
            if (liveEvent != null) {
                liveEvent.onJoinLive(-263263238, "正在加入或已在直播间，请勿重复调用");
            }
            return;
        }
        // Clearing the abort flag lets callbacks that belong to this new join be accepted again.
        isJoinAborted.set(false);
        isCCLoginHandled.set(false);
        this.isLogin = false;
        resetStatus();

        this.joinParam = gsJoinParam;
        init(context);//初始化
        // concat subscribes to each step only after the previous one completes, so the password
        // check sees the webcast data, and onComplete fires only after all three steps complete.
        Observable.concat(getServerList(gsJoinParam.getNickName()), getWebcastInfo(gsJoinParam.getWebcastId()), gspwdCheck())
                .subscribe(new SimpleObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so exit can dispose a chain that is still running.
                        joinDisposable = d;
                    }

                    @Override
                    public void onError(Throwable e) {
                        onJoinLiveFailure(-1, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        // liveSettingInfo is expected to be filled during the webcast-info step;
                        // without it the join fails here rather than hitting a null later.
                        if (liveSettingInfo == null) {
                            GSLog.e(TAG, "未获取到直播间信息");
                            onJoinLiveFailure(-263263239, "未获取到直播间信息");
                            return;
                        }

                        //类型 12、11 只支持非多路推流且默认推流源为 0 的直播间
                        if ((gsJoinParam.getType() == GSLiveEvent.YBLoginRoleType.YBLoginRoleType_ANCHOR || gsJoinParam.getType() == GSLiveEvent.YBLoginRoleType.YBLoginRoleType_GUEST) &&
                                (liveSettingInfo.isIs_many_streaming() || liveSettingInfo.getDefalut_streaming_source() != 0)) {
                            GSLog.d(TAG, "onSuccess() live type not support" + " isIs_many_streaming:" + liveSettingInfo.isIs_many_streaming() +
                                    " Defalut_streaming_source:" + liveSettingInfo.getDefalut_streaming_source());
                            onJoinLiveFailure(-263263246, "该直播类型不支持");
                            return;
                        }

                        //观众类型，且未到允许提前入场的时间，则不让入场
                        if ((gsJoinParam.getType() == GSLiveEvent.YBLoginRoleType.YBLoginRoleType_AUDIENCE) &&
                                loginResData.getCurrentTime() < (loginResData.getStart_time() - loginResData.getAllowedEntryTime())) {
                            onJoinLiveFailure(-263263248, "直播未开始");
                            GSLog.d(TAG, "onSuccess() called onJoinLiveFailure with ERROR_LIVE_NOT_START");
                            return;
                        }

                        // Creates the RTM client if needed and logs out any previous session, so
                        // registration starts from a logged-out client.
                        ysRtmClient();
                        rtmClient.logout();
                        registerAndLoginToCC();
                    }
                });
    }

    /**
     * 离开直播间
     */
    public void leave() {
        if ((isJoining.get() && !isLogin)) {
            GSLog.w(TAG, "leave during joining, abort join");
            _leave(GSLiveEvent.YBLeaveReason.YBLeaveReason_Normal);
            return;
        }
        if(null!=mVoipApi) {
            ((GSVoipImpl) mVoipApi)._unApplyAudioTalk(new BasicCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    _leave(GSLiveEvent.YBLeaveReason.YBLeaveReason_Normal);
                }

                @Override
                public void onFail(int i, String s) {
                    _leave(GSLiveEvent.YBLeaveReason.YBLeaveReason_Normal);
                }
            });
        }
        GSLog.w(TAG,"leave room......");
    }

    private void _leave(GSLiveEvent.YBLeaveReason reason) {
        exit(reason);
    }

    /**
     * Runs the teardown in a fixed order: the join chain is disposed and the abort flag set first,
     * so callbacks fired during teardown are ignored. Flags are then reset, the RTC room left, RTM
     * logged out, heartbeat stopped, HTTP and doc state released, the UI told, and host,
     * show-control, render, LOD and stats state cleared. The RTC and RTM clients are kept and
     * reused by the next join.
     */
    private void exit(GSLiveEvent.YBLeaveReason reason) {
        GSLog.d("exit reason=" + reason);
        if (joinDisposable != null) {
            joinDisposable.dispose();
            joinDisposable = null;
        }
        isJoinAborted.set(true);
        isCCLoginHandled.set(false);
        if (iamOperation != null) {
            iamOperation.release();
        }
        isLogin = false;
        isJoining.set(false);
        resetStatus();
        if (rtcClient != null) {
            rtcClient.leaveRoom();
        }
        if (rtmClient != null) {
            rtmClient.logout();
        }
        GSHeartbeat.getInstance().stopHeartbeat();
        httpManager.release();
        htmDocManager.release();

        liveEvent.onLiveLeave(reason);
        rtmEventHandler.clean();
        this.liveStatus = GSLiveEvent.YBLiveStatus.YBLiveStatus_NotStart;
        msUserIds.clear();
        mcUserId = "";
        shareVideoRender.release();
        mLodApi.release();
        StatsUtil.INSTANCE.stopCollect();
        NetworkQualityMonitor.INSTANCE.stop();
    }

    /**
     * WebSocket连接成功后加入聊天室
     */
    public void joinChatRoomAfterWebSocketConnected() {
        isWebSocketConnected = true;
        if (isLogin) {
            joinChatRoom();
        } else {
            GSLog.w(TAG, "joinChatRoomAfterWebSocketConnected isLogin = " + isLogin);
        }
    }

    /**
     * Cleared by resetStatus, so after a disconnect a chat-room join waits for the next connect
     * callback.
     */
    private boolean isWebSocketConnected;

    /**
     * 加入聊天室
     */
    public void joinChatRoom() {
        if (loginResData != null) {
            GSLog.i(TAG, "real start joinChatRoom!");
            ChatRoomConfig chatRoomConfig = new ChatRoomConfig();
            chatRoomConfig.setAppID(SDKConfig.YB_APP_ID);
            chatRoomConfig.setChatRoomID(loginResData.getChatRoomId());
            rtmClient.joinChatRoom(chatRoomConfig);
            isStartJoinChatRoom = true;
        }
    }

    @Override
    public String getSelfUserId() {
        return loginResData != null ? loginResData.getUserId() : "";
    }

    @Override
    public String getWebcastId() {
        return joinParam != null ? joinParam.getWebcastId() : "";
    }

    @Override
    public String getMeetingId() {
        return loginResData != null ? loginResData.getMeetingId() : "";
    }

    /**
     * 设置房间音频属性，enable 为 false 时属性值为 1
     *
     * @param enable
     */
    public void liveAudioEnable(boolean enable) {
        ysRtcClient().setRoomAttr(RoomPermission.AUDIO, (enable ? 0 : 1), 0);
    }

    /**
     * M/S 麦克风控制
     * 非/主持人角色 不允许自己开启麦克风，需要其他角色控制
     *
     * @param enable
     */
    public void setMicCtrlEnable(boolean enable) {
        // Same AUDIO attribute as liveAudioEnable, but with 1 as the last argument.
        ysRtcClient().setRoomAttr(RoomPermission.AUDIO, (enable ? 0 : 1), 1);
    }

    /**
     * M/S 摄像机控制
     * 非/主持人角色 不允许自己开启摄像机，需要其他角色控制
     *
     * @param enable
     */
    public void setCameraCtrlEnable(boolean enable) {
        // Same mapping as the microphone control, applied to the VIDEO attribute.
        ysRtcClient().setRoomAttr(RoomPermission.VIDEO, (enable ? 0 : 1), 1);

    }

    /**
     * 点赞
     *
     * @param number
     * @param callback
     */
    public void praise(int number, final BasicCallback<Boolean> callback) {
        httpManager.praise(number, callback);
    }

    /**
     * 获取点赞数量
     *
     * @param praiseCountCallback
     */
    public void getPraiseCount(final BasicCallback<Integer> praiseCountCallback) {
        httpManager.getPraiseCount(praiseCountCallback);
    }

    /**
     * 签到
     *
     * @param activityId
     * @param callback
     */
    public void rollcallAck(long activityId, long num, final BasicCallback<Boolean> callback) {
        httpManager.submitRollCall(activityId, num, callback);
    }

    /**
     * 根据webcastId获取用户列表信息
     *
     * @param webcastId
     */
    public void getUserList(String webcastId, int startPage, int limit, BasicCallback<UserListData> callback) {
        httpManager.getUserList(webcastId, startPage, limit, callback);
    }

    /**
     * Registers a CC user and starts its login; the login result arrives in onCCLoginSuccess. It
     * runs only after the HTTP chain, because it needs the server URL and, for a special guest,
     * the user id set by the password check.
     */
    private void registerAndLoginToCC() {
        if (isJoinAborted.get()) {
            GSLog.w(TAG, "registerAndLoginToCC ignored, join aborted");
            return;
        }
        if (SDKConfig.isTest) {
            // In test mode the RTC client is pointed at a fixed meeting server before
            // registration.
            ysRtcClient().initMeetServer("test-server.example:443");
        }
        /*注册*/
        String regAddress = httpManager.getServerUrl();
        // A server URL without a colon gets the default port appended: "host.example" becomes
        // "host.example:443", while "host.example:8443" stays as it is.
        if (!regAddress.contains(":")) {
            regAddress += ":443";
        }
        rtmClient.setServer(regAddress);
        GSLog.d("rtmClient.setServer:" + regAddress);
        String passCode = joinParam.getPassCode();
        if (passCode != null) {
            "".equals(passCode.trim());
        }
        CCAccount account = new CCAccount(joinParam.getNickName(), "111111", "v001");
        //按特殊嘉宾、第三方用户、普通用户分别生成 CC 自定义用户名
        if (!joinParam.getSpecialGuestId().isEmpty()) {
            account.setCustomUser(loginResData.getUserId());
        } else if (!joinParam.getThirdPartyUserId().isEmpty()) {
            account.setCustomUser(FileUpload.getMd5Value(joinParam.getWebcastId() + joinParam.getThirdPartyUserId() + joinParam.getType()));
        } else {
            account.setCustomUser(FileUpload.getMd5Value(joinParam.getNickName() + joinParam.getType()) + DeviceUtil.getDeviceID(context) + System.currentTimeMillis());
        }
        // Registration returns its result directly; a null result ends the join with a failure,
        // which also runs the leave path.
        VisitorInfo info = rtmClient.registerUser(account);
        if (info != null) {
            // The login uses the credentials returned by registration, not the nickname account
            // built above.
            CCAccount loginAccount = new CCAccount(info.getUser().getUser(), info.getUser().getPasswd(), "v001");
            loginAccount.setAppID(SDKConfig.YB_APP_ID);
            rtmClient.login(loginAccount);
        } else {
            onJoinLiveFailure(0, "CC注册失败");
        }
    }

    /**
     * Final step of the CC side of the join: it stores the session id and creates the
     * role-specific operation object that carries the join on.
     */
    @Override
    public void onCCLoginSuccess() {
        if (isJoinAborted.get()) {
            GSLog.w(TAG, "onCCLoginSuccess ignored, join aborted, logout cc again");
            // A login that completes after leave is logged out at once, so no CC session stays
            // open for a room the user has left.
            if (rtmClient != null) {
                rtmClient.logout();
            }
            return;
        }
        // A repeated success callback within one join is dropped, so the operation object is built
        // only once.
        if (!isCCLoginHandled.compareAndSet(false, true)) {
            GSLog.w(TAG, "onCCLoginSuccess ignored, already handled in this join");
            return;
        }
        // The session id comes from the last logged-in user of the login manager and is handed to
        // the HTTP layer, joinParam and the LOD and layout modules before any of them is used with
        // it.
        String loginsid = LoginManager.getInstance().getLastLogedUser().m_sAuthsid;
        httpManager.setSid(loginsid);
        joinParam.setSid(loginsid);
        mLodApi.ccLoginOk(loginsid);
        mLayoutApi.ccLoginOk(loginsid);

        /*创建的实例化不一样**/
        if (isNotAudience()) {
            this.iamOperation = new GSManagerOperation(this);
        } else {
            this.iamOperation = new GSAudienceOperation(this);
        }
        rtcEventHandler.setYsRoomCallback((IYsRoomCallback) iamOperation);
        rtmEventHandler.setYsRoomCallback((IYsRoomCallback) iamOperation);
        iamOperation.ccLoginSuccess();
    }

    /**
     * Replaces the session data and then re-sends the join result and status through
     * syncLiveStatus; a voip status of 0 or below closes audio talk first.
     */
    @Override
    public void onLiveRefresh(LoginResponseData loginResData) {
        this.loginResData = loginResData;
        //关闭语音通话
        if (loginResData != null && loginResData.getVoipInfo() != null) {
            if (loginResData.getVoipInfo().getStatus() <= 0)
                audioTalk.getAudioEvent().onCloseAudioTalk();
        }
        syncLiveStatus();
    }

    /**
     * loginResData must already exist, since confId is written into it unconditionally.
     */
    @Override
    public void onLiveStatus(int liveStatus, String confId) {
        loginResData.setConfId(confId);
        this.liveStatus = liveStatus;
        if (liveStatus == GSLiveEvent.YBLiveStatus.YBLiveStatus_Living) {
            // Only audience members and assistants ask the doc manager for the share type when the
            // room goes live.
            if (isSelfAudience() || isSelfAssistant()) {
                htmDocManager.getShareType(loginResData.getMeetingId());
            }
        }
        if (liveStatus == GSLiveEvent.YBLiveStatus.YBLiveStatus_Living) {
            // A negative start time is filled with the current time in seconds; for example,
            // System.currentTimeMillis() of 5000 gives 5.
            if (loginResData.getConfStartTime() < 0) {
                loginResData.setConfStartTime(System.currentTimeMillis() / 1000);
            }
        }
        liveEvent.onLiveStatus(liveStatus);
        //Live finished--live ended, end session
        if (liveStatus == GSLiveEvent.YBLiveStatus.YBLiveStatus_NotStart || liveStatus == GSLiveEvent.YBLiveStatus.YBLiveStatus_Expired) {
            _leave(GSLiveEvent.YBLeaveReason.YBLeaveReason_Live_Finish);
        }
    }

    /**
     * 拉流地址回调
     * @param pullStreamUrl
     */
    @Override
    public void onLivePullStreamUrl(PullStreamUrl pullStreamUrl){
        if (liveEvent != null){
            liveEvent.onLivePullStreamUrl(pullStreamUrl);
        }
    }

    /**
     * The socket flag is set even when isConnected is false; the web session is refreshed only
     * when already logged in and actually connected.
     */
    @Override
    public void onCCConnected(boolean isConnected) {
        joinChatRoomAfterWebSocketConnected();
        if (isLogin && isConnected) {
            onLiveReconnectSuccess();
        }
    }

    /**
     * resetStatus clears the chat-room and socket flags, so the next connect callback joins the
     * chat room again.
     */
    @Override
    public void onCCDisconnected() {
        if (isLogin) {
            liveEvent.onLiveReconnecting();
        }
        resetStatus();//重连后，再次进入聊天室和登录web
    }

    /**
     * Uses the session id stored by onCCLoginSuccess to refresh the web session after a reconnect.
     */
    private void onLiveReconnectSuccess() {
        httpManager.webRefresh(joinParam.getWebcastId(), joinParam.getSid());
    }

    @Override
    public void onLiveUserJoin(GSUserInfo userInfo) {
        if (liveEvent != null) {
            liveEvent.onUserJoin(userInfo);
        }
    }

    @Override
    public void onLiveUserLeave(GSUserInfo userInfo) {
        liveEvent.onUserLeave(userInfo);
    }

    @Override
    public void onAudienceJoin(GSAudience audience) {
        if (liveEvent != null) {
            liveEvent.onAudienceJoin(audience);
        }
    }

    @Override
    public void onAudienceLeave(GSAudience audience) {
        if (liveEvent != null) {
            liveEvent.onAudienceLeave(audience);
        }
    }

    @Override
    public void onAudienceRemoved(GSAudience audience) {
        if (liveEvent != null) {
            liveEvent.onAudienceRemoved(audience);
        }
    }

    @Override
    public void onAudienceUpdate(GSAudience audience) {
        if (liveEvent != null) {
            liveEvent.onAudienceUpdate(audience);
        }
    }

    @Override
    public void onAudienceNameChanged(GSAudience audience) {
        if (liveEvent != null) {
            liveEvent.onAudienceNameChanged(audience);
        }
    }

    @Override
    public GSShareVideoRender getShareVideoRender() {
        return shareVideoRender;
    }

    //自己的角色变更
    @Override
    public void onUpdateRole(int newRole) {
        if (loginResData == null) {
            return;
        }
        GSLog.d(TAG, "onUpdateRole() called with: newRole = [" + newRole + "] preRole = " + loginResData.getRole());
        loginResData.setRole(newRole);
        if (liveEvent != null) {
            liveEvent.onSelfRoleChange();
        }
    }

    @Override
    public void onUpdateName(String newName) {
        if (loginResData == null) {
            return;
        }
        GSLog.d(TAG, "onUpdateName() called with: newName = [" + newName + "] oldName = " + loginResData.getNickName());
        loginResData.setNickName(newName);
    }

    /**
     * The role is set from the join type the caller passed, not taken from the server; a type that
     * matches none of these branches keeps the role in the received data.
     */
    @Override
    public void onWebcastInfoResponseData(LoginResponseData loginResData) {
        this.loginResData = loginResData;
        if (joinParam != null) {
            if (joinParam.getType() == GSLiveEvent.YBLoginRoleType.YBLoginRoleType_ANCHOR) {
                this.loginResData.setRole(GSLiveEvent.YBUserRole.YBUserRole_ANCHOR);
            } else if (joinParam.getType() == GSLiveEvent.YBLoginRoleType.YBLoginRoleType_ASSISTANT) {
                this.loginResData.setRole(GSLiveEvent.YBUserRole.YBUserRole_ASSISTANT);
            } else if (joinParam.getType() == GSLiveEvent.YBLoginRoleType.YBLoginRoleType_GUEST) {
                this.loginResData.setRole(GSLiveEvent.YBUserRole.YBUserRole_GUEST);
            } else if (joinParam.getType() == GSLiveEvent.YBLoginRoleType.YBLoginRoleType_AUDIENCE) {
                this.loginResData.setRole(GSLiveEvent.YBUserRole.YBUserRole_AUDIENCE);
            } else if (joinParam.getType() == GSLiveEvent.YBLoginRoleType.YBLoginRoleType_SPECIAL_GUEST) {
                this.loginResData.setRole(GSLiveEvent.YBUserRole.YBUserRole_SPECIAL_GUEST);
            }
        }
    }

    /**
     * A duplicate id is ignored and raises no event, so the list holds each user once.
     */
    @Override
    public void addMsUserId(String userId) {
        if (msUserIds.contains(userId)) {
            return;
        }
        msUserIds.add(userId);
        onMsUserIdChange(userId, true);
    }

    /**
     * Unlike addMsUserId, the change event is raised even when the id was not in the list.
     */
    @Override
    public void removeMsUserId(String userId) {
        msUserIds.remove(userId);
        onMsUserIdChange(userId, false);
    }

    @Override
    public void onMcUserId(String mcUserId) {
        setMcUserId(mcUserId);
    }

    @Override
    public void onCVApiServer(String apiServer) {
        mLayoutApi.setCVApiServer(apiServer);
    }

    @Override
    public void onIntercutApiServer(String apiServer) {
        mLodApi.setIntercutApiServer(apiServer);
    }

    @Override
    public void onLiveTags(List<LiveRoomTags> tags) {
        if (liveEvent != null) {
            liveEvent.onLiveTags(tags);
        }
    }

    @Override
    public void onLiveIntroduce(String description) {
        if (liveEvent != null) {
            liveEvent.onLiveIntroduce(description);
        }
    }

    /**
     * Same null rule as setLiveSettingInfo; the UI is notified only when the setting was stored.
     */
    @Override
    public void onLiveSetting(BroadcastSettingInfo settingInfo) {
        GSLog.d(TAG, "onLiveSetting,settingInfo: "+ settingInfo);
        if (liveSettingInfo != null){
            if (settingInfo == null){
                return;
            }
        }
        liveSettingInfo = settingInfo;
        if (liveEvent != null) {
            liveEvent.onLiveSetting(settingInfo);
        }
    }

    /**
     * 登录成功
     *
     * @param loginMsg
     */
    @Override
    public void onLoginSuccess(final LoginResponseData loginMsg) {
        if (isJoinAborted.get()) {
            GSLog.w(TAG, "onLoginSuccess ignored, join aborted");
            return;
        }
        if (isLogin) {
            GSLog.w(TAG, "onLoginSuccess ignored, already logged in");
            return;
        }
        GSLog.i(TAG, "gsLogin end! onLoginSuccess!!!");
        isLogin = true;
        isJoining.set(false);
        // The host-users-duration flag is carried over from the data the old object held before it
        // is replaced; that value is not taken from the new login message.
        loginMsg.setHostUsersDuration(this.loginResData.isHostUsersDuration());
        this.loginResData = loginMsg;
        LogTracker.INSTANCE.setUserInfo(loginMsg.getUserId(), loginMsg.getCid(), loginMsg.getNickName());
        boolean chatRoomJoined = false;
        if (loginMsg != null && loginMsg.getToken() != null) {
            // The chat room is joined here only if the socket is already connected; otherwise
            // joinChatRoomAfterWebSocketConnected does it when the connection comes up.
            if (isWebSocketConnected) {
                joinChatRoom();
                chatRoomJoined = true;
            }
            String token = loginMsg.getToken();
            httpManager.setToken(token);
            mLayoutApi.ccpLoginOk(loginMsg);
            mLodApi.ccpLoginOk(loginMsg);
            GSHeartbeat.getInstance().startHeartbeat();
        }

        if (iamOperation != null) {
            iamOperation.onLoginSuccess();
        }
        // Doc events from RTM reach the doc manager from this point on.
        rtmEventHandler.setDocEvent(htmDocManager);
        // A chat-room join requested before this login and not repeated above is sent again now
        // that login data is complete.
        if (isStartJoinChatRoom && !chatRoomJoined) {
            joinChatRoom();
        }
        syncLiveStatus();
        StatsUtil.INSTANCE.collectStats(this);
        NetworkQualityMonitor.INSTANCE.start();
    }

    /**
     * Pushes the current session state to the UI: join result code 1, live status, tags, and the
     * record status for anyone who is not audience. It is also the point where iamOperation syncs
     * its own state.
     */
    private void syncLiveStatus() {
        liveStatus = loginResData.getLiveRoomStatus().getLiveStatus();
        if (liveEvent != null) {
            liveEvent.onJoinLive(1, "");
            liveEvent.onLiveStatus(liveStatus);
            liveEvent.onLiveTags(loginResData.getTags());

            int recordStatus = loginResData.getLiveRoomStatus().getRecordStatus();
            if (isNotAudience()) {
                liveEvent.onRecord(recordStatus);
            }
        }
        if (loginResData != null && loginResData.getVoipInfo() != null && audioTalk.getAudioEvent() != null) {
            GSLog.d("onAudioTalkEnable " + loginResData.getVoipInfo().getIsJoinVoip());
            // Audio talk is reported as enabled only when both enabled and isJoinVoip are 0;
            // enabled 0 with isJoinVoip 1 reports false. The video flag follows the same rule with
            // isJoinVideo.
            boolean isJoinVoip = loginResData.getVoipInfo().getEnabled() == 0 && loginResData.getVoipInfo().getIsJoinVoip() == 0;
            audioTalk.getAudioEvent().onAudioTalkEnable(isJoinVoip);
            boolean video = loginResData.getVoipInfo().getEnabled() == 0 && loginResData.getVoipInfo().getIsJoinVideo() == 0;
            audioTalk.getAudioEvent().onVideoVoipEnable(video);
        }
        // liveSettingInfo is dereferenced here without a check, so this relies on the join having
        // stored a setting.
        liveEvent.onUserConfig(liveSettingInfo.getIs_online_number() );
        if (liveSettingInfo.getIs_online_number()) {
            // With the online count shown, the total is fetched and handed to the UI; a failed
            // fetch is ignored and no count is sent.
            httpManager.getUserTotal(new BasicCallback<Integer>() {
                @Override
                public void onSuccess(Integer integer) {
                    if (liveEvent != null) {
                        liveEvent.onUserCount(integer);
                    }
                }

                @Override
                public void onFail(int i, String s) {

                }
            });
        }
        if (iamOperation != null) {
            iamOperation.syncLiveStatus();
        }
    }

    /**
     * 登录失败
     *
     * @param code
     * @param msg
     */
    @Override
    public void onLoginFail(int code, String msg) {
        if (isJoinAborted.get()) {
            GSLog.w(TAG, "onLoginFail ignored, join aborted, code=" + code);
            return;
        }
        GSLog.e(TAG, "gsLogin end! onLoginFail!!!");
        onJoinLiveFailure(code, msg);
    }

    /**
     * Called at join start, on disconnect and in exit, so the chat-room join always waits for a
     * fresh connection and login.
     */
    public void resetStatus() {
        this.isStartWebLogin = false;
        this.isStartJoinChatRoom = false;
        this.isWebSocketConnected = false;

    }

    /**
     * Created lazily from the context kept by init, with the RTC handler attached, so init must
     * have run before the first call.
     */
    @Override
    public RtcClient ysRtcClient() {
        if (rtcClient == null) {
            rtcClient = RtcClient.Companion.create(context, rtcEventHandler);
        }
        return rtcClient;
    }

    /**
     * Created lazily with the RTM handler attached once; later calls return the same client.
     */
    @Override
    public RtmClient ysRtmClient() {
        if (rtmClient == null) {
            rtmClient = RtmClient.Companion.createRtm(context);
            rtmClient.addEventHandler(rtmEventHandler);
        }
        return rtmClient;
    }


    @Override
    public LoginResponseData loginResponseData() {
        return loginResData;
    }

    //cc被踢出业务
    @Override
    public void onKickOut(String userId) {
        if (userId != null && userId.equals(getSelfUserId())) {
            _leave(GSLiveEvent.YBLeaveReason.YBLeaveReason_Kickout);
        }
    }

    //token过期
    @Override
    public void onWebTokenTimeout() {
        _leave(GSLiveEvent.YBLeaveReason.YBLeaveReason_timeout);
    }


    /**
     * 获取布局
     *
     * @param callback
     */
    public void getLayout(BasicCallback<HostSetting> callback) {
        if (joinParam != null) {
            httpManager.getLayout(joinParam.getWebcastId(), callback);
        } else {
            if (callback != null) {
                GSCallbackUtil.onFail(callback, -263263264, "not join", "getLayout");
            }
        }
    }

    /**
     * 修改布局
     *
     * @param layoutId
     * @param callback
     */
    public void changeLayout(int layoutId, BasicCallback<Boolean> callback) {
        if (checkMainControllCallback(callback, "changeLayout")) {
            if (joinParam != null) {
                httpManager.changeLayout(layoutId, callback);
            } else {
                if (callback != null) {
                    GSCallbackUtil.onFail(callback, -263263264, "not join", "changeLayout");
                }
            }
        }
    }

    /**
     * 录制开始/停止操作
     *
     * @param ctrlStatus
     * @param callback
     */
    public void record(GSLiveEvent.CtrlStatus ctrlStatus, BasicCallback callback) {
        if (checkMainControllCallback(callback, "record")) {
            if (joinParam != null) {
                httpManager.record(joinParam.getWebcastId(), ctrlStatus.getValue(), callback);
            } else {
                if (callback != null) {
                    GSCallbackUtil.onFail(callback, -263263264, "not join", "record");
                }
            }
        }
    }

    /**
     * 直播开始/暂停
     *
     * @param ctrlStatus
     * @param callback
     */
    public void webcast(GSLiveEvent.CtrlStatus ctrlStatus, final BasicCallback<Boolean> callback) {
        if (checkMainControllCallback(callback, "webcast")) {
            if (joinParam != null) {
                httpManager.webcast(joinParam.getWebcastId(), ctrlStatus.getValue(), callback);
            } else {
                if (callback != null) {
                    GSCallbackUtil.onFail(callback, -263263264, "not join", "webcast");
                }
            }
        }
    }

    //以下是角色相关的

    @Override
    public boolean isSelfAnchor() {
        return loginResData != null && loginResData.getRole() == GSLiveEvent.YBUserRole.YBUserRole_ANCHOR;
    }

    /**
     * Special guests count as non-audience through isSelfGuest; without login data every role
     * check returns false.
     */
    @Override
    public boolean isNotAudience() {
        return isSelfAnchor() || isSelfAssistant() || isSelfGuest();
    }

    @Override
    public boolean isSelfAudience() {
        return loginResData != null && loginResData.getRole() == GSLiveEvent.YBUserRole.YBUserRole_AUDIENCE;
    }

    @Override
    public boolean isSelfAssistant() {
        return loginResData != null && loginResData.getRole() == GSLiveEvent.YBUserRole.YBUserRole_ASSISTANT;
    }

    @Override
    public boolean isSelfGuest() {
        return loginResData != null && (loginResData.getRole() == GSLiveEvent.YBUserRole.YBUserRole_GUEST || loginResData.getRole() == GSLiveEvent.YBUserRole.YBUserRole_SPECIAL_GUEST);
    }

    @Override
    public boolean isSelfSpecialGuest() {
        return loginResData != null && loginResData.getRole() == GSLiveEvent.YBUserRole.YBUserRole_SPECIAL_GUEST;
    }

    /**
     * True only when the own user id equals mcUserId; after exit mcUserId is "", so a user with a
     * non-empty id is no longer host.
     */
    @Override
    public boolean isSelfMainControll() {
        return getSelfUserId() != null && getSelfUserId().equals(mcUserId);
    }

    /**
     * Uses getUserId, which returns "" when no login data exists.
     */
    @Override
    public boolean isSelfShowControll() {
        return msUserIds.contains(getUserId());
    }

    /**
     * Returns the internal list itself, so callers see later additions and removals and changes
     * they make affect hasShowControl.
     */
    public List<String> getMainShowControlUsers() {
        return msUserIds;
    }

    /**
     * 文档逻辑处理（各种文档的状态）
     *
     * @return
     */
    public IDocApi getDocApi() {
        return htmDocManager;
    }

    /**
     * 聊天区的相关处理
     *
     * @return
     */
    public IGSChatApi getChatApi() {
        return chatApi;
    }

    /**
     * 设置用户权限
     */
    public void setParticipantPower(List<GroupUserBaseInfo> users, RoomUserPermission permission, int enable) {
        ysRtcClient().setParticipantPower(users, permission, enable);
    }


    @Override
    public void onUserPermissionChanged(GroupUserBaseInfo user, RoomUserPermission permission, int enable) {
        liveEvent.onUserPermissionChanged(user, permission, enable);
    }


    /**
     * 推流状态变化
     */
    @Override
    public void onLivePushStreamChange(GSPushStreamMsg pushMsg) {
        if (liveEvent != null) {
            if (pushMsg.getUsed() == 0 && pushMsg.getStreamStatus() == 0) {   //分流切换
                GSLog.d("onLivePushStreamChange");
                if (pushMsg.getOpType() != 0) {
                    shareVideoRender.unSubscribeLiveVideo();
                } else {
                    shareVideoRender.subscribeLiveVideo();
                }
                liveEvent.onLiveVideoSourceSwitch(pushMsg.getOpType());
            } else if (pushMsg.getUsed() == 0 && pushMsg.getStreamStatus() == 1) {  //分流停止
                GSLog.d("onLivePushStreamStop");
                liveEvent.onLiveVideoSourceStop();
            }
        }
    }

    @Override
    public void onWatchConfig(WatchConfig watchConfig) {
        if (liveEvent != null){
            liveEvent.onWatchConfig(watchConfig);
        }
    }

    /**
     * Returns the result of GSCallbackUtil.checkMainControll for the current host state; callers
     * proceed only on true.
     */
    private boolean checkMainControllCallback(BaseFailCallback callback, String methodName) {
        return GSCallbackUtil.checkMainControll(isSelfMainControll(), callback, methodName);
    }

    public INoticeApi getNoticeApi() {
        return noticeApi;
    }

    public IGSRaffleApi getRaffleApi() {
        return raffleApi;
    }

    public IGSGiftApi getGiftApi() {
        return giftApi;
    }

    public IGSCountdownApi getCountdownApi() {
        return countdownApi;
    }

    public IGSGoodApi getGoodApi() {
        return mGoodApi;
    }

    public IGSPaperApi getPaperApi() {
        return mPaperApi;
    }

    public IGSAnswerApi getAnswerApi() {
        return mAnswerApi;
    }

    public IGSLodApi getLodApi() {
        return mLodApi;
    }


    public IGSPushStreamAPI getPushStreamAPI() {
        return mPushStreamAPI;
    }

    public IGSStreamApi getStreamApi() {
        return shareVideoRender;
    }

    public IGSVoipApi getVoipApi() {
        return mVoipApi;
    }

    public IGSLayoutAPI getLayoutApi() {
        return mLayoutApi;
    }

    public IGSPerTransferAPI getPerTransferAPI() {
        return mPerTransferAPI;
    }

    public void backgroundPlay(boolean isPlay){}


    /**
     * 获取观众列表
     *
     * @param count    每页大小（最大500）
     * @param offset   锚点
     * @param callback
     */
    public void getAudienceList(int count, String offset, Long deadline, final BasicCallback<List<GSAudience>> callback) {
        if (count > 500) {
            GSCallbackUtil.onFail(callback, 0, "一次最多只能申请不超过500条数据", "getAudienceList");
            return;
        }
        httpManager.getAudienceList(count, offset, deadline, callback);
    }

    /**
     * 获取管理员（主持、助理，专家）列表
     *
     * @param callback
     */
    public void getManagerList(final BasicCallback<List<GSAudience>> callback) {
        httpManager.getManagerList(callback);
    }

    /**
     * 踢人/踢观众
     *
     * @param clientId
     * @param callback
     */
    public void kickOutAudience(String clientId, final BasicCallback<Boolean> callback) {
        httpManager.kickOutAudience(clientId, joinParam.getWebcastId(), callback);
    }

    /**
     * 点名
     *
     * @param rollCallParam
     * @param callback
     */
    public void rollCall(RollCallParam rollCallParam, BasicCallback<Boolean> callback) {
        if (rollCallParam.duration < 10 || rollCallParam.duration > 999) {
            //提示：签到时长需要限定在10-999(秒)
            GSCallbackUtil.onFail(callback, 0, "签到时长需要限定在10-999(秒)", "rollCall");
            return;
        }

        httpManager.rollCall(rollCallParam, callback);
    }

    /**
     * 停止签到
     *
     * @param stopRollCallParam
     * @param callback
     */
    public void stopRollCall(StopRollCallParam stopRollCallParam, BasicCallback<Boolean> callback) {
        httpManager.stopRollCall(stopRollCallParam, callback);
    }

    /**
     * 获取点名数据
     *
     * @param activityId 签到活动id
     * @param callback
     */
    public void getRollCallResult(String activityId, BasicCallback<RollCallResultData> callback) {
        httpManager.getRollCallResult(activityId, callback);
    }

    /**
     * 获取电话连线信息
     *
     * @param callback
     */
    public void getPhoneConnectInfo(BasicCallback<GSPhoneConnectInfo> callback) {
        if (liveSettingInfo != null && liveSettingInfo.getIs_phone_connect()) {
            httpManager.getPhoneConnectInfo(callback);
        } else {
            GSCallbackUtil.onFail(callback, -263263256, "电话连线未开启", "getPhoneConnectInfo");
        }
    }

    @Override
    public LoginResponseData getData() {
        return loginResData;
    }

    /**
     * Unlike getSelfUserId, this also returns "" when the stored user id is null.
     */
    @Override
    public String getUserId() {
        return loginResData != null && loginResData.getUserId() != null ? loginResData.getUserId() : "";
    }

    @Override
    public GSHttpManager getHttpApi() {
        return httpManager;
    }


    @Override
    public RtmClient getRtmClient() {
        return ysRtmClient();
    }

    @Override
    public RtcClient getRtcClient() {
        return ysRtcClient();
    }

    /**
     * True only for the Living status; exit sets NotStart, so this is false after leave.
     */
    @Override
    public boolean isLiving() {
        return liveStatus == GSLiveEvent.YBLiveStatus.YBLiveStatus_Living;
    }

    @Override
    public GSJoinParam getJoinParam() {
        return joinParam;
    }

    @Override
    public GSAudioTalk getAudioTalk() {
        return audioTalk;
    }

    @Override
    public void onRefreshManagerUserList() {
        if (liveEvent != null) {
            liveEvent.onRefreshManagerUserList();
        }
    }

    @Override
    public void addModule(BaseModule module) {
        GSLog.d(TAG, "addModule:" + module);
    }

    @Override
    public GSLiveEvent getLiveEvent() {
        return liveEvent;
    }

    @Override
    public GSVideoEvent getVideoEvent() {
        return rtmEventHandler.getVideoEvent();
    }

    @Override
    public DocManager getHtmDocManager() {
        return htmDocManager;
    }

    public int getLiveStatus() {
        return liveStatus;
    }

    /**
     * Only the anchor sends the request; for other roles the callback is not invoked.
     */
    public void guestSeeAuth(boolean guestAuth, final BasicCallback<Boolean> callback) {
        if (isSelfAnchor()) {
            httpManager.guestSeeAuth(guestAuth, callback);
        }
    }

    /**
     * Before any login data exists the request is not sent and the callback is not invoked.
     */
    public void getCloudSetting(BasicCallback<CloudConfiger> callback) {
        if (loginResData != null) {
            httpManager.getCloudSetting(loginResData.getWebcastCid(), callback);
        }
    }

    /**
     * Reports the code to the UI and then runs the leave path with the JoinFail reason; since exit
     * sets the abort flag, later callbacks of this failed join are ignored.
     */
    @Override
    public void onJoinLiveFailure(int code, String msg) {
        GSLog.e(TAG, "[onJoinLiveFailure] code=" + code + ", msg=" + msg);
        if (liveEvent != null) {
            liveEvent.onJoinLive(code, msg);
        }
        _leave(GSLiveEvent.YBLeaveReason.YBLeaveReason_JoinFail);
    }

    /**
     * Reads liveSettingInfo without a check, so it needs a setting stored by the join.
     */
    public boolean isOnlyAudioLive() {
        return liveSettingInfo.getDefault_play_type() == 1;
    }

    @Override
    public void onAuth(String userId, List<String> list) {}
}
