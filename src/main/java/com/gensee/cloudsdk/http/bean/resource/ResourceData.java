/*
 * Wraps a list of ResourceResult entries, which its getter returns as stored.
 */
package com.gensee.cloudsdk.http.bean.resource;

import java.util.List;

public class ResourceData {
    private List<ResourceResult> results;

    public List<ResourceResult> getResults() {
        return results;
    }
}
