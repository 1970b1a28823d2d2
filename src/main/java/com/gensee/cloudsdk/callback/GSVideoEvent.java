/*
 * Listener for the main camera-control switch, reported as open or closed.
 */
package com.gensee.cloudsdk.callback;

public interface GSVideoEvent {

    void onCameraMainControlStatus(boolean open);
}
