/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK). */
package com.calvovex.owt.conference;

public class RecordingStatus {
  public final String recordingId;
  public final boolean recording;

  public RecordingStatus(String recordingId, boolean recording) {
    this.recordingId = recordingId;
    this.recording = recording;
  }
}
