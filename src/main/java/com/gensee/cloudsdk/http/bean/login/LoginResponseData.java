/*
 * Holds a login result as flat data: channel id and title, tokens, the user's role and identity,
 * timing values, links, branding strings, lists of privacy text and tags, and nested objects for
 * features, room status, calls, playback, warm-up and watch settings. Each field has a
 * setter/getter pair with no checks or conversion, so every getter returns exactly what the last
 * setter call stored. toString is the only method with logic, and it joins most fields into one
 * line of text.
 */
package com.gensee.cloudsdk.http.bean.login;

import java.util.List;

/**
 * Every field starts at its Java default (0, false or null) until its setter runs. Nested objects
 * such as feature, liveRoomStatus or watchConfig may therefore be null when read.
 */
public class LoginResponseData {
    /* 频道id */
    private int id;
    /* 频道标题 */
    private String title;
    /* 临时token */
    private String token;
    /* 用户角色 */
    private int role;
    /* 登录的用户id */
    private String userId;
    /*当前时间*/
    private long currentTime;
    /*允许进入时间*/
    private long allowedEntryTime;
    /* 用户配置类型 */
    private int type;
    /* 频道或直播间的背景图片 */
    private String background;
    /* 课程的某个人的姓名或者直播间的用户姓名 */
    private String nickName;
    /* 当前登录的用户id */
    private String openId;
    /* 当前登录者的头像 */
    private String headImgUrl;
    private String chatRoomId;
    /* 当前登录的是使用的哪个会议 */
    private String meetingId;
    /* 登录返回参数对象 */
    private LoginResult loginResult;

    private String cid;

    private String webcastCid;
    private String webcastToken;
    private String player_url;
    private String assistant_url;
    private String logo;
    private String theme;
    /**
     * Both lists are kept as the same reference passed to the setter and handed back as-is by the
     * getter. Changes made through either reference show up here.
     */
    private List<String> privacy_statement;
    private List<LiveRoomTags> tags;
    private Feature feature;
    private LiveRoomStatus liveRoomStatus;
    private VoipInfo voipInfo;
    private String posterId;
    /*会议进行中状态*/
    private int meetStatus;
    /*会议结束时间戳*/
    private int endTime;
    private PlaybackConfigVO playbackConfigVO;
    /*暖场视频*/
    private WarmUpResource warmUpResource;
    /*嘉宾观看授权 */
    private int guestSeeAuth;
    private int contractStatus;
    private long confStartTime;
    private int autoRecording;
    private String pullStreamUrl;
    private long start_time;

    private String authCheckToken;
    private String confId;
    private WatchConfig watchConfig;
    /**
     * Int with no initializer, read as 0 until set. Like hostUsersDuration, it is left out of
     * toString.
     */
    private int cameraResolution;
    private boolean hostUsersDuration;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getRole() {
        return role;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setAllowedEntryTime(long allowedEntryTime) {
        this.allowedEntryTime = allowedEntryTime;
    }

    public long getAllowedEntryTime() {
        return allowedEntryTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getBackground() {
        return background;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setChatRoomId(String chatRoomId) {
        this.chatRoomId = chatRoomId;
    }

    public String getChatRoomId() {
        return chatRoomId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getMeetingId() {
        return meetingId;
    }

    /**
     * Stored as its own object. This class copies none of its values into token, role or the other
     * top-level fields.
     */
    public void setLoginResult(LoginResult loginResult) {
        this.loginResult = loginResult;
    }

    public LoginResult getLoginResult() {
        return loginResult;
    }

    /**
     * cid and webcastCid are separate fields with separate accessors, so setting one leaves the
     * other unchanged.
     */
    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getCid() {
        return cid;
    }

    public String getWebcastCid() {
        return webcastCid;
    }

    public void setWebcastCid(String webcastCid) {
        this.webcastCid = webcastCid;
    }

    /**
     * Independent of token. Each has its own field, and neither setter touches the other.
     */
    public void setWebcastToken(String webcastToken) {
        this.webcastToken = webcastToken;
    }

    public String getWebcastToken() {
        return webcastToken;
    }

    public void setPlayer_url(String player_url) {
        this.player_url = player_url;
    }

    public String getPlayer_url() {
        return player_url;
    }

    public void setAssistant_url(String assistant_url) {
        this.assistant_url = assistant_url;
    }

    public String getAssistant_url() {
        return assistant_url;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogo() {
        return logo;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getTheme() {
        return theme;
    }

    /**
     * Stores the caller's list itself, not a copy. Null is accepted and read back as null.
     */
    public void setPrivacy_statement(List<String> privacy_statement) {
        this.privacy_statement = privacy_statement;
    }

    public List<String> getPrivacy_statement() {
        return privacy_statement;
    }

    public void setTags(List<LiveRoomTags> tags) {
        this.tags = tags;
    }

    public List<LiveRoomTags> getTags() {
        return tags;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }

    /**
     * Returns the stored Feature reference itself, or null if setFeature was never called. The
     * other nested-object getters behave the same way.
     */
    public Feature getFeature() {
        return feature;
    }

    public void setLiveRoomStatus(LiveRoomStatus liveRoomStatus) {
        this.liveRoomStatus = liveRoomStatus;
    }

    public LiveRoomStatus getLiveRoomStatus() {
        return liveRoomStatus;
    }

    public void setVoipInfo(VoipInfo voipInfo) {
        this.voipInfo = voipInfo;
    }

    public VoipInfo getVoipInfo() {
        return voipInfo;
    }

    public void setPosterId(String posterId) {
        this.posterId = posterId;
    }

    public String getPosterId() {
        return posterId;
    }

    public void setMeetStatus(int meetStatus) {
        this.meetStatus = meetStatus;
    }

    public int getMeetStatus() {
        return meetStatus;
    }

    /**
     * endTime is an int, unlike the long currentTime, confStartTime and start_time, so a value
     * must fit the 32-bit int range to be passed here.
     */
    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setPlaybackConfigVO(PlaybackConfigVO playbackConfigVO) {
        this.playbackConfigVO = playbackConfigVO;
    }

    public PlaybackConfigVO getPlaybackConfigVO() {
        return playbackConfigVO;
    }

    public void setWarmUpResource(WarmUpResource warmUpResource) {
        this.warmUpResource = warmUpResource;
    }

    public WarmUpResource getWarmUpResource() {
        return warmUpResource;
    }

    public void setGuestSeeAuth(int guestSeeAuth) {
        this.guestSeeAuth = guestSeeAuth;
    }

    public int getGuestSeeAuth() {
        return guestSeeAuth;
    }

    public void setContractStatus(int contractStatus) {
        this.contractStatus = contractStatus;
    }

    public int getContractStatus() {
        return contractStatus;
    }

    public void setConfStartTime(long confStartTime) {
        this.confStartTime = confStartTime;
    }

    public long getConfStartTime() {
        return confStartTime;
    }

    public void setAutoRecording(int autoRecording) {
        this.autoRecording = autoRecording;
    }

    public int getAutoRecording() {
        return autoRecording;
    }

    public String getPullStreamUrl() {
        return pullStreamUrl;
    }

    public void setPullStreamUrl(String pullStreamUrl) {
        this.pullStreamUrl = pullStreamUrl;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public long getStart_time() {
        return start_time;
    }

    public String getAuthCheckToken() {
        return authCheckToken;
    }

    public void setAuthCheckToken(String authCheckToken) {
        this.authCheckToken = authCheckToken;
    }

    public String getConfId() {
        return confId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public WatchConfig getWatchConfig() {
        return watchConfig;
    }

    public void setWatchConfig(WatchConfig watchConfig) {
        this.watchConfig = watchConfig;
    }

    public int getCameraResolution() {
        return cameraResolution;
    }

    public void setCameraResolution(int cameraResolution) {
        this.cameraResolution = cameraResolution;
    }

    /**
     * Uses the is prefix, while the field name itself has none, unlike the isIs_ pattern used for
     * is_-named flags elsewhere.
     */
    public boolean isHostUsersDuration() {
        return hostUsersDuration;
    }

    public void setHostUsersDuration(boolean hostUsersDuration) {
        this.hostUsersDuration = hostUsersDuration;
    }

    @Override
    public String toString() {
        // Builds the text by plain concatenation, so null fields print as null, and nested objects
        // and lists print through their own toString. String fields are wrapped in single quotes;
        // numbers, lists and objects are not. cameraResolution and hostUsersDuration are not
        // included, and a new field appears only if it is added here by hand. The output contains
        // token, webcastToken and authCheckToken in full.
        return "LoginResponseData{" + "id=" + id + ", title='" + title + '\'' + ", token='" + token + '\'' + ", role=" + role + ", userId='" + userId + '\'' + ", currentTime=" + currentTime + ", allowedEntryTime=" + allowedEntryTime + ", type=" + type + ", background='" + background + '\'' + ", nickName='" + nickName + '\'' + ", openId='" + openId + '\'' + ", headImgUrl='" + headImgUrl + '\'' + ", chatRoomId='" + chatRoomId + '\'' + ", meetingId='" + meetingId + '\'' + ", loginResult=" + loginResult + ", cid='" + cid + '\'' + ", webcastCid='" + webcastCid + '\'' + ", webcastToken='" + webcastToken + '\'' + ", player_url='" + player_url + '\'' + ", assistant_url='" + assistant_url + '\'' + ", logo='" + logo + '\'' + ", theme='" + theme + '\'' + ", privacy_statement=" + privacy_statement + ", tags=" + tags + ", feature=" + feature + ", liveRoomStatus=" + liveRoomStatus + ", voipInfo=" + voipInfo + ", posterId='" + posterId + '\'' + ", meetStatus=" + meetStatus + ", endTime=" + endTime + ", playbackConfigVO=" + playbackConfigVO + ", warmUpResource=" + warmUpResource + ", guestSeeAuth=" + guestSeeAuth + ", contractStatus=" + contractStatus + ", confStartTime=" + confStartTime + ", autoRecording=" + autoRecording + ", pullStreamUrl='" + pullStreamUrl + '\'' + ", start_time=" + start_time + ", authCheckToken='" + authCheckToken + '\'' + ", confId='" + confId + '\'' + ", watchConfig=" + watchConfig + '}';
    }
}
