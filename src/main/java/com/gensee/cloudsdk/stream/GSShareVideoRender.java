/*
 * Connects remote RTC streams, taken from the client that the delegate supplies, to app-provided
 * SurfaceViewRenderer views keyed by YBStreamType, and forwards local capture, publish, mute and
 * stats calls to that client. Renderers, resolutions and channel options are stored per type in
 * maps guarded by one read-write lock. parseStreamType registers the LIVE wrapper and
 * openVideoWall registers the MIX wrapper as WALL. attach then posts work to the renderer's view,
 * which attaches the stream, inits the view once and subscribes; onSubscribeSuccess attaches again
 * once the subscription completes. Stream add, parse and end events keep a screen-share flag and a
 * list of file-share and "streaming" streams, and startScreenCapture checks that list. For LIVE,
 * setStreamRender and parseStreamType must both run before onLoginSuccess or subscribeLiveVideo,
 * or attach only logs.
 */
package com.gensee.cloudsdk.stream;

import android.content.Context;

import com.gensee.cloudsdk.callback.GSStreamEvent;
import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;
import com.gensee.cloudsdk.http.bean.login.LoginResponseData;
import com.gensee.cloudsdk.util.GSLog;
import com.calvovex.owt.conference.RemoteStream;
import com.calvovex.rtc.bean.ChannelMediaOptions;
import com.calvovex.rtc.bean.RemoteStreamWrapper;
import com.calvovex.rtc.bean.StreamType;
import com.calvovex.rtc.bean.SubscribeStreamOptions;
import com.calvovex.rtc.internal.LocalStreamConfiguration;
import com.calvovex.rtc.internal.RESOLUTION;
import com.calvovex.rtc.internal.VideoQuality;
import com.calvovex.rtc.internal.VideoSourceType;
import com.calvovex.rtc.screen.ScreenSharingClient;
import com.calvovex.rtc.util.EglBaseProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;
import org.webrtc.Camera1Session;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class GSShareVideoRender extends BaseModule implements IGSStreamApi, IRTCStreamEvent {
    private static final String TAG = "GSShareVideoRender";

    /**
     * Resolution requested per type at subscribe time; a type with no entry falls back to 640x360
     * in attach.
     */
    private HashMap<YBStreamType, RESOLUTION> resolutions = new HashMap<>();
    /**
     * Optional channel options per type, copied into the subscribe options only when an entry
     * exists.
     */
    private HashMap<YBStreamType, ChannelMediaOptions> mediaOptions = new HashMap<>();
    /**
     * Renderer per type, written only by setStreamRender and read by attach and
     * onSubscribeSuccess.
     */
    private HashMap<YBStreamType, SurfaceViewRenderer> renders = new HashMap<>();
    /**
     * Remote stream per type; this class writes only the LIVE key (parseStreamType) and the WALL
     * key (openVideoWall).
     */
    private HashMap<YBStreamType, RemoteStreamWrapper> streamWrappers = new HashMap<>();
    /**
     * Keyed by the renderer, not the type, so one view attached again is init'ed only once; read
     * and written only inside attach's posted Runnable, outside the lock, and release leaves it as
     * is.
     */
    private HashMap<SurfaceViewRenderer,Boolean> renderInits = new HashMap<>();
    /**
     * Guards resolutions, mediaOptions, renders and streamWrappers; renderInits, isScreenShare and
     * mLodShareList are used without it.
     */
    private  ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * A single boolean rather than a count: set on any SHARE add or parse, cleared on any SHARE
     * end.
     */
    private boolean isScreenShare;
    private GSStreamEvent mStreamEvent;
    /**
     * Wrappers of FILE_SHARE streams plus SINGLE streams whose source info type is "streaming";
     * the same stream can be added more than once, since both parseStreamType and onStreamAdd
     * append.
     */
    private final List<RemoteStreamWrapper> mLodShareList=new ArrayList<>();


    public boolean isScreenShare() {
        return isScreenShare;
    }

    private void setScreenShare(boolean screenShare) {
        isScreenShare = screenShare;
    }

    /**
     * True while at least one tracked wrapper remains; startScreenCapture refuses to start while
     * it is true.
     */
    public boolean isLodShare() {
        return !mLodShareList.isEmpty();
    }

    public void setStreamEvent(GSStreamEvent streamEvent) {
        mStreamEvent = streamEvent;
    }

    public GSShareVideoRender(ILiveDelegate delegate) {
        super(delegate);
    }

    /**
     * Takes the renderer and wrapper under the read lock, then does the view work through
     * render.post so it runs on the view's thread rather than the caller's; if either is missing
     * it logs and does nothing, with no subscribe and no callback.
     */
    private void attach(final YBStreamType streamType) {
        GSLog.d(TAG, "attach streamType:" + streamType);
        final SurfaceViewRenderer render;
        final RemoteStreamWrapper streamWrapper;
        try {
            lock.readLock().lock();
            render = renders.get(streamType);
            streamWrapper = streamWrappers.get(streamType);
        } finally {
            lock.readLock().unlock();
        }
        if (render != null && streamWrapper != null) {
            render.post(new Runnable() {
                @Override
                public void run() {
                    streamWrapper.attach(render);
                    // A missing entry counts as not initialized, so the first attach of a view
                    // always runs init.
                    boolean isInit = renderInits.get(render) != null && renderInits.get(render);
                    if (!isInit) {
                        // Marked before init, so a later attach of the same view takes the else
                        // branch even if it targets another stream type.
                        renderInits.put(render, true);
                        render.init(EglBaseProvider.INSTANCE.getEglBase().getEglBaseContext(), new RendererCommon.RendererEvents() {
                            @Override
                            public void onFirstFrameRendered() {
                                GSLog.d(TAG, "onFirstFrameRendered");
                            }

                            @Override
                            public void onFrameResolutionChanged(int i, int i1, int i2) {
                                GSLog.d(TAG, "onFrameResolutionChanged i:" + i + " i1:" + i1 + " i2:" + i2);
                            }
                        });
                        GSLog.d(TAG, "render:" + render + " init");
                    } else {
                        GSLog.d(TAG, "render:" + render + " have already init");
                    }

                    // Built when the Runnable runs, not when attach is called, so it picks up
                    // resolution or option changes made between the two.
                    SubscribeStreamOptions options = new SubscribeStreamOptions();
                    options.setStreamID(streamWrapper.getStream().id());
                    try {
                        lock.readLock().lock();
                        if (mediaOptions.get(streamType) != null) {
                            options.setOptions(mediaOptions.get(streamType));
                        }
                        // Default used when no resolution was set for this type, e.g. LIVE
                        // attached before any setStreamResolution call subscribes at 640x360.
                        RESOLUTION resolution = RESOLUTION.WH_640_360;
                        options.setResolution(resolutions.get(streamType) != null ? resolutions.get(streamType) : resolution);
                    } finally {
                        lock.readLock().unlock();
                    }
                    // Completion comes back through onSubscribeSuccess, which looks the stream up
                    // by id and attaches the renderer once more.
                    delegate.getRtcClient().subscribe(options);
                    GSLog.d(TAG, "attach streamType:" + streamType + " subscribe streamid = " + options.getStreamID() + ",resolution:" + options.getResolution());

                }
            });
        } else {
            GSLog.d(TAG, "attach() called with: streamType = [" + streamType + "] render or streamwrapper is null");
        }
    }

    /**
     * Scans the client's current remote streams once and sorts them by type. Nothing is cleared
     * first, so calling it twice appends the same share wrappers twice. If several LIVE streams
     * are present, the last one seen stays registered. MIX streams are left for openVideoWall.
     */
    public void parseStreamType() {

        GSLog.d(TAG, "parseStreamType enter");
        Collection<RemoteStreamWrapper> remoteStream = delegate.getRtcClient().getRemoteStream();
        for (RemoteStreamWrapper remoteStreamWrapper : remoteStream) {
            GSLog.d(TAG, "parseStreamType() called streamType = " + remoteStreamWrapper.getStreamType());
            if (remoteStreamWrapper.getStreamType() == StreamType.LIVE) {
                try {
                    lock.writeLock().lock();
                    streamWrappers.put(YBStreamType.YB_STREAM_TYPE_LIVE, remoteStreamWrapper);
                } finally {
                    lock.writeLock().unlock();
                }
            }else if(remoteStreamWrapper.getStreamType()== StreamType.FILE_SHARE){
                mLodShareList.add(remoteStreamWrapper);
                GSLog.d(TAG,"isLodShare:"+isLodShare());
            }else if(remoteStreamWrapper.getStreamType()==StreamType.SHARE){
                setScreenShare(true);
                GSLog.d(TAG,"isScreenShare:"+isScreenShare());
            }else if (remoteStreamWrapper.getStreamType() == StreamType.SINGLE) {
                RemoteStream stream = remoteStreamWrapper.getStream();
                if (null != stream) {
                    JSONObject info = stream.getStreamSourceInfoJsonFormat();
                    try {
                        // If the source info lacks an "info" object or a "type" field, or is null,
                        // the lookup throws; the catch below swallows it and the stream is simply
                        // not counted.
                        if ("streaming".equals(info.getJSONObject("info").getString("type"))) {
                            mLodShareList.add(remoteStreamWrapper);
                            GSLog.d(TAG,"only mp3:"+isLodShare());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                GSLog.d(TAG,"isLodShare:"+isLodShare());
            }

        }
    }

    /**
     * Subscribes LIVE on login, so the renderer must already be set and parseStreamType already
     * run, or attach only logs.
     */
    public void onLoginSuccess(LoginResponseData loginResponseData) {
        GSLog.d(TAG, "onLoginSuccess enter");
        attach(YBStreamType.YB_STREAM_TYPE_LIVE);
    }

    /**
     * Unsubscribes every registered stream (LIVE and WALL) under the read lock, then empties the
     * four maps under the write lock. renderInits and isScreenShare are left as they are, so a
     * reused view is not init'ed again.
     */
    @Override
    public void release() {
        try {
            lock.readLock().lock();
            Set<Map.Entry<YBStreamType, RemoteStreamWrapper>> entrySet = streamWrappers.entrySet();
            for (Map.Entry<YBStreamType, RemoteStreamWrapper> entry : entrySet) {
                delegate.getRtcClient().unSubscribe(entry.getValue().getStream().id());
                GSLog.d(TAG, "release() called, unSubscribe stramId = " + entry.getValue().getStream().id());
            }
        } finally {
            lock.readLock().unlock();
        }
        try {
            lock.writeLock().lock();
            resolutions.clear();
            mediaOptions.clear();
            renders.clear();
            streamWrappers.clear();
        } finally {
            lock.writeLock().unlock();
        }
        mLodShareList.clear();
    }

    @Override
    public void setStreamRender(YBStreamType streamType, SurfaceViewRenderer renderer) {
        GSLog.d(TAG, "setStreamRender() called with: streamType = [" + streamType + "], renderer = [" + renderer + "]");
        try {
            lock.writeLock().lock();
            renders.put(streamType, renderer);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void setStreamResolution(YBStreamType streamType, RESOLUTION resolution) {
        GSLog.d(TAG, "setStreamResolution() called with: streamType = [" + streamType + "], resolution = [" + resolution + "]");
        try {
            lock.writeLock().lock();
            resolutions.put(streamType, resolution);
        } finally {
            lock.writeLock().unlock();
        }

        RemoteStreamWrapper remoteStreamWrapper;
        try {
            lock.readLock().lock();
            remoteStreamWrapper = streamWrappers.get(YBStreamType.YB_STREAM_TYPE_LIVE);
        } finally {
            lock.readLock().unlock();
        }

        // The wrapper is always read for LIVE, so any other stream type never triggers an
        // immediate switch here.
        if (streamType == YBStreamType.YB_STREAM_TYPE_LIVE && remoteStreamWrapper != null) {
            String streamID = remoteStreamWrapper.getStream().id();
            delegate.getRtcClient().switchSubscriptionResolution(streamID, resolution);
        }
    }


    @Override
    public void setStreamChannelOptions(YBStreamType streamType, ChannelMediaOptions channelMediaOptions) {
        GSLog.d(TAG, "setStreamChannelOptions() called with: streamType = [" + streamType + "], options = [" + channelMediaOptions + "]");
        try {
            lock.writeLock().lock();
            mediaOptions.put(streamType, channelMediaOptions);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Same as attach plus one extra log line.
     */
    private void updateStream(YBStreamType streamType) {
        GSLog.d(TAG, "updateStream() called with: streamType = [" + streamType + "]");
        attach(streamType);
    }

    /**
     * Unsubscribes but keeps the LIVE wrapper and renderer registered, so subscribeLiveVideo can
     * subscribe again without another parseStreamType.
     */
    public void unSubscribeLiveVideo() {
        GSLog.d(TAG, "unSubscribeLiveVideo");
        RemoteStreamWrapper streamWrapper;
        try {
            lock.readLock().lock();
            streamWrapper = streamWrappers.get(YBStreamType.YB_STREAM_TYPE_LIVE);
        } finally {
            lock.readLock().unlock();
        }
        if (streamWrapper != null) {
            delegate.getRtcClient().unSubscribe(streamWrapper.getStream().id());
            GSLog.d(TAG, "unSubscribeLiveVideo() called, unSubscribe streamId = " + streamWrapper.getStream().id());
        }


    }

    public void subscribeLiveVideo() {
        GSLog.d(TAG, "subscribeLiveVideo");
        attach(YBStreamType.YB_STREAM_TYPE_LIVE);
    }

    /**
     * Only for callers where isNotAudience is true. Registers the first MIX stream found as WALL
     * at 640x360 and stops scanning. attach runs whether or not a MIX stream was found, using any
     * WALL wrapper still registered.
     */
    @Override
    public void openVideoWall() {
        GSLog.d(TAG, "openVideoWall");
        if (!delegate.isNotAudience()) {
            return;
        }
        Collection<RemoteStreamWrapper> remoteStream = delegate.getRtcClient().getRemoteStream();
        for (RemoteStreamWrapper remoteStreamWrapper : remoteStream) {
            GSLog.d(TAG, "openVideoWall() called, streamtype = " + StreamType.MIX);
            if (remoteStreamWrapper.getStreamType() == StreamType.MIX) {
                try {
                    lock.writeLock().lock();
                    streamWrappers.put(YBStreamType.YB_STREAM_TYPE_WALL, remoteStreamWrapper);
                    resolutions.put(YBStreamType.YB_STREAM_TYPE_WALL, RESOLUTION.WH_640_360);
                } finally {
                    lock.writeLock().unlock();
                }
                break;
            }
        }
        attach(YBStreamType.YB_STREAM_TYPE_WALL);
    }

    /**
     * Uses the same role gate as openVideoWall. It unsubscribes but leaves the WALL wrapper and
     * renderer in place until release.
     */
    @Override
    public void closeVideoWall() {

        GSLog.d(TAG, "closeWideoWall");

        if (!delegate.isNotAudience()) {
            return;
        }
        RemoteStreamWrapper remoteStreamWrapper;
        try {
            lock.readLock().lock();
            remoteStreamWrapper = streamWrappers.get(YBStreamType.YB_STREAM_TYPE_WALL);
        } finally {
            lock.readLock().unlock();
        }
        if (remoteStreamWrapper != null) {
            delegate.getRtcClient().unSubscribe(remoteStreamWrapper.getStream().id());
            GSLog.d(TAG, "closeVideoWall() called, streamid = " + remoteStreamWrapper.getStream().id());
        }
    }

    @Override
    public void startCapture(VideoSourceType videoSourceType) {
        delegate.getRtcClient().startCapture(videoSourceType);
        GSLog.d(TAG, "startCapture() called with: videoSourceType = [" + videoSourceType + "]");
    }

    @Override
    public void stopCapture(VideoSourceType videoSourceType) {
        delegate.getRtcClient().stopCapture(videoSourceType);
        GSLog.d(TAG, "stopCapture() called with: videoSourceType = [" + videoSourceType + "]");
    }

    @Override
    public void resetPublishConfiguration(VideoSourceType videoSourceType, LocalStreamConfiguration localStreamConfiguration) {
        delegate.getRtcClient().resetPublishConfiguration(videoSourceType, localStreamConfiguration);
        GSLog.d(TAG, "resetPublishConfiguration() called with: videoSourceType = [" + videoSourceType + "], localStreamConfiguration = [" + localStreamConfiguration + "]");
    }

    @Override
    public void unmuteLocalAudioStream() {
        delegate.getRtcClient().unmuteLocalAudioStream();
        GSLog.d(TAG, "unmuteLocalAudioStream() called");
    }

    @Override
    public void unmuteLocalVideoStream() {
        delegate.getRtcClient().unmuteLocalVideoStream();
        GSLog.d(TAG, "unmuteLocalVideoStream() called");
    }

    @Override
    public void muteLocalAudioStream() {
        delegate.getRtcClient().muteLocalAudioStream();
        GSLog.d(TAG, "muteLocalAudioStream() called");

    }

    @Override
    public void muteLocalVideoStream() {
        delegate.getRtcClient().muteLocalVideoStream();
        GSLog.d(TAG, "muteLocalVideoStream() called");
    }

    @Override
    public void muteRemoteAudioStream(String streamID) {
        delegate.getRtcClient().muteRemoteAudioStream(streamID);
        GSLog.d(TAG, "muteRemoteAudioStream() called with: streamID = [" + streamID + "]");
    }

    @Override
    public void unmuteRemoteAudioStream(String streamID) {
        delegate.getRtcClient().unmuteRemoteAudioStream(streamID);
        GSLog.d(TAG, "unmuteRemoteAudioStream() called with: streamID = [" + streamID + "]");
    }

    @Override
    public void muteRemoteVideoStream(String streamID, Boolean mute) {
        delegate.getRtcClient().muteRemoteVideoStream(streamID, mute);
        GSLog.d(TAG, "muteRemoteVideoStream() called with: streamID = [" + streamID + "], mute = [" + mute + "]");
    }

    /**
     * Needs isSelfShowControll. It refuses while any tracked file-share or streaming stream
     * exists, reporting a fixed numeric code. When show control is lacking it reports a fixed text
     * as the first argument instead. isScreenShare is not checked here.
     */
    @Override
    public void startScreenCapture(Context context, String closeScreenTxt, String backToTheClassroomTxt, LocalStreamConfiguration streamConfiguration) {
        if(delegate.isSelfShowControll()){
            if(isLodShare()){
                startScreenCaptureErr(String.valueOf(-263263252),"startScreenCapture failure! lod is sharing");
                GSLog.d("startScreenCapture failure! isLodSharing");
                return;
            }
            ScreenSharingClient.INSTANCE.startScreen(context,closeScreenTxt,backToTheClassroomTxt,streamConfiguration);
        }else{
            startScreenCaptureErr("没有演示权","startScreenCapture failure! Permission denied");
            GSLog.d("startScreenCapture failure! Permission denied");
        }
    }
    /**
     * Does nothing when no stream event listener has been set; the caller still logs the failure.
     */
    private void startScreenCaptureErr(String devicesId,String errorMsg){
        if(mStreamEvent!=null){
            mStreamEvent.publishScreenCaptureFailed(devicesId,errorMsg);
        }
    }

    @Override
    public void stopScreenCapture(Context context) {
        ScreenSharingClient.INSTANCE.stopScreen(context);
    }


    @Override
    public void publish(VideoSourceType sourceType, LocalStreamConfiguration localStreamConfiguration) {
        GSLog.d(TAG, "publish() called with: videoSourceType = [" + sourceType + "], streamConfiguration = [" + localStreamConfiguration + "]"+" isSelfGuest = "+delegate.isSelfGuest()+" isSelfAnchor = "+delegate.isSelfAnchor());

        if(delegate.isSelfGuest()||delegate.isSelfAnchor()){
            delegate.getRtcClient().publish(sourceType, localStreamConfiguration);
        }else {
            if(mStreamEvent!=null){
                String devicesId = String.valueOf(-263263265);
                String errorMsg = "This role is not supported";

                if(sourceType==VideoSourceType.SCREEN_CAST){
                    startScreenCaptureErr(devicesId,errorMsg);
                }else if(sourceType==VideoSourceType.CAMERA){
                    mStreamEvent.onPublishCameraFailed(devicesId,errorMsg);

                }
            }
            GSLog.d("publish failure! This role is not supported");

        }
    }

    @Override
    public void unPublishLocal() {
        delegate.getRtcClient().unPublishLocal();
        GSLog.d(TAG, "unPublishLocal() called");
    }

    @Override
    public void switchCamera() {
        delegate.getRtcClient().switchCamera();
        GSLog.d(TAG, "switchCamera() called");
    }

    @Override
    public void getLocalStreamStats(VideoSourceType type) {
        delegate.getRtcClient().getLocalStreamStats(type);
        GSLog.d(TAG, "getLocalStreamStats() called with: type = [" + type + "]");
    }

    /**
     * Silently returns when no LIVE wrapper is registered, e.g. before parseStreamType or after
     * release.
     */
    @Override
    public void getLiveStreamStats() {
        RemoteStreamWrapper remoteStreamWrapper = getLiveStreamWrapper();
        if (remoteStreamWrapper == null) {
            return;
        }
        String streamId = remoteStreamWrapper.getStream().id();
        delegate.getRtcClient().getStreamStats(streamId);
        GSLog.d(TAG, "getRemoteStreamStats() called with: streamId = [" + streamId + "]");
    }

    /**
     * The finally block releases the read lock after the return value has been read from the map.
     */
    public RemoteStreamWrapper getLiveStreamWrapper(){
        try {
            lock.readLock().lock();
            return streamWrappers.get(YBStreamType.YB_STREAM_TYPE_LIVE);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void getStreamStats(String streamId) {
        delegate.getRtcClient().getStreamStats(streamId);
        GSLog.d(TAG, "getStreamStats() called with: streamId = [" + streamId + "]");
    }

    @Override
    public void attachLocal(SurfaceViewRenderer renderer) {
        delegate.getRtcClient().attachLocal(renderer);
        GSLog.d(TAG, "attachLocal() called with: renderer = [" + renderer + "]");
    }

    @Override
    public void setMode(VideoSourceType type, VideoQuality videoQuality) {
        delegate.getRtcClient().setMode(type, videoQuality);
        GSLog.d(TAG, "setMode() called with: type = [" + type + "], quality = [" + videoQuality + "]");
    }

    /**
     * Tells the listener first, then classifies the stream the same way parseStreamType does,
     * except that a LIVE stream arriving here is not registered in streamWrappers.
     */
    @Override
    public void onStreamAdd(RemoteStreamWrapper remoteStreamWrapper) {
        GSLog.d(TAG, "onStreamAdd() called with: remoteStreamWrapper = [" + remoteStreamWrapper + "]");
        if(mStreamEvent!=null){
            mStreamEvent.onStreamAdd(remoteStreamWrapper);
        }

        if(remoteStreamWrapper.getStreamType()== StreamType.FILE_SHARE){
            mLodShareList.add(remoteStreamWrapper);
            GSLog.d(TAG,"isLodShare:"+isLodShare());

        }else if(remoteStreamWrapper.getStreamType()==StreamType.SHARE){
            setScreenShare(true);
            GSLog.d(TAG,"isScreenShare:"+isScreenShare());
        }else if (remoteStreamWrapper.getStreamType() == StreamType.SINGLE) {
            RemoteStream remoteStream = remoteStreamWrapper.getStream();
            if (null != remoteStream) {
                JSONObject info = remoteStream.getStreamSourceInfoJsonFormat();
                try {
                    // As in parseStreamType, malformed or missing source info is swallowed and the
                    // stream is not counted as shared.
                    if ("streaming".equals(info.getJSONObject("info").getString("type"))) {
                        mLodShareList.add(remoteStreamWrapper);
                        GSLog.d(TAG,"only mp3:"+isLodShare());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            GSLog.d(TAG,"isLodShare:"+isLodShare());
        }
    }

    /**
     * Updates the share state before notifying the listener, so the listener already sees the new
     * isLodShare and isScreenShare values. The ended stream is not removed from streamWrappers.
     */
    @Override
    public void onStreamEnded(RemoteStreamWrapper remoteStreamWrapper) {
        GSLog.d(TAG, "onStreamEnded() called with: remoteStreamWrapper = [" + remoteStreamWrapper + "]");
        if(remoteStreamWrapper.getStreamType()== StreamType.FILE_SHARE){
            removeLodShareList(remoteStreamWrapper);
            GSLog.d(TAG,"isLodShare:"+isLodShare());
        }else if(remoteStreamWrapper.getStreamType()==StreamType.SHARE){
            setScreenShare(false);
            GSLog.d(TAG,"isScreenShare:"+isScreenShare());
        }else if (remoteStreamWrapper.getStreamType() == StreamType.SINGLE) {
            RemoteStream remoteStream = remoteStreamWrapper.getStream();
            if (null != remoteStream) {
                JSONObject info = remoteStream.getStreamSourceInfoJsonFormat();
                try {
                    // The source info is read again here; if it now fails to parse, the entry
                    // added earlier is not removed.
                    if ("streaming".equals(info.getJSONObject("info").getString("type"))) {
                        removeLodShareList(remoteStreamWrapper);
                        GSLog.d(TAG,"isLodShare:"+isLodShare());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if(mStreamEvent!=null){
            mStreamEvent.onStreamEnded(remoteStreamWrapper);
        }

    }
    /**
     * Matches by stream id rather than by object and removes every match, so copies added by both
     * parseStreamType and onStreamAdd go together.
     */
    private void removeLodShareList(RemoteStreamWrapper remoteStreamWrapper){
        Iterator<RemoteStreamWrapper> iterator = mLodShareList.iterator();
        while(iterator.hasNext()){
            RemoteStreamWrapper next = iterator.next();
            if(next.getStream().id().equals(remoteStreamWrapper.getStream().id())){
                iterator.remove();
            }
        }
    }
    /**
     * Notifies the listener, then finds the registered type whose stream id equals the subscribed
     * one and attaches that type's renderer. Unlike attach, this neither posts to the view nor
     * inits it.
     */
    @Override
    public void onSubscribeSuccess(RemoteStream remoteStream, String subscriptionId) {
        GSLog.d(TAG, "onSubscribeSuccess() called with: remoteStream = [" + remoteStream + "], channelID = [" + subscriptionId + "]");
        String streamId = remoteStream.id();
        if(mStreamEvent!=null){
            mStreamEvent.onSubscribeSuccess(remoteStream,subscriptionId);
        }
        SurfaceViewRenderer renderer = null;
        RemoteStreamWrapper remoteStreamWrapper = null;
        try {
            lock.readLock().lock();
            Set<Map.Entry<YBStreamType, RemoteStreamWrapper>> entrySet = streamWrappers.entrySet();
            for (Map.Entry<YBStreamType, RemoteStreamWrapper> entry : entrySet) {
                // The first entry with a matching id wins; a subscribed stream not registered
                // under any type gets no renderer attached.
                if (entry.getValue().getStream().id().equals(streamId)) {
                    remoteStreamWrapper = entry.getValue();
                    renderer = renders.get(entry.getKey());
                    break;
                }
            }
        } finally {
            lock.readLock().unlock();
        }


        if (renderer != null && remoteStreamWrapper != null)
            remoteStreamWrapper.attach(renderer);


    }

    /**
     * Passes straight through to Camera1Session's static setter, so it does not depend on this
     * instance or on any registered stream.
     */
    public void setMirror(int isMirror, boolean status) {
        Camera1Session.setMirror(isMirror, status);
        GSLog.d(TAG, "setMirror() called with: facing = [" + isMirror + "], enable = [" + status + "]");
    }

    /**
     * Also a static Camera1Session call, with the width and height passed unchanged.
     */
    public void setAspectRatio(int w, int h) {
        Camera1Session.setAspectRatio(w, h);
        GSLog.d(TAG, "setAspectRatio() called with: w = [" + w + "], h = [" + h + "]");
    }
}
