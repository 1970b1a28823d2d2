/*
 * Carries a set of broadcast settings: a mode number, image and resolution strings, many on/off
 * feature switches, and a few integer choices for playback and streaming. Almost every accessor
 * stores or returns its field unchanged. getLiveondemandVoiceStatus is the one that derives a
 * value, turning the stored int into a boolean. Values never set keep Java defaults: false for the
 * switches, 0 for the ints and null for the strings.
 */
package com.gensee.cloudsdk.http.bean.login;

/**
 * Boolean switches come with two accessor styles. Those from is_playback through is_reward use
 * getIs_ names, while is_many_streaming, is_like and is_ultra_hd use isIs_ names, and
 * audienceWindowFollowSwitching uses a plain is prefix. Code that reads them by name must use the
 * exact form.
 */
public class BroadcastSettingInfo {
    private int mode;

    private String guide_map;
    private String max_resolution;
    private String logo;
    private String background;
    private boolean is_playback;
    private boolean is_watch_address_sharing;
    private boolean is_privacy_statement;
    private boolean is_online_number;
    private boolean is_lottery;
    private boolean is_questionnaire;
    private boolean is_answer;
    private boolean is_chat;
    private boolean is_check_in;
    private boolean is_voice_calls;
    private boolean is_host_users_show;
    private boolean is_phone_connect;
    private boolean is_commodity;
    private boolean is_reward;
    private boolean is_many_streaming;
    /**
     * This explicit 0, and the one on defalut_streaming_source, match the int default, so an
     * object whose value is never set reports 0.
     */
    private int default_play_type = 0;
    private int defalut_streaming_source = 0;
    /**
     * No initializer, so the getter returns 0 until setVideo_source_ratio runs.
     */
    private int video_source_ratio;
    private boolean is_like;
    /**
     * Kept as the raw int from the setter but read back only as a boolean; see
     * getLiveondemandVoiceStatus.
     */
    private int liveondemandVoiceStatus;
    private boolean audienceWindowFollowSwitching = false;
    private boolean is_ultra_hd;

    public void setGuide_map(String guide_map) {
        this.guide_map = guide_map;
    }

    public String getGuide_map() {
        return guide_map;
    }

    public void setMax_resolution(String max_resolution) {
        this.max_resolution = max_resolution;
    }

    public String getMax_resolution() {
        return max_resolution;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogo() {
        return logo;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getBackground() {
        return background;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setIs_playback(boolean is_playback) {
        this.is_playback = is_playback;
    }

    public boolean getIs_playback() {
        return is_playback;
    }

    public void setIs_watch_address_sharing(boolean is_watch_address_sharing) {
        this.is_watch_address_sharing = is_watch_address_sharing;
    }

    public boolean getIs_watch_address_sharing() {
        return is_watch_address_sharing;
    }

    public void setIs_privacy_statement(boolean is_privacy_statement) {
        this.is_privacy_statement = is_privacy_statement;
    }

    public boolean getIs_privacy_statement() {
        return is_privacy_statement;
    }

    public void setIs_online_number(boolean is_online_number) {
        this.is_online_number = is_online_number;
    }

    public boolean getIs_online_number() {
        return is_online_number;
    }

    public void setIs_lottery(boolean is_lottery) {
        this.is_lottery = is_lottery;
    }

    public boolean getIs_lottery() {
        return is_lottery;
    }

    public void setIs_questionnaire(boolean is_questionnaire) {
        this.is_questionnaire = is_questionnaire;
    }

    public boolean getIs_questionnaire() {
        return is_questionnaire;
    }

    public void setIs_answer(boolean is_answer) {
        this.is_answer = is_answer;
    }

    public boolean getIs_answer() {
        return is_answer;
    }

    public void setIs_chat(boolean is_chat) {
        this.is_chat = is_chat;
    }

    public boolean getIs_chat() {
        return is_chat;
    }

    public void setIs_check_in(boolean is_check_in) {
        this.is_check_in = is_check_in;
    }

    public boolean getIs_check_in() {
        return is_check_in;
    }

    public void setIs_voice_calls(boolean is_voice_calls) {
        this.is_voice_calls = is_voice_calls;
    }

    public boolean getIs_voice_calls() {
        return is_voice_calls;
    }

    public void setIs_host_users_show(boolean is_host_users_show) {
        this.is_host_users_show = is_host_users_show;
    }

    public boolean getIs_host_users_show() {
        return is_host_users_show;
    }

    public void setIs_phone_connect(boolean is_phone_connect) {
        this.is_phone_connect = is_phone_connect;
    }

    public boolean getIs_phone_connect() {
        return is_phone_connect;
    }

    public void setIs_commodity(boolean is_commodity) {
        this.is_commodity = is_commodity;
    }

    public boolean getIs_commodity() {
        return is_commodity;
    }

    public void setIs_reward(boolean is_reward) {
        this.is_reward = is_reward;
    }

    public boolean getIs_reward() {
        return is_reward;
    }

    public boolean isIs_many_streaming() {
        return is_many_streaming;
    }

    public void setIs_many_streaming(boolean is_many_streaming) {
        this.is_many_streaming = is_many_streaming;
    }

    public int getDefalut_streaming_source() {
        return defalut_streaming_source;
    }

    public void setDefalut_streaming_source(int defalut_streaming_source) {
        this.defalut_streaming_source = defalut_streaming_source;
    }

    public int getVideo_source_ratio() {
        return video_source_ratio;
    }

    public void setVideo_source_ratio(int video_source_ratio) {
        this.video_source_ratio = video_source_ratio;
    }

    public boolean isIs_like() {
        return is_like;
    }

    public void setIs_like(boolean is_like) {
        this.is_like = is_like;
    }

    /**
     * Returns true only when the stored int is exactly 0, and false for any other value, positive
     * or negative. Example: unset or set to 0 gives true, while 1 or -1 gives false. Since the
     * field defaults to 0, a fresh object reports true, unlike the boolean switches, which start
     * false.
     */
    public boolean getLiveondemandVoiceStatus() {
        return liveondemandVoiceStatus == 0;
    }

    /**
     * Takes the raw int, and no setter accepts the boolean that the getter returns. To make the
     * getter report true, pass 0; any other number makes it report false.
     */
    public void setLiveondemandVoiceStatus(int liveondemandVoiceStatus) {
        this.liveondemandVoiceStatus = liveondemandVoiceStatus;
    }

    public boolean isAudienceWindowFollowSwitching() {
        return audienceWindowFollowSwitching;
    }

    public void setAudienceWindowFollowSwitching(boolean audienceWindowFollowSwitching) {
        this.audienceWindowFollowSwitching = audienceWindowFollowSwitching;
    }

    public boolean isIs_ultra_hd() {
        return is_ultra_hd;
    }

    public void setIs_ultra_hd(boolean is_ultra_hd) {
        this.is_ultra_hd = is_ultra_hd;
    }


    private boolean isShowUserJoinTime = false;


    public int getDefault_play_type() {
        return default_play_type;
    }

    public void setDefault_play_type(int default_play_type) {
        this.default_play_type = default_play_type;
    }
}
