/*
 * An empty interface that GSCountdownImpl implements; it declares no methods.
 */
package com.gensee.cloudsdk.countdown;

public interface IGSCountdownApi {
}
