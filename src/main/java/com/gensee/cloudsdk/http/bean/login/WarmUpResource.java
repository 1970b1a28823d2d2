/*
 * A class with no fields or methods, so it carries nothing.
 */
package com.gensee.cloudsdk.http.bean.login;

public class WarmUpResource {
}
