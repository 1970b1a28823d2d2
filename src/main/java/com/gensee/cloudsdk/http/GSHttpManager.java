/*
 * Sends every HTTP request the live-room client makes through one process-wide singleton, which
 * builds URLs and JSON bodies and turns responses into callbacks. getServerList runs a location
 * lookup that can replace the default base domains. After that, appendUrl puts the YunBo, CVAC or
 * app-server domain in front of each relative path, reading the domain field at the moment of the
 * call. All requests go through a single IHttpClient, and setSid, setToken and setSessionToken
 * hand values to that same client. Most responses are parsed by the AbsYBHttpCallback or
 * AbsCVACHttpCallback helpers and passed to the caller's BasicCallback. Location, login, refresh,
 * heartbeat and room-info results are pushed to LiveInnerCallback instead, so it must be set
 * before those requests return.
 */
package com.gensee.cloudsdk.http;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.gensee.cloudsdk.core.GSHeartbeat;
import com.gensee.cloudsdk.core.GSLiveEvent;
import com.gensee.cloudsdk.entity.GSAudience;
import com.gensee.cloudsdk.entity.GSRewardRecordParam;
import com.gensee.cloudsdk.entity.GSUserDeviceInfo;
import com.gensee.cloudsdk.entity.GSUserInfo;
import com.gensee.cloudsdk.entity.answersheet.AnswerSheetQuestionRequestParamsVO;
import com.gensee.cloudsdk.entity.chat.GSChatMsg;
import com.gensee.cloudsdk.entity.joinparam.GSJoinParam;
import com.gensee.cloudsdk.entity.joinparam.GSPWDCheck;
import com.gensee.cloudsdk.entity.phoneconnect.GSPhoneConnectInfo;
import com.gensee.cloudsdk.entity.pushstream.PushStreamEditInfo;
import com.gensee.cloudsdk.entity.pushstream.PushStreamInfo;
import com.gensee.cloudsdk.entity.pushstream.PushStreamSettingInfo;
import com.gensee.cloudsdk.entity.raffle.RaffleParam;
import com.gensee.cloudsdk.entity.voip.VoipItemInfo;
import com.gensee.cloudsdk.http.bean.BaseCCResponse;
import com.gensee.cloudsdk.http.bean.BaseResponse;
import com.gensee.cloudsdk.http.bean.answersheet.AnswerSheetData;
import com.gensee.cloudsdk.http.bean.answersheet.AnswerSheetQuestionResult;
import com.gensee.cloudsdk.http.bean.countdown.CountdownInfo;
import com.gensee.cloudsdk.http.bean.gift.GiftBean;
import com.gensee.cloudsdk.http.bean.gift.GiftPayInfo;
import com.gensee.cloudsdk.http.bean.gift.RewardRecordData;
import com.gensee.cloudsdk.http.bean.good.GoodBean;
import com.gensee.cloudsdk.http.bean.good.GoodData;
import com.gensee.cloudsdk.http.bean.location.CCLocationBean;
import com.gensee.cloudsdk.http.bean.location.ServerAddress;
import com.gensee.cloudsdk.http.bean.login.BroadcastSettingInfo;
import com.gensee.cloudsdk.http.bean.login.ConfStatisticsInfo;
import com.gensee.cloudsdk.http.bean.login.LiveRoomTags;
import com.gensee.cloudsdk.http.bean.login.LoginResponseData;
import com.gensee.cloudsdk.http.bean.login.WatchConfig;
import com.gensee.cloudsdk.http.bean.login.pullstream.PullStreamUrl;
import com.gensee.cloudsdk.http.bean.notice.Notice;
import com.gensee.cloudsdk.http.bean.paper.PaperData;
import com.gensee.cloudsdk.http.bean.paper.PaperStatisticsDetail;
import com.gensee.cloudsdk.http.bean.praise.PraiseCountData;
import com.gensee.cloudsdk.http.bean.raffle.RaffleData;
import com.gensee.cloudsdk.http.bean.raffle.RaffleDataList;
import com.gensee.cloudsdk.http.bean.resource.ResourceData;
import com.gensee.cloudsdk.http.bean.rollcall.RollCallResultData;
import com.gensee.cloudsdk.http.bean.setting.CloudConfiger;
import com.gensee.cloudsdk.http.bean.setting.HostSetting;
import com.gensee.cloudsdk.http.bean.user.UserListData;
import com.gensee.cloudsdk.http.bean.user.UserOnlineTime;
import com.gensee.cloudsdk.http.callback.BasicCallback;
import com.gensee.cloudsdk.http.callback.ChatHistoryCallback;
import com.gensee.cloudsdk.http.callback.GiftListCallback;
import com.gensee.cloudsdk.http.callback.GoodListCallback;
import com.gensee.cloudsdk.http.callback.NoticeCallback;
import com.gensee.cloudsdk.http.callback.PushStreamListCallback;
import com.gensee.cloudsdk.http.callback.UploadCallback;
import com.gensee.cloudsdk.http.param.AnswerSheetParam;
import com.gensee.cloudsdk.http.param.LocationParam;
import com.gensee.cloudsdk.http.param.RaffleWinnerParam;
import com.gensee.cloudsdk.http.param.RewardParam;
import com.gensee.cloudsdk.http.param.RollCallParam;
import com.gensee.cloudsdk.http.param.StopRollCallParam;
import com.gensee.cloudsdk.http.param.paper.PaperParam;
import com.gensee.cloudsdk.util.GSCallbackUtil;
import com.gensee.cloudsdk.util.GSLog;
import com.gensee.cloudsdk.util.GSONUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The singleton also implements IUrlBuilder, so helpers such as FileUploadHelper can build YunBo
 * and CVAC URLs from the same domain fields without reaching into this class.
 */
public class GSHttpManager implements IUrlBuilder {
    /**
     * Log tag used by every GSLog call in this class that passes a tag.
     */
    private final static String TAG = "GSHttpManager";
    /**
     * Path and query appended to LOCATION_URL by getServerList; the same cmd value is also sent in
     * the request body.
     */
    private final static String LOCATION_URL_SUFFIX = "/login/location?cmd=lookup";

    /**
     * Base domain for YunBo endpoints. It starts as a built-in default and is replaced when the
     * location lookup returns a type 12 address. appendYunBoUrl, heartbeat, login and the document
     * referer header all read it at call time.
     */
    private String YUNBO_DOMAIN = "https://live.cloudlive.example";
    /**
     * Base domain for CVAC endpoints, replaced by a type 24 address from the location lookup and
     * read by appendCVACUrl at each call.
     */
    private String CVAC_DOMAIN  = "https://cvac.cloudlive.example:443";
    /**
     * Base domain for app-server endpoints, replaced by a type 13 address. That address gets an
     * https scheme added when it lacks one.
     */
    private String APPSERVER_DOMAIN = "https://appserver02.cloudlive.example";
    /**
     * 初始化配置的接入地址，可能是IP
     */
    private String LOCATION_URL  = "https://location.cloudlive.example";

    /**
     * Shared by anchorOrGuestCheck and pwdCheck; the two methods send different role types to it.
     */
    private final static String PWD_CHECK = "/ccp/monitor/v2/login/pwd_check";//校验密码

    /**
     * Queried with webcastId and confId as query parameters by getConfStatistics.
     */
    private static final String CCP_CONF_STATISTICS = "/ccp/statistics/v1/webcast/conf_statistics";//会议统计
    /**
     * The %s takes the confId; getUserJoinTime formats it without a Locale.
     */
    private static final String CCP_QUERY_USER_JOIN_TIME = "/ccp/statistics/v1/online//conf/user/time/%s";

    //返回码：yunbo码
    private static final int YUNBO_SUCCESS_CODE = 200;

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    private volatile static GSHttpManager instance;

    /**
     * Expects a bare host or host:port and always prepends https. A null or empty argument leaves
     * the current LOCATION_URL unchanged, and the resulting value is logged either way.
     */
    public void setLOCATION_URL(String url){
        if(!TextUtils.isEmpty(url) && !"".equals(url)) {
            LOCATION_URL = "https://" + url;
        }
        GSLog.d("setLOCATION_URL:"+LOCATION_URL);
    }

    public String getServerUrl(){
        String[] split = LOCATION_URL.split("://");
        String url = "location.cloudlive.example";
        if(split.length>=2){
            url = split[1];
        }

        return url;
    }

    /**
     * Returns the current YunBo domain, which may still be the default if the location lookup has
     * not succeeded yet.
     */
    public String getLiveServer() {
        return YUNBO_DOMAIN;
    }

    /**
     * Passes the session id to the shared client used by every request this manager sends.
     */
    public void setSid(String sid) {
        httpClient.setSid(sid);
    }

    /**
     * Passes the token to the shared client used by every request this manager sends.
     */
    public void setToken(String token) {
        httpClient.setToken(token);
    }

    /**
     * Must be called before getServerList, webLogin, webRefresh, doHeartbeat or getWebcastInfo get
     * a response, because their handlers call this callback without a null check.
     */
    public void setLiveInnerCallback(LiveInnerCallback liveInnerCallback) {
        this.liveInnerCallback = liveInnerCallback;
    }

    /**
     * Cancels all in-flight requests on the shared client. The singleton, its domains and the
     * heartbeat failure counter are kept, so the manager can be used again afterwards.
     */
    public void release() {
        if (httpClient != null) {
            httpClient.cancelAllRequest();
        }
    }

    /**
     * Lazily creates the single instance. The outer null check avoids locking on every call, and
     * the inner check stops two threads that both passed the first check from creating two
     * managers.
     */
    public static GSHttpManager getInstance() {
        if (instance == null) {
            synchronized (GSHttpManager.class) {
                if (instance == null) {
                    instance = new GSHttpManager();
                }
            }
        }
        return instance;
    }

    /**
     * One client for the whole process. Its sid, token and session token are set through this
     * manager and shared by all requests.
     */
    private final IHttpClient httpClient;
    /**
     * Receives login, room and server-address events. It is not final and may be replaced at any
     * time through setLiveInnerCallback.
     */
    private LiveInnerCallback liveInnerCallback;

    /**
     * Private so that getInstance is the only way to get a manager.
     */
    private GSHttpManager() {
        httpClient = new GSHttpClient();
    }
    ///////////////////////////////////////////////////////////////////////////
    // location
    ///////////////////////////////////////////////////////////////////////////

    public void getServerList(final String nickName, final BasicCallback<Boolean> callback) {
        // The lookup body carries the SDK's platform string, for example "Android/33", and an
        // empty string when nickName is null, so the server always receives the field.
        final String url = LOCATION_URL + LOCATION_URL_SUFFIX;

        LocationParam locationParam = new LocationParam(
                null, "lookup", "4.0",
                "", "phone", "Android/" + Build.VERSION.SDK_INT,
                nickName == null ? "" : nickName);
        Gson gson = new Gson();
        final String requestJson = gson.toJson(locationParam);

        // On success the handler overwrites the domain fields that later appendUrl calls read.
        // Requests built before this response arrives still use the previous domains.
        httpClient.post(url, IHttpClient.YUNBO_HEAD, requestJson, new IHttpCallback<String>() {
            @Override
            public void onSuccess(String respJson, HttpReqInfo reqInfo) {
                // Each returned address is matched by its type. Addresses of types not listed
                // below are ignored, and a later address of the same type overwrites an earlier
                // one.
                Gson gson = new Gson();
                CCLocationBean loginServerInfo = gson.fromJson(respJson, CCLocationBean.class);
                List<ServerAddress> serverAddresses = loginServerInfo.getServerAddress();
                for (int i = 0; i < serverAddresses.size(); i++) {
                    ServerAddress serverAddress = serverAddresses.get(i);
                    // 12: yunbo, 24: cvac, 18: cv api, 25: intercut api, 13: app server
                    if (serverAddress.getType() == 12) {
                        // The YunBo and CVAC addresses are stored as returned, with no scheme
                        // added, because appendUrl concatenates paths directly onto them.
                        YUNBO_DOMAIN = serverAddress.getAddr();
                    } else if (serverAddress.getType() == 24) {
                        CVAC_DOMAIN = serverAddress.getAddr();
                    } else if (serverAddress.getType() == 18) {
                        // CV and intercut API addresses are not kept here; they are only forwarded
                        // to the inner callback for other components to store.
                        liveInnerCallback.onCVApiServer(serverAddress.getAddr());
                    } else  if(serverAddress.getType() == 25){
                        liveInnerCallback.onIntercutApiServer(serverAddress.getAddr());
                    } else if (serverAddress.getType() == 13) {
                        APPSERVER_DOMAIN = serverAddress.getAddr();
                        if (!APPSERVER_DOMAIN.startsWith("http")) {
                            APPSERVER_DOMAIN = "https://" + APPSERVER_DOMAIN;
                        }
                    }
                }
                GSLog.i("getServerList onSuccess YUNBO_DOMAIN=" + YUNBO_DOMAIN + ",CVAC_DOMAIN=" + CVAC_DOMAIN);
                // The caller only learns that the lookup finished; the value passed is always
                // null.
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(String errorMsg, HttpReqInfo reqInfo) {
                // A transport failure is reported as a login failure to the inner callback only;
                // the callback passed to getServerList is not invoked on this path.
                liveInnerCallback.onLoginFail(-263263263, errorMsg);
                GSLog.e(TAG, "[getServerList] code=-263263263, msg=" + errorMsg);
            }
        });
    }
    ///////////////////////////////////////////////////////////////////////////
    // login
    ///////////////////////////////////////////////////////////////////////////
    private static final String WEB_LOGIN_URL = "/ccp/monitor/v2/live_login";
    /**
     * Defined alongside the login paths but not referenced by any method in this class.
     */
    private static final String WEB_LOGIN_OUT_URL = "/ccp-monitor-server/ccp/monitor/v2/logout";
    private static final String refresh = "/ccp/monitor/v2/webcast/user/refresh";
    private static final String GET_SPECIAL_GUEST = "/ccp/monitor/v2/webcast/user/special_guest/%s";
    private static final String SPECIAL_GUEST_NAME = "/ccp/monitor/v2/webcast/user/special_guest_name/%s";

    /**
     * 刷新token
     */
    public void webRefresh(String webcastId, String sid) {
        // Sent as GET query parameters to the refresh endpoint, which is resolved against the
        // current YunBo domain.
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("webcastId", webcastId);
        // The sid argument is sent under the parameter name sid.
        paramsMap.put("sid", sid);
        // The success handler parses the same body twice: once as a raw JsonObject for tags and
        // room settings, and once as LoginResponseData for the refreshed login data.
        httpClient.get(appendYunBoUrl(refresh), IHttpClient.YUNBO_HEAD, paramsMap, new IHttpCallback<String>() {
            @Override
            public void onSuccess(String resp, HttpReqInfo reqHeader) {
                //liveTags,liveIntroduce,broadcastSettingInfo
                JsonObject respJsonObj = new Gson().fromJson(resp, JsonObject.class);
                // A missing or non-200 code skips tag and setting delivery but still falls through
                // to the second parse below, which logs the error.
                int code = GSONUtil.getInt(respJsonObj, "code");
                if (code == YUNBO_SUCCESS_CODE) {
                    JsonObject dataObj = GSONUtil.getObj(respJsonObj, "data");
                    // When the tags array is absent, neither onLiveTags nor onLiveIntroduce is
                    // called. An empty array still calls onLiveTags with an empty list.
                    JsonArray tagsArr = GSONUtil.getArray(dataObj, "tags");
                    List<LiveRoomTags> liveRoomTagsList = new ArrayList<>();
                    if (tagsArr != null) {
                        for (JsonElement jsonElement : tagsArr) {
                            LiveRoomTags liveRoomTags = new Gson().fromJson(
                                    jsonElement,
                                    new TypeToken<LiveRoomTags>() {
                                    }.getType());
                            liveRoomTagsList.add(liveRoomTags);
                        }
                        liveInnerCallback.onLiveTags(liveRoomTagsList);//上花、点赞、房间切换等配置
                        // Only the first tag of type 1 supplies the introduction. For example,
                        // with tags of types [3, 1, 1] only the second tag's content is reported.
                        for (LiveRoomTags item : liveRoomTagsList) {
                            if (item.getType() == 1) {
                                String content = item.getContent();//会议简介
                                liveInnerCallback.onLiveIntroduce(content);
                                break;
                            }
                        }
                    }
                    // Room settings are reported only when the broadcastSettingInfo object exists;
                    // otherwise the previous settings are not touched.
                    JsonObject broadCastSettingInfoObj = GSONUtil.getObj(dataObj, "broadcastSettingInfo");
                    if (broadCastSettingInfoObj != null) {
                        BroadcastSettingInfo broadcastSettingInfo = new Gson().fromJson(
                                broadCastSettingInfoObj,
                                BroadcastSettingInfo.class);
                        liveInnerCallback.onLiveSetting(broadcastSettingInfo);//房间设置项
                    }
                }

                // The refreshed login data is delivered only on code 200; other codes are only
                // logged and do not raise a login failure.
                BaseResponse<LoginResponseData> baseResponse = AbsYBHttpCallback.parseYunBoResult(resp, LoginResponseData.class);
                if (baseResponse.getCode() == YUNBO_SUCCESS_CODE) {
                    liveInnerCallback.onLiveRefresh(baseResponse.data);
                } else {
                    GSLog.e(TAG, "[webRefresh] code="+baseResponse.getCode()+", msg="+baseResponse.getMsg());
                }
            }

            @Override
            public void onFail(String errorMsg, HttpReqInfo reqHeader) {
                GSLog.e(TAG, "webRefresh onFail errorMsg=" + errorMsg);
                // Only a transport failure in refresh is treated as a login failure.
                liveInnerCallback.onLoginFail(-263263263, errorMsg);
            }
        });
    }

    /**
     * 登录ccp
     */
    public void webLogin(GSJoinParam gsJoinParam) {
        // Built directly from YUNBO_DOMAIN, so getServerList should finish before login. Otherwise
        // the built-in default domain is used.
        String url = YUNBO_DOMAIN + WEB_LOGIN_URL;
        Gson gson = new Gson();
        String requestJson = gson.toJson(gsJoinParam);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, requestJson, new IHttpCallback<String>() {
            @Override
            public void onSuccess(String resp, HttpReqInfo reqHeader) {
                BaseResponse<LoginResponseData> baseResponse = AbsYBHttpCallback.parseYunBoResult(resp, LoginResponseData.class);
                if (baseResponse.getCode() == YUNBO_SUCCESS_CODE) {
                    LoginResponseData loginResponseData = baseResponse.data;
                    // The pull-stream URL field holds a JSON document encoded as a string. It is
                    // parsed again, and its inner "data" object becomes the PullStreamUrl.
                    String pullStreamUrl = loginResponseData.getPullStreamUrl();

                    JsonObject urlObj = new Gson().fromJson(pullStreamUrl, JsonObject.class);
                    // When the nested document has no "data" object, no pull-stream event is sent,
                    // but tags and login success are still reported.
                    JsonObject dataObj = GSONUtil.getObj(urlObj,"data");
                    if (dataObj != null) {
                        PullStreamUrl streamUrl = new Gson().fromJson(dataObj, PullStreamUrl.class);
                        liveInnerCallback.onLivePullStreamUrl(streamUrl);
                    }

                    // Events reach the inner callback in a fixed order: pull-stream URL, tags,
                    // then login success. Listeners can therefore rely on the stream URL being
                    // known before onLoginSuccess.
                    liveInnerCallback.onLiveTags(loginResponseData.getTags());
                    GSLog.i(TAG, "webLogin loginResponseData = " + loginResponseData);
                    GSLog.i(TAG, "webLogin pullStreamUrl=" + pullStreamUrl);
                    liveInnerCallback.onLoginSuccess(loginResponseData);
                } else {//err
                    // A server-side error passes the server's own code and message on, unlike
                    // transport failures, which use a fixed code.
                    liveInnerCallback.onLoginFail(baseResponse.getCode(), baseResponse.getMsg());
                    GSLog.e(TAG, "[webLogin] code="+baseResponse.getCode()+", msg="+baseResponse.getMsg());
                }

            }

            @Override
            public void onFail(String errorMsg, HttpReqInfo reqHeader) {
                GSLog.e(TAG, "webLogin onFail errorMsg=" + errorMsg);
                liveInnerCallback.onLoginFail(-263263263, errorMsg);
            }
        });
    }

    /**
     * The special guest id is formatted into the path; the response data is parsed as a plain
     * String.
     */
    public void getSpecialGuestName(String specialGuestId, final BasicCallback<String> callback) {
        String path = String.format(Locale.getDefault(), SPECIAL_GUEST_NAME, specialGuestId);
        String url = appendYunBoUrl(path);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.objCallback(callback, String.class));
    }

    /**
     * 主播或嘉宾口令校验，返回角色
     */
    public void anchorOrGuestCheck(String passCode, String webcastId, String specialGuestId, final BasicCallback<Integer> callback) {
        // The request always uses the anchor role type whatever role the pass code belongs to, and
        // the role the server reports is returned.
        GSPWDCheck pwdCheck = new GSPWDCheck();
        pwdCheck.setType(GSLiveEvent.YBLoginRoleType.YBLoginRoleType_ANCHOR);
        pwdCheck.setWebcastId(webcastId);
        pwdCheck.setPassCode(passCode);
        pwdCheck.setSpecialGuestId(specialGuestId);
        String url = appendYunBoUrl(PWD_CHECK);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, new Gson().toJson(pwdCheck), new AbsYBHttpCallback<Integer>(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo reqHeader) {
                BaseResponse<JsonObject> baseResponse = parseYunBoResult(respJson, JsonObject.class);
                if (isNoErr(baseResponse, reqHeader)) {
                    // Only the integer "role" from the response data is passed to the caller; a
                    // missing field gives GSONUtil's default.
                    onOk(GSONUtil.getInt(baseResponse.getData(), "role"));
                }
            }
        });
    }

    /**
     * 密码校验，校验结果的角色需与请求的类型一致
     */
    public void pwdCheck(GSPWDCheck pwdCheck, final BasicCallback<JsonObject> callback) {
        // The clone keeps the requested type, because the caller's own object is changed in place
        // just below before it is serialized.
        final GSPWDCheck origin = pwdCheck.clone();
        // Special guests are checked against the server as guests, so the request body carries the
        // guest type.
        if (pwdCheck.getType() == GSLiveEvent.YBLoginRoleType.YBLoginRoleType_SPECIAL_GUEST) {
            pwdCheck.setType(GSLiveEvent.YBLoginRoleType.YBLoginRoleType_GUEST);
        }
        String url = appendYunBoUrl(PWD_CHECK);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, new Gson().toJson(pwdCheck), new AbsYBHttpCallback<JsonObject>(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo reqHeader) {
                BaseResponse<JsonObject> baseResponse = parseYunBoResult(respJson, JsonObject.class);
                if (isNoErr(baseResponse, reqHeader)) {
                    JsonObject data = baseResponse.getData();
                    boolean result = GSONUtil.getBoolean(data, "result");
                    int role = GSONUtil.getInt(data, "role");
                    // Success needs both a true result and a returned role equal to the original
                    // requested type. For example, a special-guest request sent as guest succeeds
                    // only if the server answers with the special-guest role.
                    if (result && role == origin.getType()) {
                        onOk(data);
                    } else {
                        // A mismatched role or a false result is reported through the same failure
                        // path as server errors, with a fixed code and message.
                        onFailRet(-263263247, "密码校验失败", reqHeader);
                    }
                }
            }
        });
    }

    /**
     * 会议统计信息
     */
    public void getConfStatistics(String webcastId, String confId, BasicCallback<ConfStatisticsInfo> callback) {
        // Both ids are sent as GET query parameters; the response is mapped to ConfStatisticsInfo.
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("webcastId", webcastId);
        paramsMap.put("confId", confId);
        String url = appendYunBoUrl(CCP_CONF_STATISTICS);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, paramsMap, AbsYBHttpCallback.objCallback(callback, ConfStatisticsInfo.class));
    }

    /**
     * 查询用户在线时长，userIds以逗号拼接
     */
    public void getUserJoinTime(String confId, List<String> userIds, final BasicCallback<List<UserOnlineTime>> callback) {
        // String.format without a Locale, unlike most path formatting here; with a %s argument the
        // result does not depend on the Locale.
        String path = String.format(CCP_QUERY_USER_JOIN_TIME, confId);
        JSONObject jsonObject = new JSONObject();
        // Every id is followed by a comma, so ["a", "b"] is sent as "a,b," and an empty list is
        // sent as "".
        StringBuilder sb = new StringBuilder();
        // A null userIds list throws here before any request is made.
        for (int i = 0; i < userIds.size(); i++) {
            sb.append(userIds.get(i));
            sb.append(",");
        }
        try {
            jsonObject.put("userIds", sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = appendYunBoUrl(path);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, jsonObject.toString(), new AbsYBHttpCallback<List<UserOnlineTime>>(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo reqHeader) {
                Type type = new TypeToken<List<UserOnlineTime>>() {
                }.getType();
                // A TypeToken is needed because a generic List cannot be passed as a Class; the
                // unchecked cast below relies on the parser honouring that type.
                BaseResponse baseResponse = parseYunBoResult(respJson, new Type[]{type});
                if (isNoErr(baseResponse, reqHeader)) {
                    onOk((List<UserOnlineTime>) baseResponse.data);
                }
            }
        });
    }
    ///////////////////////////////////////////////////////////////////////////
    // heartbeat
    ///////////////////////////////////////////////////////////////////////////
    private final static String HEARTBEAT_URL = "/ccp/user/v1/heartbeat";


    /**
     * Counts heartbeat transport failures in a row. It is created lazily on the first response and
     * shared across heartbeats because this manager is a singleton.
     */
    private AtomicInteger tokenFailCount;

    /**
     * 心跳 无回调
     */
    public void doHeartbeat() {
        // The heartbeat sends an empty body. Identity comes from whatever the shared client
        // attaches, such as the sid and token set earlier.
        String url = YUNBO_DOMAIN + HEARTBEAT_URL;
        httpClient.post(url, IHttpClient.YUNBO_HEAD, "", new IHttpCallback<String>() {
            @Override
            public void onSuccess(String resp, HttpReqInfo reqHeader) {
                // The code is read straight from the body without the YunBo parsing helper,
                // because the heartbeat only needs the code and message.
                BaseResponse<Void> baseResponse = new Gson().fromJson(resp, BaseResponse.class);
                // A non-200 code reports a token timeout right away but does not stop the
                // heartbeat, so the next beat may report it again.
                if (baseResponse.getCode() != YUNBO_SUCCESS_CODE) {
                    GSLog.e(TAG, "[doHeartbeat] code="+baseResponse.getCode()+", msg="+baseResponse.getMsg());
                    liveInnerCallback.onWebTokenTimeout();
                }
                if (tokenFailCount == null) {
                    tokenFailCount = new AtomicInteger(0);
                }
                // Any HTTP response, even one with an error code, counts as contact with the
                // server and clears the run of transport failures.
                tokenFailCount.set(0);
            }

            @Override
            public void onFail(String errorMsg, HttpReqInfo reqHeader) {
                if (tokenFailCount == null) {
                    tokenFailCount = new AtomicInteger(0);
                }
                // The counter is atomic because responses may arrive on different threads.
                int failCount = tokenFailCount.addAndGet(1);
                // Six failures in a row stop the heartbeat, report a token timeout and reset the
                // count. For example, five failures then one response resets to 0, and the next
                // six failures trigger the timeout.
                if (failCount >= 6) {
                    GSHeartbeat.getInstance().stopHeartbeat();
                    GSLog.e(TAG, "[doHeartbeat] failed " + failCount + " times continuously, webTokenTimeout kickout");
                    liveInnerCallback.onWebTokenTimeout();
                    tokenFailCount.set(0);
                }
                GSLog.i(TAG, "doHeartbeat ,onFail errorMsg=" + errorMsg);
            }
        });

    }

    ///////////////////////////////////////////////////////////////////////////
    // user total
    ///////////////////////////////////////////////////////////////////////////
    private static final String USER_TOTAL_URL = "/ccp-monitor-server/ccp/monitor/v1/webcast/total";

    /**
     * 在线用户数（总数、按分组）
     */
    public void getUserTotal(final BasicCallback<Integer> basicCallback) {
        // The response data is read as a single Integer.
        String url = appendYunBoUrl(USER_TOTAL_URL);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.objCallback(basicCallback, Integer.class));
    }

    ///////////////////////////////////////////////////////////////////////////
    // contract case
    ///////////////////////////////////////////////////////////////////////////
    private static final String CONTRACT_URL = "/ccp-monitor-server/ccp/monitor/v2/contract/";

    /**
     * 查询合同状态，仅在失败时打印日志
     */
    public void getContractStatus(String webcastId) {
        // webcastId goes both into the path and into the query string.
        HashMap<String, Object> stringObjectHashMap = new HashMap<>();
        stringObjectHashMap.put("webcastId", webcastId);
        // appendYunBoUrl joins its arguments with no separator; CONTRACT_URL ends with a slash, so
        // the id becomes the last path segment.
        String url = appendYunBoUrl(CONTRACT_URL, webcastId);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, stringObjectHashMap, new IHttpCallback<String>() {
            // The response body is ignored; only a transport failure is logged, as a warning, and
            // nothing is reported to any caller.
            @Override
            public void onSuccess(String s, HttpReqInfo reqInfo) {

            }

            @Override
            public void onFail(String errorMsg, HttpReqInfo reqInfo) {
                GSLog.w(TAG, "[getContractStatus] code=-263263263, msg="+errorMsg);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // chat
    ///////////////////////////////////////////////////////////////////////////
    private static final String CHAT_LIST_URL = "/ccp-monitor-server/ccp/monitor/v1/chat/public/list";
    private static final String PRAISE_COUNT_URL = "/ccp/handler/v2/praise/count";
    private static final String PRAISE_URL = "/ccp/receiver/v1/praise";

    /**
     * 获取公聊消息
     */
    public void getChatPublicList(String roomId, int topSize, String minObjectId, final ChatHistoryCallback callback) {
        // Pagination is by minObjectId, presumably the smallest message id the caller already
        // holds, together with topSize as the page size.
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("roomId", roomId);
        paramsMap.put("topSize", topSize);
        // A null minObjectId is still placed in the map; how the client encodes a null value
        // depends on IHttpClient.
        paramsMap.put("minObjectId", minObjectId);
        paramsMap.put("cmd", "1701");//chat history
        String url = appendYunBoUrl(CHAT_LIST_URL);
        // The data is parsed as a List of GSChatMsg, so ChatHistoryCallback receives typed
        // messages.
        Type type = new TypeToken<List<GSChatMsg>>() {
        }.getType();
        httpClient.get(url, IHttpClient.YUNBO_HEAD, paramsMap, AbsYBHttpCallback.objCallback(callback, type));
    }


    /**
     * 点赞数量
     */
    public void getPraiseCount(final BasicCallback<Integer> callback) {
        // Although it only reads a count, this endpoint is called with POST and an empty body.
        String url = appendYunBoUrl(PRAISE_COUNT_URL);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, "", new AbsYBHttpCallback<Integer>(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo reqHeader) {
                // Only the praiseCount field of the response data reaches the caller, as a plain
                // int.
                BaseResponse<PraiseCountData> baseResponse = parseYunBoResult(respJson, PraiseCountData.class);
                if (isNoErr(baseResponse, reqHeader)) {
                    PraiseCountData praiseCountData = baseResponse.getData();
                    int praiseCount = praiseCountData.getPraiseCount();
                    onOk(praiseCount);
                }
            }
        });
    }

    /**
     * 点赞
     */
    public void praise(int praiseCount, final BasicCallback<Boolean> callback) {
        // Sends {"praiseCount": n} as the body; success or failure maps to a Boolean through the
        // shared helper.
        String requestJson = getRequestJson("praiseCount", praiseCount);
        String url = appendYunBoUrl(PRAISE_URL);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, requestJson, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * Used by getChatAuditList; defined here, before the section it belongs to.
     */
    private static final String PATH_CHAT_AUDIT_LIST = "/ccp-monitor-server/ccp/monitor/v1/chat/public/audit/list";
    ///////////////////////////////////////////////////////////////////////////
    // live setting
    ///////////////////////////////////////////////////////////////////////////
    private static final String WEBCAST_URL = "/ccp/monitor/v2/webcast/";

    /**
     * 会议信息获取
     */
    public void getWebcastInfo(String webcastId, final BasicCallback<Boolean> callback) {
        // webcastId is appended directly to WEBCAST_URL, which ends with a slash, so the id
        // becomes the last path segment.
        String path = WEBCAST_URL + webcastId;
        httpClient.get(appendYunBoUrl(path), IHttpClient.YUNBO_HEAD, null, new IHttpCallback<String>() {
            @Override
            public void onSuccess(String resp, HttpReqInfo reqHeader) {
                //liveTags,liveIntroduce,broadcastSettingInfo
                JsonObject respJsonObj = new Gson().fromJson(resp, JsonObject.class);
                // Only a 200 code reaches the callbacks below; any other code goes to the caller's
                // onFail with the server's message.
                int code = GSONUtil.getInt(respJsonObj, "code");
                if (code == YUNBO_SUCCESS_CODE) {
                    JsonObject dataObj = GSONUtil.getObj(respJsonObj, "data");
                    // Tag handling matches webRefresh: the full list is reported first, then the
                    // first type 1 tag's content as the introduction.
                    JsonArray tagsArr = GSONUtil.getArray(dataObj, "tags");
                    List<LiveRoomTags> liveRoomTagsList = new ArrayList<>();
                    if (tagsArr != null) {
                        for (JsonElement jsonElement : tagsArr) {
                            LiveRoomTags liveRoomTags = new Gson().fromJson(
                                    jsonElement,
                                    new TypeToken<LiveRoomTags>() {
                                    }.getType());
                            liveRoomTagsList.add(liveRoomTags);
                        }
                        liveInnerCallback.onLiveTags(liveRoomTagsList);//上花、点赞、房间切换等配置
                        for (LiveRoomTags item : liveRoomTagsList) {
                            if (item.getType() == 1) {
                                String content = item.getContent();//会议简介
                                liveInnerCallback.onLiveIntroduce(content);
                                break;
                            }
                        }
                    }
                    // Settings are sent only when present, just as in webRefresh.
                    JsonObject broadCastSettingInfoObj = GSONUtil.getObj(dataObj, "broadcastSettingInfo");
                    if (broadCastSettingInfoObj != null) {
                        BroadcastSettingInfo broadcastSettingInfo = new Gson().fromJson(
                                broadCastSettingInfoObj,
                                BroadcastSettingInfo.class);
                        liveInnerCallback.onLiveSetting(broadcastSettingInfo);//房间设置项
                    }

                    // A fresh LoginResponseData is filled with only the fields this endpoint
                    // returns; the others stay at their defaults, so it is not a full login
                    // result.
                    LoginResponseData loginResponseData = new LoginResponseData();
                    loginResponseData.setMeetingId(GSONUtil.getString(dataObj, "meetingId"));
                    loginResponseData.setType(GSONUtil.getInt(dataObj, "type"));
                    loginResponseData.setTitle(GSONUtil.getString(dataObj, "title"));
                    loginResponseData.setStart_time(GSONUtil.getLong(dataObj, "start_time"));
                    // Both currentTime and allowedEntryTime come from this response; a missing
                    // field gives GSONUtil's default for a long.
                    long currentTime = GSONUtil.getLong(dataObj,"currentTime");
                    long time = GSONUtil.getLong(dataObj,"allowedEntryTime");
                    loginResponseData.setCurrentTime(currentTime);
                    loginResponseData.setAllowedEntryTime(time);
                    boolean hostUsersDuration = GSONUtil.getBoolean(dataObj, "hostUsersDuration");
                    int cameraResolution = GSONUtil.getInt(dataObj, "cameraResolution");
                    loginResponseData.setHostUsersDuration(hostUsersDuration);
                    loginResponseData.setCameraResolution(cameraResolution);
                    // Events follow a fixed order: tags, introduction, settings, webcast info,
                    // watch config, and finally the caller's success.
                    liveInnerCallback.onWebcastInfoResponseData(loginResponseData);

                    // A missing watchConfig makes Gson return null, which is still passed on to
                    // onWatchConfig.
                    WatchConfig watchConfig = new Gson().fromJson(dataObj.get("watchConfig"), WatchConfig.class);
                    liveInnerCallback.onWatchConfig(watchConfig);
                    // callback is used without a null check on every path here, so callers must
                    // pass one.
                    callback.onSuccess(true);
                }else {
                    // The server's code and msg are passed on unchanged.
                    callback.onFail(code,GSONUtil.getString(respJsonObj,"msg"));
                }
            }

            @Override
            public void onFail(String errorMsg, HttpReqInfo reqHeader) {
                GSLog.e(TAG, "[getWatchConfig] code=-263263263, msg="+errorMsg);
                // Transport failures use a fixed code here, the same code the login paths use.
                callback.onFail(-263263263, errorMsg);
            }
        });
    }

    /**
     * The first %s takes the webcastId and the second the userToken.
     */
    private final static String KICKOUT_USER_AUDIENCE = "/ccp/monitor/v2/webcast/%s/user/%s";
    /**
     * The POST carries no body; the cast picks the map-based overload of post when passing null.
     */
    public void kickOutAudience(String userToken, String webcastId, final BasicCallback<Boolean> callback) {
        String path = String.format(KICKOUT_USER_AUDIENCE, webcastId, userToken);
        String url = appendYunBoUrl(path);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, (Map<String, Object>) null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    ///////////////////////////////////////////////////////////////////////////
    // room info
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 获取用户设备信息
     * @param userToken
     * @param callback
     */
    public void getUserDeviceInfo(String userToken, BasicCallback<GSUserDeviceInfo> callback) {
        // The user token is formatted into the path; String.format without a Locale is fine for a
        // %s argument.
        String path = String.format("/ccp/monitor/v1/webcast/user/uid/%s", userToken);
        String url = appendYunBoUrl(path);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.objCallback(callback, GSUserDeviceInfo.class));
    }

    /**
     * Formatted with the webcastId; the response is mapped to HostSetting.
     */
    private static final String LAYOUT_URL = "/ccp/monitor/v2/webcast/%s/host/setting";

    /**
     * Reads the host's layout setting for the given webcast.
     */
    public void getLayout(String webcastId, BasicCallback<HostSetting> callback) {
        String path = String.format(Locale.getDefault(), LAYOUT_URL, webcastId);
        String url = appendYunBoUrl(path);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.objCallback(callback, HostSetting.class));
    }

    /**
     * The layout type is formatted as a decimal integer in the path.
     */
    private static final String CHANGE_LAYOUT_URL = "/ccp/monitor/v2/webcast/doc_or_video/audience/%d";

    /**
     * A GET whose result maps to a Boolean through the shared helper.
     */
    public void changeLayout(int layoutType, BasicCallback<Boolean> callback) {
        String path = String.format(Locale.getDefault(), CHANGE_LAYOUT_URL, layoutType);
        String url = appendYunBoUrl(path);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * The userToken argument is sent as the "name" query parameter, together with the page and
     * page size.
     */
    public void getUserList(String userToken, int page, int pageSize, BasicCallback<UserListData> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("name", userToken);
        params.put("pageNo", page);
        params.put("pageSize", pageSize);
        String url = appendYunBoUrl(USER_LIST_URL);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, params, AbsYBHttpCallback.objCallback(callback, UserListData.class));
    }

    /**
     * Declared after its use in getUserList; as a compile-time constant it is still resolved
     * correctly.
     */
    private final static String USER_LIST_URL = "/ccp-monitor-server/ccp/monitor/v1/webcast/user/list";

    /**
     * Same list type as the public chat history, but with no minObjectId cursor.
     */
    public void getChatAuditList(String roomId, int topSize, ChatHistoryCallback callback) {
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("roomId", roomId);
        paramsMap.put("topSize", topSize);
        String url = appendYunBoUrl(PATH_CHAT_AUDIT_LIST);
        Type type = new TypeToken<List<GSChatMsg>>() {
        }.getType();
        httpClient.get(url, IHttpClient.YUNBO_HEAD, paramsMap, AbsYBHttpCallback.objCallback(callback, type));
    }

    ///////////////////////////////////////////////////////////////////////////
    // record action
    ///////////////////////////////////////////////////////////////////////////
    //会议录制
    private static final String PATH_RECORD = "/ccp/monitor/v2/webcast/%s/record/%d";

    /**
     * ctrlStatus is written into the path as a decimal integer; the POST has no body.
     */
    public void record(String webcastId, int ctrlStatus, BasicCallback<Boolean> callback) {
        String path = String.format(Locale.getDefault(), PATH_RECORD, webcastId, ctrlStatus);
        String url = appendYunBoUrl(path);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, (Map) null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * The webcastId appears in the path and again in the body map.
     */
    private static final String PATH_WEBCAST = "/ccp/monitor/v2/webcast/%s/state";

    /**
     * Sends webcastId and state in the request map to change the webcast's state.
     */
    public void webcast(String webcastId, int state, BasicCallback<Boolean> callback) {
        String path = String.format(Locale.getDefault(), PATH_WEBCAST, webcastId);
        String url = appendYunBoUrl(path);
        Map<String, Object> map = new HashMap<>();
        map.put("webcastId", webcastId);
        map.put("state", state);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, map, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }
    ///////////////////////////////////////////////////////////////////////////
    // guest
    ///////////////////////////////////////////////////////////////////////////
    private static final String USER_AUDIENCE = "/ccp/monitor/v2/webcast/user/audience";

    /**
     * sortId is sent only when not null, so the first page can be requested without one.
     * startToken is always sent as "name".
     */
    public void getAudienceList(int size, String startToken, Long sortId, BasicCallback<List<GSAudience>> callback) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("count", size);
        map.put("name", startToken);
        // Checked for null here because a boxed Long parameter may be absent.
        if (sortId != null) {
            map.put("sortId", sortId);
        }
        String url = appendYunBoUrl(USER_AUDIENCE);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, map, new AbsYBHttpCallback<List<GSAudience>>(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo reqHeader) {
                // The user list sits under data.userState rather than directly in data.
                BaseResponse<JsonObject> baseResponse = parseYunBoResult(respJson, JsonObject.class);
                if (isNoErr(baseResponse, reqHeader)) {
                    JsonObject data = baseResponse.getData();
                    // Null data ends the handler without calling the callback on either path.
                    if (data != null) {
                        JsonArray userState = GSONUtil.getArray(data, "userState");
                        List<GSAudience> gsAudiences = new Gson().fromJson(userState, new TypeToken<ArrayList<GSAudience>>() {
                        }.getType());
                        onOk(gsAudiences);
                    }
                }
            }
        });
    }

    /**
     * Returns non-audience users; the response is parsed the same way as getAudienceList.
     */
    private static final String USER_WITH_OUT_AUDIENCE = "/ccp/monitor/v2/webcast/user/with_out_audience";
    /**
     * Uses the same userState extraction as getAudienceList, with no paging parameters.
     */
    public void getManagerList(final BasicCallback<List<GSAudience>> callback) {
        String url = appendYunBoUrl(USER_WITH_OUT_AUDIENCE);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null,
                new AbsYBHttpCallback<List<GSAudience>>(callback) {
                    @Override
                    public void onSuccess(String respJson, HttpReqInfo reqHeader) {
                        BaseResponse<JsonObject> baseResponse = parseYunBoResult(respJson, JsonObject.class);
                        if (isNoErr(baseResponse, reqHeader)) {
                            JsonObject data = baseResponse.getData();
                            if (data != null) {
                                JsonArray userState = GSONUtil.getArray(data, "userState");
                                List<GSAudience> audiences = new Gson().fromJson(userState, new TypeToken<ArrayList<GSAudience>>() {
                                }.getType());
                                onOk(audiences);
                            }
                        }
                    }
                });
    }

    /**
     * The %s takes the room token.
     */
    private final static String AUTHORITY_TACK_BACK_MAIN_CONTROL = "/ccp/monitor/v2/authority/take_back_main_control/%s";

    /**
     * GET with the room token in the path; result maps to a Boolean.
     */
    public void authorityTackBackMainControl(String roomToken, BasicCallback<Boolean> callback) {
        String path = String.format(AUTHORITY_TACK_BACK_MAIN_CONTROL, roomToken);
        String url = appendYunBoUrl(path);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * The %s takes the room token; the path segment is spelled "tack_back_show".
     */
    private final static String AUTHORITY_TACK_BACK_SHOW = "/ccp/monitor/v2/authority/tack_back_show/%s";

    /**
     * Same request pattern as authorityTackBackMainControl, using a different path.
     */
    public void authorityTackBackShow(String roomToken, BasicCallback<Boolean> callback) {
        String path = String.format(AUTHORITY_TACK_BACK_SHOW, roomToken);
        String url = appendYunBoUrl(path);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * No path parameters; identity and password travel in the JSON body.
     */
    private final static  String AUTHORITY_SNATCH_MAIN_CONTROL = "/ccp/monitor/v2/authority/snatch_main_control";

    /**
     * The host password and webcastId are sent as a JSON object built by Gson from a String map.
     */
    public void authoritySnatchMainControl(String hostPwd, String webcastId, BasicCallback<Boolean> callback) {
        String url = appendYunBoUrl(AUTHORITY_SNATCH_MAIN_CONTROL);
        HashMap<String, String> map = new HashMap<>();
        map.put("hostPwd", hostPwd);
        map.put("webcastId", webcastId);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, new Gson().toJson(map), AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * The %s takes the room token.
     */
    private final static String MAIN_CONTROL_BACK = "/ccp/monitor/v2/authority/give_main_control_back/%s";

    /**
     * GET with the room token in the path; result maps to a Boolean.
     */
    public void mainControlBack(String roomToken, BasicCallback<Boolean> callback) {
        String path = String.format(MAIN_CONTROL_BACK, roomToken);
        String url = appendYunBoUrl(path);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * Not referenced by any method in this class.
     */
    private final static String AUTHORITY = "/ccp/monitor/v2/authority/%s";

    /**
     * The first %s takes the invoking user's token and the second the target user's token.
     */
    private final static String AUTHORITY_GIVE_SHOW = "/ccp/monitor/v2/authority/give_show/%s/%s";

    /**
     * Both tokens go into the path in that order; nothing is sent in a body.
     */
    public void authorityGiveShow(String invokeUserToken, String toUserToken, BasicCallback<Boolean> callback) {
        String path = String.format(AUTHORITY_GIVE_SHOW, invokeUserToken, toUserToken);
        String url = appendYunBoUrl(path);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * Same argument order as AUTHORITY_GIVE_SHOW: invoking user first, then target user.
     */
    private final static String AUTHORITY_GIVEUP_MAIN_CONTROL_ASSISTANT = "/ccp/monitor/v2/authority/giveup_main_control/%s/%s";

    /**
     * Follows the same pattern as authorityGiveShow, using the give-up-main-control path.
     */
    public void authorityMainControlToAssitant(String invokeUserToken, String toUserToken, BasicCallback<Boolean> callback) {
        String path = String.format(AUTHORITY_GIVEUP_MAIN_CONTROL_ASSISTANT, invokeUserToken, toUserToken);
        String url = appendYunBoUrl(path);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    ///////////////////////////////////////////////////////////////////////////
    // resource
    ///////////////////////////////////////////////////////////////////////////
    private final static String PATH_RESOURCE = "/ccp-monitor-server/ccp/monitor/v2/webcast/resource/%d";
    /**
     * The %s in this and the next three paths takes a resource id.
     */
    private final static String PATH_RESOURCE_PUBLISH = "/ccp-monitor-server/ccp/monitor/v2/webcast/resource/publish/%s";
    private final static String PATH_RESOURCE_CANCEL_PUBLISH = "/ccp-monitor-server/ccp/monitor/v2/webcast/resource/cancel_publish/%s";
    private final static String PATH_RESOURCE_CANCEL_BIND = "/ccp-monitor-server/ccp/monitor/v2/webcast/resource/cancel_bind/%s";
    private final static String PATH_RESOURCE_DELETE_BIND = "/ccp-monitor-server/ccp/monitor/v2/webcast/resource/delete_bind/%s";
    /**
     * Has no path parameter; all bind data goes in the JSON body.
     */
    private final static String PATH_RESOURCE_BIND = "/ccp-monitor-server/ccp/monitor/v2/webcast/resource/bind";

    /**
     * resourceType is sent both as a %d path segment and as the "type" query parameter.
     */
    public void getResource(int resourceType, int take, int skip, BasicCallback<ResourceData> callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", resourceType);
        // A non-positive take is replaced with 20. For example, take 0 and skip 40 requests 20
        // items after the first 40. skip is sent unchanged.
        if (take <= 0) {
            take = 20;
        }
        map.put("take", take);
        map.put("skip", skip);
        // Formatted with Locale.getDefault(); the %d value still goes into the path.
        String path = String.format(Locale.getDefault(), PATH_RESOURCE, resourceType);
        String url = appendYunBoUrl(path);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, map, AbsYBHttpCallback.objCallback(callback, ResourceData.class));
    }

    /**
     * The resource id is sent both in the path and in a JSON body with the key resource_id.
     */
    public void publishResource(String resourceId, boolean isPublish, BasicCallback<Boolean> callback) {
        String path;
        String req = getRequestJson("resource_id", resourceId);
        if (isPublish) {
            path = PATH_RESOURCE_PUBLISH;
        } else {
            path = PATH_RESOURCE_CANCEL_PUBLISH;
        }
        // The same id fills the %s of whichever path was chosen, publish or cancel-publish.
        String url = String.format(path, resourceId);
        httpClient.post(appendYunBoUrl(url), IHttpClient.YUNBO_HEAD, req, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * bindType and resourceType are sent as JSON numbers and the id list as a JSON array.
     */
    public void bindResource(int bindType, List<String> resourceIdList, int resourceType, BasicCallback<Boolean> callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("bindType", bindType);
        map.put("resourceType", resourceType);
        // Gson serializes the List as a JSON array, so one id is still sent as ["id"].
        map.put("resourceId", resourceIdList);
        String json = new Gson().toJson(map);
        httpClient.post(appendYunBoUrl(PATH_RESOURCE_BIND), IHttpClient.YUNBO_HEAD, json, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * GET with the id in both the path and the resource_id query parameter.
     */
    public void cancelBindResource(String resourceId, BasicCallback<Boolean> callback) {
        String url = String.format(Locale.getDefault(), PATH_RESOURCE_CANCEL_BIND, resourceId);
        Map<String, Object> map = new HashMap<>();
        map.put("resource_id", resourceId);
        httpClient.get(appendYunBoUrl(url), IHttpClient.YUNBO_HEAD, map, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * Same request pattern as cancelBindResource, using the delete-bind path.
     */
    public void deleteResource(String resourceId, BasicCallback<Boolean> callback) {
        String url = String.format(PATH_RESOURCE_DELETE_BIND, resourceId);
        Map<String, Object> map = new HashMap<>();
        map.put("resource_id", resourceId);
        httpClient.get(appendYunBoUrl(url), IHttpClient.YUNBO_HEAD, map, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    ///////////////////////////////////////////////////////////////////////////
    // push stream
    ///////////////////////////////////////////////////////////////////////////
    private static final String PUSHSTREAM_ITEM_CREATE = "/ccp/monitor/v1/webcast/pushstream";
    /**
     * Edit and delete share this path and differ only in the HTTP method (PUT or DELETE).
     */
    private static final String PUSHSTREAM_ITEM_EDIT = "/ccp/monitor/v1/webcast/pushstream/%s";
    private static final String PUSHSTREAM_ITEM_DELETE = "/ccp/monitor/v1/webcast/pushstream/%s";
    private static final String PUSHSTREAM_ITEM_STOP = "/ccp/monitor/v1/webcast/pushstream/%s/stop";
    private static final String PUSHSTREAM_ITEM_START = "/ccp/monitor/v2/webcast/pushstream/%s/start";
    private static final String PUSHSTREAM_START = "/ccp/monitor/v2/webcast/pushstream/start";
    /**
     * The %s takes the id passed to getPushStreamList.
     */
    private static final String PUSHSTREAM_LIST = "/ccp/monitor/v1/webcast/pushstream/%s";

    /**
     * The whole settings object is serialized by Gson as the POST body.
     */
    public void pushStreamItemCreate(PushStreamSettingInfo body, BasicCallback<Boolean> callback) {
        String url = appendYunBoUrl(PUSHSTREAM_ITEM_CREATE);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, new Gson().toJson(body), AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * The id for the path is taken from the body object itself, so it must be set before the call.
     */
    public void pushStreamItemEdit(PushStreamEditInfo body, BasicCallback<Boolean> callback) {
        String path = String.format(PUSHSTREAM_ITEM_EDIT, body.getId());
        String url = appendYunBoUrl(path);
        // Uses PUT; the null argument is the extra parameter slot of IHttpClient.put.
        httpClient.put(url, IHttpClient.YUNBO_HEAD, new Gson().toJson(body), null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * Sends DELETE with an empty body to the per-item path.
     */
    public void pushStreamItemDelete(String id, BasicCallback<Boolean> callback) {
        String path = String.format(PUSHSTREAM_ITEM_DELETE, id);
        String url = appendYunBoUrl(path);
        // Same argument shape as put: an empty body and a null extra parameter.
        httpClient.delete(url, IHttpClient.YUNBO_HEAD, "", null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * The stop path is on v1 and the start path below is on v2; neither sends a body.
     */
    public void pushStreamItemStop(String id, BasicCallback<Boolean> callback) {
        String path = String.format(PUSHSTREAM_ITEM_STOP, id);
        String url = appendYunBoUrl(path);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, (Map<String, Object>) null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * POST with no body; the stream id is in the path only.
     */
    public void pushStreamItemStart(String id, BasicCallback<Boolean> callback) {
        String path = String.format(PUSHSTREAM_ITEM_START, id);
        String url = appendYunBoUrl(path);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, (Map<String, Object>) null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * Starts pushing without naming an item; the POST body is empty.
     */
    public void pushStreamStart(BasicCallback<Boolean> callback) {
        String url = appendYunBoUrl(PUSHSTREAM_START);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, "", AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * The response data is parsed as an ArrayList of PushStreamInfo through a TypeToken.
     */
    public void getPushStreamList(String id, PushStreamListCallback callback) {
        String path = String.format(PUSHSTREAM_LIST, id);
        String url = appendYunBoUrl(path);
        Type type = new TypeToken<ArrayList<PushStreamInfo>>() {
        }.getType();
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.objCallback(callback, type));
    }

    ///////////////////////////////////////////////////////////////////////////
    // questionnaire paper
    ///////////////////////////////////////////////////////////////////////////

    private final static String PAPER_STATISTIC_INFO_URL = "/ccp-handle-server/ccp/handler/v1/paper/statis/info/confPaperId";
    private final static String PAPER_LIST_URL = "/ccp-handle-server/ccp/handler/v2/paper/list";
    private final static String STOP_PAPER_URL = "/ccp-handle-server/ccp/handler/v1/paper/stop";
    private final static String DELETE_PAPER_URL = "/ccp-handle-server/ccp/handler/v1/paper/";
    private final static String ADD_UPDATE_PAPER_URL = "/ccp-handle-server/ccp/handler/v1/paper/byJson";
    private final static String PUBLISH_PAPER_URL = "/ccp-handle-server/ccp/handler/v2/paper/byId";
    private final static String SUBMIT_PAPER_URL = "/ccp/receiver/v1/paper/state";
    private final static String PAPER_INFO_URL = "/ccp/handler/v1/paper/info/id";

    /**
     * 根据问卷id获取问卷详情
     */
    public void getPaperDataById(String paperId, BasicCallback<PaperData> callback) {
        // The paper id is sent as the "id" query parameter.
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("id", paperId);
        String url = appendYunBoUrl(PAPER_INFO_URL);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, paramsMap, AbsYBHttpCallback.objCallback(callback, PaperData.class));
    }

    /**
     * 问卷结果统计
     */
    public void getPaperStatisticData(String confPaperId, BasicCallback<PaperStatisticsDetail> callback) {
        // The statistics are looked up by confPaperId as a query parameter.
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("confPaperId", confPaperId);
        String url = appendYunBoUrl(PAPER_STATISTIC_INFO_URL);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, paramsMap, AbsYBHttpCallback.objCallback(callback, PaperStatisticsDetail.class));
    }

    /**
     * 问卷详情列表
     */
    public void getPaperList(String webcastId, BasicCallback<List<PaperData>> callback) {
        // Lists the papers of one webcast; the response is parsed as an ArrayList of PaperData.
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("webcastId", webcastId);
        String url = appendYunBoUrl(PAPER_LIST_URL);
        Type type = new TypeToken<ArrayList<PaperData>>() {
        }.getType();
        httpClient.get(url, IHttpClient.YUNBO_HEAD, paramsMap, AbsYBHttpCallback.objCallback(callback, type));
    }

    /**
     * 停止发送问卷
     */
    public void endPaper(String confId, String confPaperId, BasicCallback<Boolean> callback) {
        // Both ids go into a JSON body built by getRequestJson; a null id is left out of the body.
        String requestJson = getRequestJson("confId", confId, "confPaperId", confPaperId);
        String url = appendYunBoUrl(STOP_PAPER_URL);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, requestJson, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * 删除问卷
     */
    public void deletePaper(String id, BasicCallback<Boolean> callback) {
        // DELETE_PAPER_URL ends with a slash, so the id is appended as the last path segment.
        String url = appendYunBoUrl(DELETE_PAPER_URL, id);
        httpClient.delete(url, IHttpClient.YUNBO_HEAD, "", null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * The same endpoint handles adding and updating; the full PaperData is serialized as the body.
     */
    public void addOrUpdatePaper(PaperData paperData, BasicCallback<Boolean> callback) {
        String url = appendYunBoUrl(ADD_UPDATE_PAPER_URL);
        String requestJson = new Gson().toJson(paperData);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, requestJson, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * 发送问卷
     */
    public void publishPaper(String paperId, BasicCallback<Boolean> callback) {
        // Publishes by sending {"id": paperId}.
        String requestJson = getRequestJson("id", paperId);
        String url = appendYunBoUrl(PUBLISH_PAPER_URL);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, requestJson, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * 提交问卷
     */
    public void submitPaper(PaperParam paperParam, BasicCallback<Boolean> callback) {
        // The whole PaperParam is serialized by Gson as the body.
        Gson gson = new Gson();
        String requestParam = gson.toJson(paperParam);
        String url = appendYunBoUrl(SUBMIT_PAPER_URL);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, requestParam, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * Used by getRaffleRecord and submitRaffleInfo, which appear later.
     */
    private final static String GET_RAFFLE_RECORD_URL = "/ccp/handler/v1/raffle/conf/record";
    private final static String SUBMIT_RAFFLE_INFO_URL = "/ccp/handler/v1/raffle/winner";

    ///////////////////////////////////////////////////////////////////////////
    // questionnaire answer
    ///////////////////////////////////////////////////////////////////////////
    private static final String ANSWER_SHEET_LIST_URL = "/ccp-handle-server/ccp/handler/v2/answerSheet/webcast/list";
    private static final String ANSWER_SHEET_INFO_URL = "/ccp/handler/v1/answerSheet/get";
    private static final String ANSWER_SHEET_DETAIL_URL = "/ccp-handle-server/ccp/handler/v2/answerSheet/webcast/";
    private static final String ANSWER_SHEET_QUESTION_RESULT_URL = "/ccp-handle-server/ccp/handler/v1/answerSheet/question/result/";
    private static final String ADD_ANSWER_SHEET_URL = "/ccp-handle-server/ccp/handler/v2/answerSheet/add";
    private static final String UPDATE_ANSWER_SHEET_URL = "/ccp-handle-server/ccp/handler/v1/answerSheet/update";
    private static final String PUBLISH_ANSWER_SHEET_URL = "/ccp-handle-server/ccp/handler/v2/answerSheet/publish";
    private static final String PUSH_ANSWER_SHEET_RESULT_URL = "/ccp-handle-server/ccp/handler/v2/answerSheet/push/question/result/";
    private static final String DELETE_ANSWER_SHEET_URL = "/ccp-handle-server/ccp/handler/v1/answerSheet/question/";
    private static final String STOP_ANSWER_SHEET_URL = "/ccp-handle-server/ccp/handler/v1/answerSheet/stopAnswer/";
    private static final String DOWNLOAD_ANSWER_SHEET_RESULT_URL = "/ccp-handle-server/ccp/handler/v1/answerSheet/export/question/front_result/";
    private static final String SUBMIT_ANSWER_SHEET_URL = "/ccp/receiver/v1/answerSheet/answer";

    /**
     * 根据问卷答卷id获取问卷答卷详情
     */
    public void getAnswerSheetById(String confAnswerSheetId, BasicCallback<AnswerSheetData> callback) {
        // The id is sent as the confAnswerSheetId query parameter.
        String url = appendYunBoUrl(ANSWER_SHEET_INFO_URL);
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("confAnswerSheetId", confAnswerSheetId);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, paramsMap, AbsYBHttpCallback.objCallback(callback, AnswerSheetData.class));
    }

    /**
     * 问卷答卷详情
     */
    public void getAnswerSheetDetail(String answerSheetId, BasicCallback<AnswerSheetData> callback) {
        // answerSheetId is joined straight onto a path ending in a slash.
        String url = appendYunBoUrl(ANSWER_SHEET_DETAIL_URL, answerSheetId);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.objCallback(callback, AnswerSheetData.class));
    }

    /**
     * 问卷答卷发送统计信息(分页)
     */
    public void getAnswerSheetQuestionResult(String answerSheetId, int pageNum, int pageSize, BasicCallback<AnswerSheetQuestionResult> callback) {
        // Paging parameters are sent only when valid. For example, pageNum 0 and pageSize 0 send
        // only pageNum=0, and pageNum -1 sends neither, leaving paging to the server's defaults.
        HashMap<String, Object> paramsMap = new HashMap<>();
        if (pageNum >= 0) {
            paramsMap.put("pageNum", pageNum);
        }
        if (pageSize > 0) {
            paramsMap.put("pageSize", pageSize);
        }
        // The id is appended to a path that ends in a slash.
        String requestUrl = ANSWER_SHEET_QUESTION_RESULT_URL + answerSheetId;
        String url = appendYunBoUrl(requestUrl);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, paramsMap, AbsYBHttpCallback.objCallback(callback, AnswerSheetQuestionResult.class));
    }

    /**
     * 添加问卷答卷
     */
    public void addAnswerSheet(AnswerSheetQuestionRequestParamsVO addParamsVO, BasicCallback<Boolean> callback) {
        // The whole request object is serialized by Gson as the body.
        String url = appendYunBoUrl(ADD_ANSWER_SHEET_URL);
        String requestJson = new Gson().toJson(addParamsVO);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, requestJson, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * 修改问卷答卷
     */
    public void updateAnswerSheet(AnswerSheetQuestionRequestParamsVO updateParamsVO, BasicCallback<Boolean> callback) {
        // Same body shape as addAnswerSheet, sent to the update path.
        String url = appendYunBoUrl(UPDATE_ANSWER_SHEET_URL);
        String requestJson = new Gson().toJson(updateParamsVO);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, requestJson, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * 发送问卷答卷
     */
    public void publishAnswerSheet(int countdown, String webcastAnswerSheetId, BasicCallback<Boolean> callback) {
        // The countdown argument is sent under the key "duration".
        String requestJson = getRequestJson("duration", countdown, "webcastAnswerSheetId", webcastAnswerSheetId);
        String url = appendYunBoUrl(PUBLISH_ANSWER_SHEET_URL);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, requestJson, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * 手动推送答题结果
     */
    public void pushAnswerSheetResult(String confAnswerSheetId, BasicCallback<Boolean> callback) {
        // The id is appended to a path ending in a slash; the POST body is empty.
        String url = appendYunBoUrl(PUSH_ANSWER_SHEET_RESULT_URL, confAnswerSheetId);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, "", AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * 删除问卷答题
     */
    public void deleteAnswerSheet(String confAnswerSheetId, BasicCallback<Boolean> callback) {
        // Sends DELETE with the id as the last path segment and an empty body.
        String url = appendYunBoUrl(DELETE_ANSWER_SHEET_URL, confAnswerSheetId);
        httpClient.delete(url, IHttpClient.YUNBO_HEAD, "", null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * 停止答题问卷
     */
    public void stopAnswerSheet(String confAnswerSheetId, BasicCallback<Boolean> callback) {
        // POST with an empty body; the id is the last path segment.
        String url = appendYunBoUrl(STOP_ANSWER_SHEET_URL, confAnswerSheetId);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, "", AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * 下载问卷结果
     */
    public void downloadAnswerSheetResult(String answerSheetId, String destPath, final BasicCallback<File> callback) {
        // The id is appended to the export path, which ends in a slash.
        String path = DOWNLOAD_ANSWER_SHEET_RESULT_URL + answerSheetId;
        String url = appendYunBoUrl(path);
        // The file is written to destPath by the client; this handler only checks what comes back.
        httpClient.download(url, IHttpClient.YUNBO_HEAD, destPath, new IHttpCallback<File>() {
            @Override
            public void onSuccess(File file, HttpReqInfo reqHeader) {
                // Success with a null File is turned into a failure with code -1. The callback
                // null check matters only on success; the failure paths go through GSCallbackUtil.
                if (file != null) {
                    if (callback != null) {
                        callback.onSuccess(file);
                    }
                } else {
                    GSCallbackUtil.onFail(callback, -1, reqHeader.getRequestUrl() + " file download error", "downloadAnswerSheetResult");
                }
            }

            @Override
            public void onFail(String errorMsg, HttpReqInfo reqHeader) {
                // The failing URL is put in front of the error message so the caller can see which
                // export failed.
                GSCallbackUtil.onFail(callback, -263263263, reqHeader.getRequestUrl() + " " + errorMsg, "downloadAnswerSheetResult");
            }
        });

    }

    /**
     * 提交答案
     */
    public void submitAnswerSheet(AnswerSheetParam param, BasicCallback<Boolean> callback) {
        // The whole AnswerSheetParam is serialized by Gson as the body.
        String url = appendYunBoUrl(SUBMIT_ANSWER_SHEET_URL);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, new Gson().toJson(param), AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * 获取答卷列表
     */
    public void getAnswerSheetList(String webcastId, BasicCallback<List<AnswerSheetData>> callback) {
        // The response is parsed as an ArrayList of AnswerSheetData.
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("webcastId", webcastId);
        String url = appendYunBoUrl(ANSWER_SHEET_LIST_URL);
        Type listType = new TypeToken<ArrayList<AnswerSheetData>>() {
        }.getType();
        httpClient.get(url, IHttpClient.YUNBO_HEAD, paramsMap, AbsYBHttpCallback.objCallback(callback, listType));
    }

    ///////////////////////////////////////////////////////////////////////////
    // reward
    ///////////////////////////////////////////////////////////////////////////
    private static final String REWARD_GIFT_LIST_URL = "/cvac/reward/gift/list";
    /**
     * The pay and record endpoints are CVAC paths, so they are built with appendCVACUrl.
     */
    private static final String REWARD_GIFT_PAY_URL = "/cvac/reward/pay/gift";
    private static final String REWARD_RECORD_URL = "/cvac/reward/record";

    /**
     * liveId is sent as a query parameter; the list is parsed as GiftBean items.
     */
    public void getRewardGiftList(String liveId, final GiftListCallback callback) {
        String url = appendCVACUrl(REWARD_GIFT_LIST_URL);
        Map<String, Object> map = new HashMap<>();
        map.put("liveId", liveId);
        Type type = new TypeToken<List<GiftBean>>() {
        }.getType();
        // Every CVAC call in this class passes CVAC_HEAD where the YunBo calls pass YUNBO_HEAD.
        httpClient.get(url, IHttpClient.CVAC_HEAD, map, AbsCVACHttpCallback.objCallback(callback, type));
    }

    /**
     * The response data is read as a raw JsonObject because the payment fields use snake_case
     * keys.
     */
    public void appReward(RewardParam param, final BasicCallback<GiftPayInfo> callback) {
        String url = appendCVACUrl(REWARD_GIFT_PAY_URL);
        httpClient.post(url, IHttpClient.CVAC_HEAD, new Gson().toJson(param), new AbsCVACHttpCallback<GiftPayInfo>(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo reqHeader) {
                BaseCCResponse<JsonObject> baseResponse = parseCVACResult(respJson, JsonObject.class);
                if (isNoErr(baseResponse, reqHeader)) {
                    JsonObject data = baseResponse.getData();
                    GiftPayInfo payInfo = null;
                    // When "success" is true, onOk receives null and no payment fields are read;
                    // the caller must handle a null GiftPayInfo.
                    boolean success = GSONUtil.getBoolean(data, "success");
                    if (!success) {
                        long timestamp = GSONUtil.getLong(data, "time_stamp");
                        String paySign = GSONUtil.getString(data, "pay_sign");
                        String nonceStr = GSONUtil.getString(data, "nonce_str");
                        String prepayId = GSONUtil.getString(data, "prepay_id");
                        String mchId = GSONUtil.getString(data, "mch_id");
                        String packages = GSONUtil.getString(data, "packages");
                        // time_stamp is read as a long and passed to GiftPayInfo as its decimal
                        // string.
                        payInfo = new GiftPayInfo(String.valueOf(timestamp), paySign, nonceStr, prepayId,
                                mchId, packages);
                    }
                    onOk(payInfo);
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // good
    ///////////////////////////////////////////////////////////////////////////
    private static final String SEARCH_GOOD_LIST_URL = "/cvac/goods/search";
    private static final String ALL_GOOD_LIST_URL = "/cvac/goods/live/search";
    private static final String GOOD_ON_SHELF = "/cvac/goods/live/onshelf";
    private static final String GOOD_OFF_SHELF = "/cvac/goods/live/offshelf";
    private static final String GOOD_PUSH = "/cvac/goods/push";
    private static final String GOOD_LIST_URL = "/cvac/goods/audience/list";
    private final static String PUSH_GOOD_ID_URL = "/cvac/goods/pushgoodsid";

    /**
     * isAllSite picks the endpoint and adds "appName" to the body only for the all-site search.
     * Both bodies carry cid, limit, page and liveId.
     */
    public void getGoodList(final boolean isAllSite, int page, int limit, String cid, String liveId, GoodListCallback callback) {
        String url;
        String requestJson;
        if (isAllSite) {
            url = ALL_GOOD_LIST_URL;
            requestJson = getRequestJson("cid", cid, "limit", limit, "page", page, "liveId", liveId, "appName", "cloud_webcast");
        } else {
            url = GOOD_LIST_URL;
            requestJson = getRequestJson("cid", cid, "limit", limit, "page", page, "liveId", liveId);
        }
        url = appendCVACUrl(url);
        // The raw response is logged before checking for errors, so both successful and failed
        // bodies appear in the log.
        httpClient.post(url, IHttpClient.CVAC_HEAD, requestJson, new AbsCVACHttpCallback<List<GoodBean>>(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo reqHeader) {
                BaseCCResponse<GoodData> baseResponse = parseCVACResult(respJson, GoodData.class);
                GSLog.i(TAG, "getGoodList isAllSite " + isAllSite + " " + respJson);
                if (isNoErr(baseResponse, reqHeader)) {
                    GoodData goodData = baseResponse.getData();
                    // Only the goods list inside GoodData reaches the caller.
                    onOk(goodData.getGoodList());
                }
            }
        });
    }

    /**
     * One call handles both shelving directions; the goods ids and other fields are the same in
     * each.
     */
    public void goodsOnShelf(boolean isOnShelf, String cid, List<String> goodsIdList, String liveId, BasicCallback<Boolean> callback) {
        String path = isOnShelf ? GOOD_ON_SHELF : GOOD_OFF_SHELF;
        String url = appendCVACUrl(path);
        // The list is wrapped in an org.json JSONArray so getRequestJson writes it as a JSON array
        // instead of a string.
        String post = getRequestJson("cid", cid, "goodsIdList", new JSONArray(goodsIdList), "liveId", liveId);
        httpClient.post(url, IHttpClient.CVAC_HEAD, post, AbsCVACHttpCallback.booleanCallback(callback));
    }

    /**
     * Sends cid, goodsId, liveId and op in one JSON body; op is passed through unchanged.
     */
    public void pushGood(String cid, String goodsId, String liveId, int op, BasicCallback<Boolean> callback) {
        String url = appendCVACUrl(GOOD_PUSH);
        String post = getRequestJson("cid", cid, "goodsId", goodsId, "liveId", liveId, "op", op);
        httpClient.post(url, IHttpClient.CVAC_HEAD, post, AbsCVACHttpCallback.booleanCallback(callback));
    }

    ///////////////////////////////////////////////////////////////////////////
    // document
    ///////////////////////////////////////////////////////////////////////////

    //获取转换后的文档信息（doc.json）
    public void getDocPageInfos(String url, final IHttpCallback<String> callback) {
        // An empty URL is only logged; neither onSuccess nor onFail is called.
        if (TextUtils.isEmpty(url)) {
            GSLog.w(TAG, "getDocPageInfos param is invalid viewUrl = " + url);
            return;
        }
        // Adds "/doc.json" with exactly one slash. For example, "x" gives "x/doc.json" and "x/"
        // also gives "x/doc.json".
        String finalUrl = url + "/doc.json";

        if (url.endsWith("/")) {
            finalUrl = url + "doc.json";
        }
        // Custom headers are passed instead of a head constant. The referer uses the current YunBo
        // domain.
        HashMap<String, String> headMap = new HashMap<>();
        headMap.put("referer", YUNBO_DOMAIN);
        headMap.put("authority", "document.livedocs.example");
        // The path header is set only when the URL contains the fixed document host name; it is
        // the text that follows that name.
        String[] temp = url.split("document.livedocs.example");
        if (temp.length > 1) {
            headMap.put("path", temp[1]);
        }

        // Both outcomes go straight to the caller's IHttpCallback; a failure is also logged.
        httpClient.get(finalUrl, headMap, null, new IHttpCallback<String>() {
            @Override
            public void onSuccess(String s, HttpReqInfo reqHeader) {
                if (callback != null) {
                    callback.onSuccess(s, reqHeader);
                }
            }

            @Override
            public void onFail(String errorMsg, HttpReqInfo reqHeader) {
                if (callback != null) {
                    callback.onFail(errorMsg, reqHeader);
                }
                GSLog.e(TAG, "[getDocPageInfos] code=-263263263, msg=" + errorMsg);
            }
        });

    }

    /**
     * The paths from here to DOC_SHARE_WB_ADD are CVAC paths built with appendCVACUrl.
     */
    private static final String DATA_SHARE_INFO_URL = "/cvds/datashare/cloud/info";
    private static final String DOC_SHARE_INFO_URL = "/cvds/datashare/doc/share/info";
    private static final String DOC_SHARE_DOC_ANNO_DATA = "/cvds/datashare/doc/share/annotation/data";
    private static final String DOC_SHARE_TYPE_SWITCH = "/cvds/datashare/cloud/switch";
    private static final String DOC_SHARE_DOC_VIEWDOMAIN = "/cvds/meet_sharing_file/viewDomain/";
    private static final String DOC_SHARE_WB_INFO = "/cvds/datashare/wb/share/info";
    private static final String DOC_SHARE_WB_ANNO_DATA = "/cvds/datashare/wb/share/annotation/data";
    private static final String DOC_SHARE_WB_SHARE_CALL = "/cvds/datashare/wb/share/call";
    private static final String DOC_SHARE_DOC_SHARE_CALL = "/cvds/datashare/doc/share/call";
    private static final String DOC_SHARE_WBS_INFO = "/cvds/datashare/wb/wb/info";          // 获取所有画板
    private static final String DOC_SHARE_WB_ADD_PAGE = "/cvds/datashare/wb/page/add";      // 画板添加新页面
    private static final String DOC_SHARE_WB_ADD = "/cvds/datashare/wb/add";


    /**
     * 获取分享类型：文档分享或白板分享
     *
     * @param roomId
     * @param callback
     */
    public void getDocShareType(String roomId, final BasicCallback<String> callback) {
        // An empty roomId returns early without calling the callback.
        if (TextUtils.isEmpty(roomId)) {
            GSLog.w(TAG, "getDocShareType param is invalid roomId = " + roomId);
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("roomId", roomId);
        String url = appendCVACUrl(DATA_SHARE_INFO_URL);
        httpClient.get(url, IHttpClient.CVAC_HEAD, map, AbsCVACHttpCallback.<String>stringCallback(callback));
    }

    /**
     * 获取文档分享信息
     *
     * @param roomId 会议房间号
     * @param annotation 是否加载涂鸦
     * @param callback 回调接口
     */
    public void getDocShareInfo(String roomId, int annotation, final BasicCallback<String> callback) {
        // An empty roomId returns early without calling the callback. annotation is passed through
        // as an int query parameter.
        if (TextUtils.isEmpty(roomId)) {
            GSLog.w(TAG, "getDocShareInfo param is invalid roomId = " + roomId);
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("roomId", roomId);
        map.put("annotation", annotation);
        String url = appendCVACUrl(DOC_SHARE_INFO_URL);
        // srcStrCallback passes the response body through as a string instead of unwrapping it
        // with the CVAC parser.
        httpClient.get(url, IHttpClient.CVAC_HEAD, map, AbsHttpCallback.srcStrCallback(callback));
    }

    /**
     * 文档转码
     *
     * @param rid
     * @param callback
     */
    public void docViewDomain(String rid, final BasicCallback<String> callback) {
        // rid is appended directly to a path ending in a slash.
        String path = appendCVACUrl(DOC_SHARE_DOC_VIEWDOMAIN + rid);
        httpClient.get(path, IHttpClient.CVAC_HEAD, null, AbsCVACHttpCallback.<String>stringCallback(callback));
    }

    /**
     * share wbs info
     *
     * @param roomId
     * @param callback
     */
    public void getShareWbsInfo(String roomId, BasicCallback<String> callback) {
        // Initial capacity 1 because only roomId is sent.
        Map<String, Object> map = new HashMap<>(1);
        map.put("roomId", roomId);
        String url = appendCVACUrl(DOC_SHARE_WBS_INFO);
        httpClient.get(url, IHttpClient.CVAC_HEAD, map, AbsHttpCallback.srcStrCallback(callback));
    }

    /**
     * 获取白板分享信息
     *
     * @param roomId
     * @param annotation
     * @param callback
     */
    public void getShareWbInfo(String roomId, final int annotation, BasicCallback<JsonObject> callback) {
        // The data is returned as a raw JsonObject for the caller to read.
        HashMap<String, Object> map = new HashMap<>(2);
        map.put("roomId", roomId);
        map.put("annotation", annotation);
        String url = appendCVACUrl(DOC_SHARE_WB_INFO);

        httpClient.get(url, IHttpClient.CVAC_HEAD, map, AbsCVACHttpCallback.objCallback(callback, JsonObject.class));
    }

    /**
     * @param url          流地址
     * @param roomId
     * @param sessionToken
     * @param callback
     */
    public void streamingins(String url, String roomId, String sessionToken, BasicCallback<String> callback) {
        // Raw HashMap; Gson serializes the url string and the two boolean flags together as the
        // body.
        HashMap paramMap = new HashMap<>(3);
        paramMap.put("url", url);
        paramMap.put("video", true);
        paramMap.put("audio", true);

        String path = String.format("/1.0/rooms/%s/streaming-ins", roomId);
        // Sets the session token on the shared client before the request. It stays set for any
        // later request that uses that client.
        httpClient.setSessionToken(sessionToken);
        httpClient.post(appendAppServerUrl(path), IHttpClient.APPSERVER_HEAD, new Gson().toJson(paramMap), AbsHttpCallback.srcStrCallback(callback));
    }

    /**
     * Like streamingins, it stores the session token on the shared client first.
     */
    public void streaminginsVolume(int volume, String roomId, final String sessionToken, BasicCallback<String> callback) {
        // The volume is sent under the key "size".
        httpClient.setSessionToken(sessionToken);
        HashMap paramMap = new HashMap<>(2);
        paramMap.put("size", volume);

        String path = String.format("/1.0/rooms/%s/streaming-ins/volume", roomId);
        httpClient.post(appendAppServerUrl(path), IHttpClient.APPSERVER_HEAD,  new Gson().toJson(paramMap), AbsHttpCallback.srcStrCallback(callback));
    }

    /**
     * Selects the app-server domain, type 2 in appendUrl.
     */
    private String appendAppServerUrl(String... extPaths) {
        return appendUrl(2,extPaths);
    }

    /**
     * Selects the YunBo domain, type 0.
     */
    @Override
    public String appendYunBoUrl(String... extPaths) {
        return appendUrl(0,extPaths);
    }

    /**
     * Selects the CVAC domain, type 1.
     */
    @Override
    public String appendCVACUrl(String... extPaths) {
        return appendUrl(1,extPaths);
    }

    // 0: yunbo, 1: cvac, 2: app server
    private String appendUrl(int httptype ,String... extPaths) {
        // With no path parts the YunBo domain is returned whatever the type, so appendCVACUrl()
        // with no arguments also yields the YunBo domain.
        if (extPaths != null && extPaths.length > 0) {
            // Any type other than 1 or 2 falls back to the YunBo domain.
            String domain = YUNBO_DOMAIN;
            if (httptype == 1) {
                domain = CVAC_DOMAIN;
            }else if(httptype == 2){
                domain = APPSERVER_DOMAIN;
            }
            StringBuilder sb = new StringBuilder(domain);
            for (String path : extPaths) {
                sb.append(path);
            }
            return sb.toString();
        } else {
            // Parts are joined with no separator. For example, appendCVACUrl("/a/", "7") gives
            // CVAC_DOMAIN + "/a/7".
            return YUNBO_DOMAIN;
        }
    }

    /**
     * Builds a JSON object from alternating key and value arguments. For example, ("a", 1, "b",
     * "x") gives {"a":1,"b":"x"}.
     */
    public static String getRequestJson(Object... params) {
        // An odd argument count returns "" rather than a partial object. No arguments return "{}".
        if (params != null && params.length % 2 == 0) {
            JSONObject jsonObject = new JSONObject();
            // i walks the keys and j the values, both moving two places each time.
            for (int i = 0, j = 1; i < params.length; i = i + 2, j = j + 2) {
                try {
                    Object key = params[i];
                    Object value = params[j];
                    // Keys must be Strings; any other type throws a ClassCastException, which the
                    // JSONException catch does not handle. With org.json, a null value removes the
                    // key, so null arguments are left out of the body.
                    jsonObject.put((String) key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject.toString();
        }
        // Also returned when params itself is null.
        return "";
    }

    /**
     * 文档操作
     */
    public void docCall(String requestJson, BasicCallback<JsonObject> callback) {
        // requestJson is sent as built by the caller; the response data is returned as a raw
        // JsonObject.
        String url = appendCVACUrl(DOC_SHARE_DOC_SHARE_CALL);
        httpClient.post(url, IHttpClient.CVAC_HEAD, requestJson, AbsCVACHttpCallback.objCallback(callback, JsonObject.class));
    }


    /**
     * 白板操作
     *
     * @param requestJson
     * @param callback
     */
    public void whiteBoardCall(String requestJson, BasicCallback<Boolean> callback) {
        // requestJson is sent unchanged; only success or failure is returned.
        String url = appendCVACUrl(DOC_SHARE_WB_SHARE_CALL);
        httpClient.post(url,IHttpClient.CVAC_HEAD,  requestJson, AbsCVACHttpCallback.booleanCallback(callback));
    }

    /**
     * 添加画板
     *
     * @param roomId
     * @param appId
     * @param desc
     * @param wbsId
     * @param callback
     */
    public void addWBPage(String roomId, String appId, String desc, String wbsId,
                           BasicCallback<Boolean> callback) {
        // The desc argument is sent under the key "title" and wbsId under "wbId".
        String url = appendCVACUrl(DOC_SHARE_WB_ADD_PAGE);
        String requestJson = getRequestJson("roomId", roomId, "appId", appId, "title", desc,
                "wbId", wbsId);
        httpClient.post(url, IHttpClient.CVAC_HEAD, requestJson, AbsCVACHttpCallback.booleanCallback(callback));
    }

    /**
     * 切换分享类型：文档分享或白板分享
     *
     * @param type {@link GSDataType#BOARD},{@link GSDataType#DOCUMENT}
     * @param callback
     */
    public void switchShareType(String type, String roomId, BasicCallback<Boolean> callback) {
        // type is sent unchanged as a string, alongside roomId.
        String url = appendCVACUrl(DOC_SHARE_TYPE_SWITCH);
        String requestJson = getRequestJson("roomId", roomId, "type", type);
        httpClient.post(url, IHttpClient.CVAC_HEAD, requestJson, AbsCVACHttpCallback.booleanCallback(callback));
    }

    /**
     * The stop, refresh and info paths below each take a timer id in their %s.
     */
    private static final String COUNTDOWN_START = "/ccp/handler/v2/countDown/start";
    private static final String COUNTDOWN_STOP = "/ccp/handler/v2/countDown/stop/%s";
    private static final String COUNTDOWN_REFRESH = "/ccp/handler/v2/countDown/refresh/%s";
    private static final String COUNTDOWN_GET_INFO = "/ccp/handler/v2/countDown/info/%s";

    /**
     * 启动倒计时
     */
    public void startCountdown(int durationByMinutes, int displayMode, String webcastId,
                               BasicCallback<Boolean> callback) {
        // The duration is given in minutes, as the parameter name says, and displayMode is sent
        // under "timeType".
        Map<String, Object> map = new HashMap<>();
        map.put("duration", durationByMinutes);
        map.put("timeType", displayMode);
        map.put("webcastId", webcastId);
        String url = appendYunBoUrl(COUNTDOWN_START);
        String json = new Gson().toJson(map);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, json, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * 结束倒计时
     */
    public void endCountdown(String timerId, BasicCallback<Boolean> callback) {
        // POST with an empty body; the timer id is in the path.
        String path = String.format(COUNTDOWN_STOP, timerId);
        String url = appendYunBoUrl(path);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, "", AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * 刷新倒计时
     */
    public void refreshCountdown(String timerId, BasicCallback<Boolean> callback) {
        // Same shape as endCountdown, using the refresh path.
        String path = String.format(COUNTDOWN_REFRESH, timerId);
        String url = appendYunBoUrl(path);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, "", AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * Unlike the Boolean calls, this parses the response data as CountdownInfo and passes it on.
     */
    public void getCountdownInfo(String timerId, BasicCallback<CountdownInfo> callback) {
        String path = String.format(COUNTDOWN_GET_INFO, timerId);
        String url = appendYunBoUrl(path);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null,
                new AbsYBHttpCallback<CountdownInfo>(callback) {
                    @Override
                    public void onSuccess(String respJson, HttpReqInfo reqHeader) {
                        BaseResponse<CountdownInfo> baseResponse = parseYunBoResult(respJson, CountdownInfo.class);
                        if (isNoErr(baseResponse, reqHeader)) {
                            onOk(baseResponse.data);
                        }
                    }
                });
    }

    //抽奖接口
    private static final String RAFFLE_URL = "/ccp/handler/v1/raffle";

    /**
     * The whole RaffleParam is serialized as the body; only the new raffleId is returned.
     */
    public void raffle(RaffleParam body, BasicCallback<String> callback) {
        String json = new Gson().toJson(body);
        String url = appendYunBoUrl(RAFFLE_URL);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, json, new AbsYBHttpCallback<String>(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo reqHeader) {
                BaseResponse<JsonObject> baseResponse = parseYunBoResult(respJson, JsonObject.class);
                if (isNoErr(baseResponse, reqHeader)) {
                    JsonObject data = baseResponse.getData();
                    // A missing raffleId field gives GSONUtil's default string to onOk.
                    String raffleId = GSONUtil.getString(data, "raffleId");
                    onOk(raffleId);
                }
            }
        });
    }

    /**
     * Used by rafflePushRet to send the raffle's state and candidates.
     */
    private static final String RAFFLE_STATE_URL = "/ccp/handler/v1/raffle/state";

    /**
     * The candidate list is sent as a JSON array next to the raffle id, the state and the
     * webcastId.
     */
    public void rafflePushRet(List<String> candidatesUserId, String id, int state,
                              String webcastId, BasicCallback<Boolean> callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("candidatesUserId", candidatesUserId);
        map.put("id", id);
        map.put("state", state);
        map.put("webcastId", webcastId);
        String json = new Gson().toJson(map);
        String url = appendYunBoUrl(RAFFLE_STATE_URL);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, json, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * GET endpoint whose data is a single Integer.
     */
    private static final String RAFFLE_USER_COUNT_URL = "/ccp-handle-server/ccp/handler/v1/raffle/user/count";

    /**
     * 获取参与本次抽奖的人数。
     */
    public void raffleUserCount(int candidatesRangeCode, String webcastId,
                                BasicCallback<Integer> callback) {
        // candidatesRangeCode is sent unchanged as "candidatesRange".
        Map<String, Object> map = new HashMap<>(2);
        map.put("candidatesRange", candidatesRangeCode);
        map.put("webcastId", webcastId);
        String url = appendYunBoUrl(RAFFLE_USER_COUNT_URL);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, map, AbsYBHttpCallback.objCallback(callback, Integer.class));
    }

    /**
     * The raffle id is sent as a query parameter, not in the path.
     */
    private static final String RAFFLE_WINNER_LIST_RAFFLEID_URL = "/ccp-handle-server/ccp/handler/v1/raffle/winner/list/raffleId";

    /**
     * 获取中奖人列表（根据raffleId）
     */
    public void getWinnerByRaffleId(String raffleId, BasicCallback<RaffleData> callback) {
        // Initial capacity 2 although only raffleId is stored.
        Map<String, Object> map = new HashMap<>(2);
        map.put("raffleId", raffleId);
        String url = appendYunBoUrl(RAFFLE_WINNER_LIST_RAFFLEID_URL);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, map, AbsYBHttpCallback.objCallback(callback, RaffleData.class));
    }

    /**
     * No parameters; identity comes from the shared client.
     */
    public void getRaffleRecord(BasicCallback<RaffleDataList> callback) {
        String url = appendYunBoUrl(GET_RAFFLE_RECORD_URL);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.objCallback(callback, RaffleDataList.class));
    }

    /**
     * The winner's details are serialized by Gson as the body.
     */
    public void submitRaffleInfo(RaffleWinnerParam body, BasicCallback<Boolean> callback) {
        String url = appendYunBoUrl(SUBMIT_RAFFLE_INFO_URL);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, new Gson().toJson(body), AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * A CVAC endpoint: the body is the serialized parameter object and the result is
     * RewardRecordData.
     */
    public void getRewardRecord(GSRewardRecordParam gsRewardRecordParam, BasicCallback<RewardRecordData> callback) {
        String url = appendCVACUrl(REWARD_RECORD_URL);
        Gson gson = new Gson();
        String json = gson.toJson(gsRewardRecordParam);
        httpClient.post(url, IHttpClient.CVAC_HEAD, json, AbsCVACHttpCallback.objCallback(callback, RewardRecordData.class));
    }

    /**
     * The update-name and give-up-host paths each take one %s; the be-the-host path has none.
     */
    private static final String CCP_UPDATE_NAME = "/ccp-monitor-server/ccp/monitor/v2/webcast/user/update_name/%s";
    private static final String CCP_GIVE_UP_HOST = "/ccp-monitor-server/ccp/monitor/v2/webcast/user/give_up_host/%s";
    private static final String CCP_UPGRADE_HOST = "/ccp-monitor-server/ccp/monitor/v2/webcast/user/be_the_host";

    /**
     * Maps the flag to a path number: open sends 1 and closed sends 2. The POST body is empty.
     */
    public void guestSeeAuth(boolean isOpen, BasicCallback<Boolean> callback) {
        String url = appendYunBoUrl(String.format(CCP_GUEST_SEE_AUTH, isOpen ? 1 : 2));
        httpClient.post(url, IHttpClient.YUNBO_HEAD, "", AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * Declared after guestSeeAuth uses it; as a compile-time constant it is still resolved
     * correctly.
     */
    private static final String CCP_GUEST_SEE_AUTH = "/ccp/monitor/v2/webcast/guest_see_auth/%d";
    private static final String CLOUD_SETTING = "/ccp-monitor-server/ccp/monitor/v2/webcast/cloud-setting";
    private static final String CCP_CLOUD_SETTING = "/ccp-monitor-server/ccp/monitor/v2/webcast/cloud-setting/%s";

    /**
     * Only the path with the webcastId is used here; CLOUD_SETTING without an id is not referenced
     * in this class.
     */
    public void getCloudSetting(String webcastId, BasicCallback<CloudConfiger> callback) {
        String url = appendYunBoUrl(String.format(CCP_CLOUD_SETTING, webcastId));
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.objCallback(callback, CloudConfiger.class));
    }

    /**
     * 用户更新名字
     *
     * @param name        更新后的名字
     * @param guestUserId 嘉宾用户id，可为空
     * @param callback    返回callback 获取更新名字code
     */
    public void updateName(String name, String guestUserId, BasicCallback<Boolean> callback) {
        // name is percent-encoded into the path. guestUserId is sent only when it is not empty;
        // otherwise no query map is passed.
        Map<String, Object> param = null;
        // TextUtils.isEmpty treats null and "" alike, so both send no query map.
        if (!TextUtils.isEmpty(guestUserId)) {
            param = new HashMap<>(2);
            param.put("guestUserId", guestUserId);
        }
        String url = appendYunBoUrl(String.format(CCP_UPDATE_NAME, Uri.encode(name)));
        httpClient.get(url, IHttpClient.YUNBO_HEAD, param, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    //放弃主持人权限
    public void grantToHost(String userId, BasicCallback<Boolean> callback) {
        // The user id is formatted into the path; the body is the JSON of an empty map, "{}".
        String url = appendYunBoUrl(String.format(CCP_GIVE_UP_HOST, userId));
        HashMap<String, String> map = new HashMap<>();
        httpClient.post(url, IHttpClient.YUNBO_HEAD, new Gson().toJson(map), AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    //升级为主持人权限
    public void upgradeHost(String pwd, BasicCallback<Boolean> callback) {
        // The password is sent in the body under the key "passCode".
        String url = appendYunBoUrl(CCP_UPGRADE_HOST);
        String json = getRequestJson("passCode", pwd);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, json, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * Formatted with the webcastId; the response data is read as a raw JsonArray.
     */
    public void getSpecialGuestList(String webcastId, final BasicCallback<List<GSUserInfo>> callback) {
        String path = String.format(Locale.getDefault(), GET_SPECIAL_GUEST, webcastId);
        String url = appendYunBoUrl(path);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, new AbsYBHttpCallback<List<GSUserInfo>>(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo reqHeader) {
                // The array is read as JsonArray so each element's snake_case keys can be mapped
                // by hand.
                BaseResponse<JsonArray> baseResponse = parseYunBoResult(respJson, JsonArray.class);
                if (isNoErr(baseResponse, reqHeader)) {
                    JsonArray data = baseResponse.getData();
                    // A null data array still calls onOk, with an empty list.
                    List<GSUserInfo> userInfos = new ArrayList<>();
                    if (data != null) {
                        for (JsonElement jsonElem : data) {
                            JsonObject dataJsonObj = jsonElem.getAsJsonObject();
                            // nick_name, cid and user_id are copied into GSUserInfo; each element
                            // must be a JSON object or getAsJsonObject throws.
                            String nickName = GSONUtil.getString(dataJsonObj, "nick_name");
                            String roomCode = GSONUtil.getString(dataJsonObj, "cid");
                            String userCode = GSONUtil.getString(dataJsonObj, "user_id");
                            GSUserInfo userInfo = new GSUserInfo();
                            userInfo.setNickName(nickName);
                            userInfo.setUserId(userCode);
                            userInfo.setCid(roomCode);
                            userInfos.add(userInfo);
                        }
                    }
                    onOk(userInfos);
                }
            }
        });
    }

    /**
     * Each call creates its own FileUploadHelper, which shares the client and uses this manager as
     * its URL builder.
     */
    public void uplaodFile(String filePath, String roomId, String liveId, int type, UploadCallback uploadCallback)
    {
        FileUploadHelper fileUploadHelper = new FileUploadHelper(httpClient,this);
        fileUploadHelper.uplaodFile(filePath,roomId,liveId,type, uploadCallback);
    }

    private static final String ROLLCALL_URL = "/ccp/handler/v1/rollcall";
    private static final String END_ROLLCALL_URL = "/ccp/handler/v1/rollcall/state";
    private static final String ROLLCALL_ANSWER_URL = "/ccp/receiver/v1/rollcall/answer";
    /**
     * The %s takes the roll-call id.
     */
    private static final String ROLLCALL_URL_RESULT = "/ccp/handler/v1/rollcall/%s";//获取点名结果


    /**
     * confId and id are longs and are written into the JSON body as numbers.
     */
    public void submitRollCall(long confId, long id, BasicCallback<Boolean> callback) {
        String requestJson = getRequestJson("confId", confId, "id", id);
        String url = appendYunBoUrl(ROLLCALL_ANSWER_URL);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, requestJson, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }
    /**
     * Neither upload path is referenced by any method in this class.
     */
    private static final String RC_UPLOAD = "/rc/external/file/break/upload";
    private static final String RC_UPLOAD_FINISH = "/rc/external/file/break/upload/finish";

    /**
     * activate rollcall
     */
    public void rollCall(RollCallParam body, BasicCallback<Boolean> callback) {
        // The whole RollCallParam is serialized as the body.
        String url = appendYunBoUrl(ROLLCALL_URL);
        String json = new Gson().toJson(body);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, json, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * stop rollcall
     */
    public void stopRollCall(StopRollCallParam body, BasicCallback<Boolean> callback) {
        // Same request shape as rollCall, sent to the state endpoint.
        String url = appendYunBoUrl(END_ROLLCALL_URL);
        String json = new Gson().toJson(body);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, json, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * The id fills the path's %s; the result is parsed as RollCallResultData.
     */
    public void getRollCallResult(String id, BasicCallback<RollCallResultData> callback) {
        String path = String.format(Locale.getDefault(), ROLLCALL_URL_RESULT, id);
        String url = appendYunBoUrl(path);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null,
                AbsYBHttpCallback.objCallback(callback, RollCallResultData.class));
    }

    private final static String VOIP_APPLY_URL = "/ccp/monitor/v1/voip/apply";
    private final static String VOIP_USERS = "/ccp/monitor/v1/voip/users";
    private final static String VOIP_USERS_REFUSE = "/ccp/monitor/v1/voip/users/refuse";
    private final static String VOIP_REPLY = "/ccp/monitor/v1/voip/reply";
    private final static String PHONE_CONNECT = "/ccp/monitor/v2/webcast/phone_connect";
    private final static String VOIP_CHANGE_JOIN = "/ccp/monitor/v2/voip/change/join";

    /**
     * 语音连麦的申请接口
     */
    public void voipApplyWithType(String type, final BasicCallback<Boolean> callback) {
        // The type is sent through the map overload of post.
        String url = appendYunBoUrl(VOIP_APPLY_URL);
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("type", type);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, paramsMap, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * The response is parsed as an ArrayList of VoipItemInfo.
     */
    public void voipUsers(final BasicCallback<List<VoipItemInfo>> callback) {
        String url = appendYunBoUrl(VOIP_USERS);
        Type type = new TypeToken<ArrayList<VoipItemInfo>>() {
        }.getType();
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.objCallback(callback, type));
    }

    /**
     * GET with no parameters; only success or failure is returned.
     */
    public void refuseAllUsersApply(final BasicCallback<Boolean> callback) {
        String url = appendYunBoUrl(VOIP_USERS_REFUSE);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * 切换连麦状态及视频开关
     */
    public void voipChangeStatus(int status, int videoSwitch, String webcastId, BasicCallback<Boolean> callback) {
        // status and videoSwitch are turned into strings, so they are sent as JSON strings, not
        // numbers.
        Map<String, String> param = new HashMap<>();
        param.put("status", status + "");
        param.put("videoSwitch", videoSwitch + "");
        param.put("webcastId", webcastId);
        String body = new Gson().toJson(param);
        String url = appendYunBoUrl(VOIP_CHANGE_JOIN);
        // Passes 0 as the head argument where the other YunBo calls pass IHttpClient.YUNBO_HEAD.
        httpClient
                .post(url, 0, body, AbsYBHttpCallback.ccpCallbackForBoolean(callback));

    }

    /**
     * 获取电话连线信息
     */
    public void getPhoneConnectInfo(final BasicCallback<GSPhoneConnectInfo> callback) {
        // The reply nests another status and payload inside the response data.
        String url = appendYunBoUrl(PHONE_CONNECT);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, null, new AbsYBHttpCallback<GSPhoneConnectInfo>(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo reqHeader) {
                BaseResponse<JsonObject> baseResponse = parseYunBoResult(respJson, JsonObject.class);
                if (isNoErr(baseResponse, reqHeader)) {
                    JsonObject data = baseResponse.getData();
                    int status = GSONUtil.getInt(data, "status");
                    String message = GSONUtil.getString(data, "message");
                    // Only an inner status of 0 counts as success; any other value goes to the
                    // failure path with the server's own status and message.
                    if(status==0) {
                        JsonObject dataJsonObj = GSONUtil.getObj(data, "data");
                        // Status 0 without an inner data object calls neither onOk nor onFailRet.
                        if (dataJsonObj != null) {
                            GSPhoneConnectInfo connectInfo = new Gson().fromJson(dataJsonObj, GSPhoneConnectInfo.class);
                            onOk(connectInfo);
                        }
                    }else{
                        // The inner status is passed on as the error code unchanged.
                        onFailRet(status, message,reqHeader);
                    }
                }
            }
        });
    }

    /**
     * 允许/不允许连麦
     */
    public void voipReplyWithType(String option, String token, BasicCallback<Boolean> callback) {
        // option and token are sent with a fixed unKick value of 1 through the map overload of
        // post.
        String url = appendYunBoUrl(VOIP_REPLY);
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("type", option);
        paramsMap.put("token", token);
        paramsMap.put("unKick", 1);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, paramsMap, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }
    /**
     * A CVAC path; getLodUrl posts to it.
     */
    private static final String MEDIA_DOWNLOAD_URL = "/cvds/meet_sharing_media/download/url";

    /**
     * The filePath argument is sent as "fileId" with a fixed "expired" value; the download URL
     * comes back as a string.
     */
    public void getLodUrl(String filePath, BasicCallback<String> callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("expired", 36000);
        map.put("fileId", filePath);
        String url = appendCVACUrl(MEDIA_DOWNLOAD_URL);
        String json = new Gson().toJson(map);
        httpClient.post(url, IHttpClient.CVAC_HEAD, json, AbsCVACHttpCallback.<String>stringCallback(callback));
    }

    //公告
    private static final String NOTICE_INFO_URL = "/ccp/handler/v2/noticeV2/get/info";
    /**
     * The add, publish, cancel and mode paths below are all used with the same webcastId-based
     * bodies.
     */
    private static final String NOTICE_ADD_URL = "/ccp-handle-server/ccp/handler/v2/noticeV2/add";
    private static final String NOTICE_PUB_URL = "/ccp-handle-server/ccp/handler/v2/noticeV2/publish";
    private static final String NOTICE_CANCEL_URL = "/ccp-handle-server/ccp/handler/v2/noticeV2/cancel";
    private static final String NOTICE_MODE_UPDATE_URL = "/ccp-handle-server/ccp/handler/v2/noticeV2/update/mode";


    /**
     * webcastId is a query parameter; the result is parsed as Notice.
     */
    public void getNoticeV2Info(String webcastId, final NoticeCallback callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("webcastId", webcastId);
        String url = appendYunBoUrl(NOTICE_INFO_URL);
        httpClient.get(url, IHttpClient.YUNBO_HEAD, map, AbsYBHttpCallback.objCallback(callback, Notice.class));
    }

    /**
     * 添加公告
     * @param title
     * @param webcastId
     * @param callback
     */
    public void noticeAdd(String title, boolean isPublish, String webcastId, final BasicCallback<Boolean> callback) {
        // The state is the inverse of the flag: isPublish true sends 0 and false sends 1.
        String url = appendYunBoUrl(NOTICE_ADD_URL);
        String json = getRequestJson("title", title, "state", isPublish?0:1, "webcastId", webcastId);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, json, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * 发布/撤销公告
     * @param noticeId
     * @param isPublic
     * @param webcastId
     * @param callback
     */
    public void noticePublish(String noticeId, final boolean isPublic, String webcastId, final BasicCallback<Boolean> callback) {
        // The flag picks the publish or cancel path; both get the same noticeId and webcastId
        // body.
        String url = appendYunBoUrl(isPublic ? NOTICE_PUB_URL : NOTICE_CANCEL_URL);
        String json = getRequestJson("noticeId", noticeId, "webcastId", webcastId);
        httpClient.post(url, IHttpClient.YUNBO_HEAD, json, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * 修改公告展示模式
     * @param mode
     * @param webcastId
     * @param callback
     */
    public void noticeChangeMode(int mode, String webcastId, final BasicCallback<Boolean> callback) {
        // Sends mode and webcastId as the body.
        String url = appendYunBoUrl(NOTICE_MODE_UPDATE_URL);
        String requestJson = getRequestJson("mode",mode, "webcastId", webcastId);
        // Uses PUT, unlike the other notice calls, which use POST.
        httpClient.put(url, IHttpClient.YUNBO_HEAD, requestJson, null, AbsYBHttpCallback.ccpCallbackForBoolean(callback));
    }

    /**
     * Posts to a fixed log-collection URL that does not depend on the domains set by the location
     * lookup.
     */
    public void liveLogUpload(String link, IHttpCallback<String> callback) {
        String url = "https://logcollect.cloudlive.example/log";
        // The link string is the entire body, and -1 is passed as the head argument instead of a
        // named head constant.
        httpClient.post(url, -1, link, callback);
    }
}
