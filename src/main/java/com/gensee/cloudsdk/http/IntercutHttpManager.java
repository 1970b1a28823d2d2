/*
 * Client for the intercut playback service: it posts play and control commands, queries current
 * play info, and polls that info while playing. Every request goes through one GSHttpClient, with
 * apiServer prefixed to the path at call time, so requests made before setIntercutApiServer go to
 * bare paths. onLodPlay starts a one-second polling Timer that feeds onLodPosition, and onLodStop
 * or release cancels it. lodPlay records the resource id reported by getCurPlayResourceId until a
 * stop or release clears it.
 */
package com.gensee.cloudsdk.http;

import com.gensee.cloudsdk.callback.GSLodEvent;
import com.gensee.cloudsdk.entity.lod.LodPlayInfo;
import com.gensee.cloudsdk.http.callback.BasicCallback;
import com.gensee.cloudsdk.util.GSLog;
import com.gensee.cloudsdk.util.GSONUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 插播（定制平台）接口：播放控制、播放信息查询与轮询。回复以 "results":"success" 为成功，
 * 失败带 errno。
 */
public class IntercutHttpManager {
    private static final String TAG = "IntercutHttpManager";
    private static final String RECORD_INFO = "/intercut/record/info";
    private static final String REPORT_INFO = "/intercut/report";
    /**
     * Control actions are appended to this prefix; for example, "pause" gives /intercut/pause.
     */
    private static final String LOD_CTRL = "/intercut/";
    /**
     * Serves as both the first delay and the repeat interval of the poll, in milliseconds.
     */
    private static final long POLL_PERIOD_MS = 1000;

    /**
     * One client for the manager's whole life: sid and token are set on it, and release cancels
     * its outstanding requests.
     */
    private final IHttpClient httpClient = new GSHttpClient();
    /**
     * Read at each request, so a change affects only later requests; null is stored as empty.
     */
    private String apiServer = "";
    /**
     * Used by lodPlay and by the poll; the control methods take their own roomId argument instead.
     */
    private String roomId;
    private GSLodEvent lodEvent;
    /**
     * Set only after a successful lodPlay; cleared by onLodStop and release.
     */
    private String curPlayResourceId;
    /**
     * Non-null while polling; start and stop change it while holding this object's lock.
     */
    private Timer pollTimer;

    public void setSid(String sid) {
        httpClient.setSid(sid);
    }

    public void setToken(String token) {
        httpClient.setToken(token);
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setIntercutApiServer(String apiServer) {
        this.apiServer = apiServer == null ? "" : apiServer;
    }

    public void setLodEvent(GSLodEvent lodEvent) {
        this.lodEvent = lodEvent;
    }

    public String getCurPlayResourceId() {
        return curPlayResourceId;
    }

    /**
     * Notifies the listener first, then starts polling; a second call while a poll runs creates no
     * second timer.
     */
    public void onLodPlay(LodPlayInfo lodPlayInfo) {
        if (lodEvent != null) {
            lodEvent.onLodPlay(lodPlayInfo);
        }
        startGetLodPlayInfo();
    }

    public void onLodPause(LodPlayInfo lodPlayInfo) {
        if (lodEvent != null) {
            lodEvent.onLodPause(lodPlayInfo);
        }
    }

    /**
     * Clears the resource id before notifying, so getCurPlayResourceId already returns null inside
     * the listener's onLodStop.
     */
    public void onLodStop() {
        curPlayResourceId = null;
        stopGetLodPlayInfo();
        if (lodEvent != null) {
            lodEvent.onLodStop();
        }
    }

    /**
     * 播放中轮询播放信息，通过 onLodPosition 通知进度
     */
    public synchronized void startGetLodPlayInfo() {
        // Guards against duplicate timers; because the method is synchronized, two concurrent
        // calls still create only one.
        if (pollTimer != null) {
            return;
        }
        pollTimer = new Timer();
        // Ticks run on the Timer's own background thread, and roomId is read at each tick, so a
        // later setRoomId changes which room is polled.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getRecordInfo(roomId, new BasicCallback<LodPlayInfo>() {
                    @Override
                    public void onSuccess(LodPlayInfo lodPlayInfo) {
                        // Null play info, such as from a reply with no playinfo, is dropped rather
                        // than reported as a position.
                        if (lodEvent != null && lodPlayInfo != null) {
                            lodEvent.onLodPosition(lodPlayInfo);
                        }
                    }

                    @Override
                    public void onFail(int errCode, String reason) {
                        // Poll failures are only logged, and the timer keeps running.
                        GSLog.w(TAG, "poll record info fail " + errCode + " " + reason);
                    }
                });
            }
        }, POLL_PERIOD_MS, POLL_PERIOD_MS);
    }

    private synchronized void stopGetLodPlayInfo() {
        // A cancelled Timer cannot be rescheduled, so the field is nulled to let
        // startGetLodPlayInfo create a new one.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    public void getRecordInfo(String roomId, final BasicCallback<LodPlayInfo> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("roomId", roomId);
        httpClient.get(apiServer + RECORD_INFO, IHttpClient.INTERCUT_HEAD, params, new AbsIntercutHttpCallback(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo httpReqInfo) {
                JsonObject json = GSONUtil.fromJson(respJson);
                if (isNoErr(json, httpReqInfo) && callback != null) {
                    // Maps the reply's playinfo object to LodPlayInfo; if getObj yields null, Gson
                    // returns null and the callback receives null.
                    callback.onSuccess(new Gson().fromJson(GSONUtil.getObj(json, "playinfo"), LodPlayInfo.class));
                }
            }
        });
    }

    public void setReportInfo(String roomId, String webcastId, BasicCallback<Boolean> callback) {
        // Posts the room and webcast ids; acceptance is reported as true.
        post(REPORT_INFO, GSHttpManager.getRequestJson("roomId", roomId, "webcastId", webcastId), callback);
    }

    /**
     * Sends the stored roomId, unlike the control methods, and saves resId as the current resource
     * only after the server accepts the play.
     */
    public void lodPlay(final String resId, String resName, boolean seekAble, String roomSessionToken, final BasicCallback<Boolean> callback) {
        String json = GSHttpManager.getRequestJson("roomId", roomId, "resId", resId, "resName", resName,
                "seekAble", seekAble, "sessionToken", roomSessionToken);
        post(LOD_CTRL + "play", json, new BasicCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean ok) {
                // Set before the caller's callback runs, so that callback already sees the new id.
                curPlayResourceId = resId;
                if (callback != null) {
                    callback.onSuccess(ok);
                }
            }

            @Override
            public void onFail(int errCode, String reason) {
                if (callback != null) {
                    callback.onFail(errCode, reason);
                }
            }
        });
    }

    public void lodModeSwitch(LodPlayInfo lodPlayInfo, String roomId, boolean isCap, BasicCallback<Boolean> callback) {
        // The cap flag is added as a JSON boolean next to the play info.
        ctrl("mode", lodPlayInfo, roomId, callback, "cap", isCap);
    }

    public void lodPause(LodPlayInfo lodPlayInfo, String roomId, BasicCallback<Boolean> callback) {
        ctrl("pause", lodPlayInfo, roomId, callback);
    }

    public void lodResume(LodPlayInfo lodPlayInfo, String roomId, BasicCallback<Boolean> callback) {
        ctrl("resume", lodPlayInfo, roomId, callback);
    }

    public void lodStop(LodPlayInfo lodPlayInfo, String roomId, BasicCallback<Boolean> callback) {
        ctrl("stop", lodPlayInfo, roomId, callback);
    }

    public void lodSeek(LodPlayInfo lodPlayInfo, long process, String roomId, BasicCallback<Boolean> callback) {
        // process is sent as a JSON number; for example, 30000 adds "process":30000 to the body.
        ctrl("seek", lodPlayInfo, roomId, callback, "process", process);
    }

    /**
     * Builds {"roomId":…,"playinfo":{…}} plus any extra pairs, and posts it to the action path
     * under /intercut/.
     */
    private void ctrl(String action, LodPlayInfo lodPlayInfo, String roomId, BasicCallback<Boolean> callback, Object... extra) {
        JsonObject json = new JsonObject();
        json.addProperty("roomId", roomId);
        // Gson turns a null lodPlayInfo into JsonNull, so playinfo is then sent as null.
        json.add("playinfo", new Gson().toJsonTree(lodPlayInfo));
        // extra is read as name/value pairs; an unpaired last element is skipped, so three extras
        // add only the first pair.
        for (int i = 0; i + 1 < extra.length; i += 2) {
            // Each name must be a String or the cast throws; values go through Gson, so booleans
            // and numbers keep their JSON types.
            json.add((String) extra[i], new Gson().toJsonTree(extra[i + 1]));
        }
        post(LOD_CTRL + action, json.toString(), callback);
    }

    /**
     * Every post here yields only true or a failure; nothing in the reply beyond the success check
     * is read.
     */
    private void post(String path, String json, final BasicCallback<Boolean> callback) {
        httpClient.post(apiServer + path, IHttpClient.INTERCUT_HEAD, json, new AbsIntercutHttpCallback(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo httpReqInfo) {
                if (isNoErr(GSONUtil.fromJson(respJson), httpReqInfo) && callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * Stops polling, cancels outstanding requests and clears the current resource; apiServer,
     * roomId and lodEvent keep their values.
     */
    public void release() {
        stopGetLodPlayInfo();
        httpClient.cancelAllRequest();
        curPlayResourceId = null;
    }
}
