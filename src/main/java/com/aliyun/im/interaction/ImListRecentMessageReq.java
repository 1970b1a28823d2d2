/*
 * Request type for listRecentMessage; it declares no fields.
 */
package com.aliyun.im.interaction;

public class ImListRecentMessageReq {
}
