/*
 * Wraps a WebRTC Camera1 capturer with a requested size and frame rate, and tracks whether the
 * front camera is in use. The static create methods choose a device by facing through a
 * Camera1Enumerator, construct the capturer, and then fill in the size, rate and facing fields
 * that the getters return. switchCamera flips the facing flag only after the library reports a
 * successful switch.
 */
package com.calvovex.owt.utils;

import com.calvovex.owt.base.Stream;
import com.calvovex.owt.base.VideoCapturer;

import org.webrtc.Camera1Capturer;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;

public final class OwtVideoCapturer extends Camera1Capturer implements VideoCapturer {
    private int width,height,fps;
    private boolean isFront;
    /**
     * Private so that every instance goes through create, which sets the fields; the null passed
     * is the camera events handler.
     */
    private OwtVideoCapturer(String deviceName, boolean captureToTexture) {
        super(deviceName, null, captureToTexture);
    }
    public static OwtVideoCapturer create(int width,int height,int fps,boolean captureToTexture){
        // Defaults to the front camera.
        return create(width, height, fps, captureToTexture,true);
    }
    public static OwtVideoCapturer create(int width,int height,int fps,boolean captureToTexture,boolean isFront){
     // isFront records the requested facing, not the facing of the device actually found, since
     // both lookups fall back to the first device.
     String device = isFront?getFrontDeviceName(captureToTexture): getBackDeviceName(captureToTexture);
     OwtVideoCapturer capturer =  new OwtVideoCapturer(device,captureToTexture);
     capturer.width = width;
     capturer.height = height;
     capturer.fps = fps;
     capturer.isFront = isFront;
     return capturer;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getFps() {
        return fps;
    }

    @Override
    public Stream.StreamSourceInfo.VideoSourceInfo getVideoSource() {
        return Stream.StreamSourceInfo.VideoSourceInfo.CAMERA;
    }

    public void switchCamera(){
        super.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean b) {
                // Toggled only on success; a failed switch leaves the flag as it was.
                isFront = !isFront;
            }

            @Override
            public void onCameraSwitchError(String s) {

            }
        });
    }
    public void dispose(){
        super.dispose();
    }
    /**
     * Returns the first front-facing device in enumeration order.
     */
    private static String getFrontDeviceName(boolean captureToTexture) {
        CameraEnumerator enumerator = new Camera1Enumerator(captureToTexture);
        String[] deviceNames = enumerator.getDeviceNames();
        int length = deviceNames.length;

        String deviceName;
        int i;

        for(i = 0; i < length; ++i) {
            deviceName = deviceNames[i];
            if (enumerator.isFrontFacing(deviceName)) {
                return deviceName;
            }
        }

        deviceName = null;
        // Reached only when no device faces front; deviceName is null here, so the first
        // enumerated device is returned.
        return deviceName == null ? enumerator.getDeviceNames()[0] : deviceName;
    }

    private static String getBackDeviceName(boolean captureToTexture) {
        CameraEnumerator enumerator = new Camera1Enumerator(captureToTexture);
        String[] deviceNames = enumerator.getDeviceNames();
        int length = deviceNames.length;

        String deviceName;
        int i;

        for(i = 0; i < length; ++i) {
            deviceName = deviceNames[i];
            if (enumerator.isBackFacing(deviceName)) {
                return deviceName;
            }
        }

        deviceName = null;
        // Same fallback as the front lookup, used when no device faces back.
        return deviceName == null ? enumerator.getDeviceNames()[0] : deviceName;
    }
    /**
     * Facing requested at creation, flipped on each successful switch.
     */
    public boolean isCaptureFrontDevice(){
        return isFront;
    }
}
