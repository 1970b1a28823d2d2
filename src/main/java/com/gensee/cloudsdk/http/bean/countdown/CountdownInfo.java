/*
 * An empty class with no fields or methods.
 */
package com.gensee.cloudsdk.http.bean.countdown;

public class CountdownInfo {
}
