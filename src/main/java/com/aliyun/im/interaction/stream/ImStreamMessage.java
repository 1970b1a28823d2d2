package com.aliyun.im.interaction.stream;

public class ImStreamMessage {
}
