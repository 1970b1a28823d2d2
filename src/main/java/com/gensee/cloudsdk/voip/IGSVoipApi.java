/*
 * Interface implemented by GSVoipImpl; it declares no members.
 */
package com.gensee.cloudsdk.voip;

public interface IGSVoipApi {
}
