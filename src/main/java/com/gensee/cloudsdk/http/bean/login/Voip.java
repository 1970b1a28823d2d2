/*
 * An empty class: it holds no data.
 */
package com.gensee.cloudsdk.http.bean.login;

public class Voip {
}
