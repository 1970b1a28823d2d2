/*
 * An interface with no methods; GSGoodImpl implements it.
 */
package com.gensee.cloudsdk.good;

public interface IGSGoodApi {
}
