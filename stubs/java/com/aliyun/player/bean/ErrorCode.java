/*
 * Stand-in for the Aliyun player SDK's error codes (a closed native player): the failures the
 * stand-in player can meet. Callers match them by name.
 */
package com.aliyun.player.bean;

public enum ErrorCode {
    ERROR_NETWORK_CONNECT_TIMEOUT,
    ERROR_NETWORK_HTTP_403,
    ERROR_NETWORK_HTTP_404,
    ERROR_NETWORK_HTTP_STATUS,
    ERROR_NETWORK_IO,
    ERROR_DATASOURCE_NOT_FOUND,
    ERROR_DEMUXER_NO_VALID_STREAM,
    ERROR_DECRYPT_FAILED
}
