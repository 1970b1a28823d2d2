/*
 * An empty class; NoticeCallback delivers an instance of it.
 */
package com.gensee.cloudsdk.http.bean.notice;

public class Notice {
}
