/*
 * An empty interface that declares no methods, so implementing it requires nothing.
 */
package com.gensee.cloudsdk.doc;

public interface IDocApi {
}
