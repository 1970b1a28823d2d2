/*
 * Pairs each error code, kept as a numeric string, with a message constant of the same name plus
 * _DESC, so a code and its text can be passed along together. Codes fall into three ranges: 10001
 * for an illegal parameter, 40001–40013 for login, connection, stream, publish, subscribe,
 * permission and capture states, and 50001–50003 for room membership and permissions that must be
 * requested from the host. Descriptions mix Chinese and English text.
 */
package com.calvovex.rtc.constants

const val ILLEGAL_PARAMETER = "10001"
const val ILLEGAL_PARAMETER_DESC = "非法参数"

const val NOT_LOGIN = "40001"
const val NOT_LOGIN_DESC = "Not logged in"

const val NOT_LINKING = "40002"
const val NOT_LINKING_DESC = "disconnect form the room,check your network"

const val NOT_FOUND_STREAM = "40003"
const val NOT_FOUND_STREAM_DESC = "not found surefire stream"

const val NOT_VIDEO_STREAM_FAILED = "40004"
const val NOT_VIDEO_STREAM_FAILED_DESC = "publish stream not found video"

const val REPEAT_PUBLISH = "40005"
const val REPEAT_PUBLISH_DESC = "stream has been published."

const val SEND_EMPTY_MESSAGE = "40006"
const val SEND_EMPTY_MESSAGE_DESC = "send content is empty."

const val NEED_PERMISSION = "40007"
const val NEED_PERMISSION_DESC = "Permission denied"

const val NOT_SUBSCRIBE = "40008"
const val NOT_SUBSCRIBE_DESC = "stream not subscribe"

const val NOT_PUBLISH = "40009"
const val NOT_PUBLISH_DESC = "not publish"

const val CREATE_STREAM_FAIL = "40010"
const val CREATE_STREAM_FAIL_DESC = "create stream failed"

const val CANCEL_PUBLISH = "40011"
const val CANCEL_PUBLISH_DESC = "cancel publish"

const val SUBSCRIBE_REPEAT = "40012"
const val SUBSCRIBE_REPEAT_DESC = "repeat subscribe"

const val CAPTURE_ERROR = "40013"
const val CAPTURE_ERROR_DESC = "系统异常进入后台，停止共享"

const val NOT_JOIN_ROOM = "50001"
const val NOT_JOIN_ROOM_DESC = "Not joined room"

const val NEED_SPEAK_PERMISSION = "50002"
const val NEED_SPEAK_PERMISSION_DESC = "need audio permission,please apply to the host."

const val NEED_SHARE_PERMISSION = "50003"
const val NEED_SHARE_PERMISSION_DESC = "need share permission,please apply to the host."

/**
 * This description has no matching code constant, unlike every other _DESC entry here.
 */
const val EXIT_ROOM_DESC = "leave room"
