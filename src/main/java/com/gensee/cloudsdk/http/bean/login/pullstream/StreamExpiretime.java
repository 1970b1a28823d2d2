/*
 * A class without members and without state.
 */
package com.gensee.cloudsdk.http.bean.login.pullstream;

public class StreamExpiretime {
}
