/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK).
 * The field trials that pick how video degrades under load. */
package com.calvovex.owt.base;

public class PCFactoryProxy {
  public static final String VIDEO_MAINTAIN_BALANCED_FIELDTRIAL = "WebRTC-Video-DegradationPreference/balanced/";
  public static final String VIDEO_MAINTAIN_RESOLUTION_FIELDTRIAL = "WebRTC-Video-DegradationPreference/maintain-resolution/";
  public static final String VIDEO_MAINTAIN_FRAMERATE_FIELDTRIAL = "WebRTC-Video-DegradationPreference/maintain-framerate/";
  public static final String SHARE_VIDEO_MAINTAIN_BALANCED_FIELDTRIAL = "WebRTC-Share-DegradationPreference/balanced/";
  public static final String SHARE_VIDEO_MAINTAIN_RESOLUTION_FIELDTRIAL = "WebRTC-Share-DegradationPreference/maintain-resolution/";
  public static final String SHARE_VIDEO_MAINTAIN_FRAMERATE_FIELDTRIAL = "WebRTC-Share-DegradationPreference/maintain-framerate/";
}
