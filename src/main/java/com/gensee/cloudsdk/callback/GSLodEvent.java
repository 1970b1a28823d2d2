/*
 * Listener for LOD playback: play, pause and position pass a LodPlayInfo, stop passes nothing, and
 * status passes an id and an integer type.
 */
package com.gensee.cloudsdk.callback;

import com.gensee.cloudsdk.entity.lod.LodPlayInfo;

public interface GSLodEvent {
    void onLodPlay(LodPlayInfo info);

    void onLodStop();

    void onLodPause(LodPlayInfo info);

    void onLodPosition(LodPlayInfo info);

    void onLodStatus(String id, int type);
}
