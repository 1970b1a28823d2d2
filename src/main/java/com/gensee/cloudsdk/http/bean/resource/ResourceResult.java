/*
 * An empty class with no fields and no methods.
 */
package com.gensee.cloudsdk.http.bean.resource;

public class ResourceResult {
}
