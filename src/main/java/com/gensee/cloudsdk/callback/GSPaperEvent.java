/*
 * Listener for paper publish, commit and end events, each keyed by paper id.
 */
package com.gensee.cloudsdk.callback;

public interface GSPaperEvent {
    void onPaperPublish(String paperId, String paperName);
    void onPaperCommit(String paperId);
    void onPaperEnd(String paperId);
}
