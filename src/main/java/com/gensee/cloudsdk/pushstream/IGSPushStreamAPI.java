/*
 * Interface implemented by GSPushStreamImpl; it declares no members.
 */
package com.gensee.cloudsdk.pushstream;

public interface IGSPushStreamAPI {
}
