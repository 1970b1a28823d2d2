/*
 * Request body listing users to mute or unmute, built from audience objects and carrying one
 * shared flag.
 */
package com.gensee.cloudsdk.http.param;

import com.gensee.cloudsdk.entity.GSAudience;

import java.util.ArrayList;
import java.util.List;

/**
 * 禁言：每个用户的 silence，0 可发言，1 禁言
 */
public class MuteAudienceParam {
    public List<Info> users;

    public MuteAudienceParam(List<GSAudience> audienceList, boolean mute) {
        users = new ArrayList<>();
        // Every audience gets the same flag; an empty list gives an empty users list, while a null
        // list throws NullPointerException.
        for (GSAudience audience : audienceList) {
            // mute true becomes silence 1 and false becomes 0; for example, two audiences with
            // mute false give two entries with silence 0.
            users.add(new Info(audience.getUserId(), mute ? 1 : 0));
        }
    }

    public static class Info {
        private String uid;
        private int silence;

        public Info(String uid, int silence) {
            this.uid = uid;
            this.silence = silence;
        }
    }
}
