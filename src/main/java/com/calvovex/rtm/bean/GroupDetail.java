/*
 * Pairs a group's settings with its member list, as getGroupDetail builds them from the engine's
 * group data. Settings the engine lacks read as 0. Both parts are set once in the constructor and
 * returned as given.
 */
package com.calvovex.rtm.bean;

import java.util.List;

/**
 * 群详情：群属性与成员
 */
public class GroupDetail {
    /**
     * 群属性（auth、cname 为 1 表示已设置）
     */
    public static class GroupBaseInfo {
        public int auth;
        public int cname;
        public int audio;
        public int video;
        public int share;
        public int speak;
        public int note;
    }

    private final GroupBaseInfo groupBaseInfo;
    private final List<GroupUserDetail> groupUserInfo;

    public GroupDetail(GroupBaseInfo groupBaseInfo, List<GroupUserDetail> groupUserInfo) {
        this.groupBaseInfo = groupBaseInfo;
        this.groupUserInfo = groupUserInfo;
    }

    public GroupBaseInfo getGroupBaseInfo() {
        return groupBaseInfo;
    }

    public List<GroupUserDetail> getGroupUserInfo() {
        return groupUserInfo;
    }
}
