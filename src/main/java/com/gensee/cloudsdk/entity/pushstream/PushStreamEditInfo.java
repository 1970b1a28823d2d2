/*
 * Read-only carrier of a single id string, returned by its getter.
 */
package com.gensee.cloudsdk.entity.pushstream;

public class PushStreamEditInfo {
    private String id;

    public String getId() {
        return id;
    }
}
