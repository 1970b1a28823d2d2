/*
 * Interface implemented by GSPaperImpl; it declares no members.
 */
package com.gensee.cloudsdk.vote;

public interface IGSPaperApi {
}
