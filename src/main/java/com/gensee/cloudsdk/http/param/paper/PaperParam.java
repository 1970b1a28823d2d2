/*
 * Declares an empty class with no fields or methods.
 */
package com.gensee.cloudsdk.http.param.paper;

public class PaperParam {
}
