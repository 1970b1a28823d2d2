/*
 * Declares an empty public class with no fields or methods.
 */
package com.gensee.cloudsdk.core;

public class YBLiver {
}
