/*
 * Declares a class with no fields or methods.
 */
package com.gensee.cloudsdk.http.bean.paper;

public class PaperData {
}
