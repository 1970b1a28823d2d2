package com.aliyun.im.interaction;

public class ImSendMessageToUserRsp {
}
