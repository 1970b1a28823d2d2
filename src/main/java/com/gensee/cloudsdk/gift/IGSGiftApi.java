/*
 * An interface with no methods; GSGiftImpl implements it.
 */
package com.gensee.cloudsdk.gift;

public interface IGSGiftApi {
}
