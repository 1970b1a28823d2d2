/*
 * Identifies a member by uid and cid, with a display name.
 */
package com.calvovex.rtm.bean;

/**
 * 群成员基本信息
 */
public class GroupUserBaseInfo {
    public String uid;
    public String cid;
    public String name;
}
