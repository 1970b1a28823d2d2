/*
 * Mutable request for createGroup: group id, name and meta text.
 */
package com.aliyun.im.interaction;

public class ImCreateGroupReq {
    public String groupId;
    public String groupName;
    public String groupMeta;
}
