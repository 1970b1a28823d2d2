package com.gensee.cloudsdk.doc;

/**
 * An empty type that declares no fields or methods.
 */
public class GSPage {
}
