/*
 * An empty class: it has no fields and no methods.
 */
package com.gensee.cloudsdk.entity.pushstream;

public class PushStreamInfo {
}
