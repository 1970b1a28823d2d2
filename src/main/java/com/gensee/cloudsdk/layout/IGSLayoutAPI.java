/*
 * An interface with no methods; GSLayoutImpl implements it.
 */
package com.gensee.cloudsdk.layout;

public interface IGSLayoutAPI {
}
