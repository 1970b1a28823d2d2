/*
 * An empty public class with no fields, methods or state.
 */
package com.gensee.cloudsdk.doc.html;

public class DefaultValue {
}
