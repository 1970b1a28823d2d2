/*
 * Interface implemented by GSNoticeImpl; it declares no members.
 */
package com.gensee.cloudsdk.notice;

public interface INoticeApi {
}
