/*
 * Declares a class with no fields or methods.
 */
package com.gensee.cloudsdk.http.bean.setting;

public class CloudConfiger {
}
