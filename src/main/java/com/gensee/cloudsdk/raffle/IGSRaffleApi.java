/*
 * Interface implemented by GSRaffleImpl; it declares no members.
 */
package com.gensee.cloudsdk.raffle;

public interface IGSRaffleApi {
}
