/*
 * An empty class with no members and no state.
 */
package com.gensee.cloudsdk.entity.lod;

public class LodRecord {
}
