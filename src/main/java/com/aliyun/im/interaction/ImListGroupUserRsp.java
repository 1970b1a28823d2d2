/*
 * One page of members; nextPageToken and hasMore continue the listing.
 */
package com.aliyun.im.interaction;

import java.util.ArrayList;

public class ImListGroupUserRsp {
    public String groupId;
    public long nextPageToken;
    public boolean hasMore;
    public ArrayList<ImUser> userList;
}
