package com.aliyun.im.interaction;

/**
 * One page of a group's members: pageSize users from nextPageToken on, in sortType order.
 */
public class ImListGroupUserReq {
    public String groupId;
    public int pageSize;
    public long nextPageToken;
    public ImSortType sortType;
}
