/*
 * Drives one native speech-recognition engine handle through init, start, end, cancel and destroy,
 * and turns the engine's listener callbacks into named events that an EventEmitter sends on the
 * main thread. init must succeed before start, and every control method is synchronized on this
 * object; destroy resets all engine state. Run ids are matched to start and stop callbacks through
 * two FIFO queues, so each start or stop event carries the run it belongs to. Results, volume and
 * errors are tagged with the run that is active when the message arrives. Result JSON is reduced
 * to a text and a definite flag, and a running transcript collects committed sentences within a
 * run.
 */
package cn.dranora.saas.alphasaas.volcstreamingasr;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.speech.speechengine.SpeechEngine;
import com.bytedance.speech.speechengine.SpeechEngineGenerator;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps Volc streaming ASR engine lifecycle and maps speech messages to JS events.
 */
public class VolcStreamingAsrEngine implements SpeechEngine.SpeechListener {
    private static final String TAG = "VolcStreamingAsr";
    /** Request params enabling the non-streaming pass and utterance output. */
    private static final String ASR_REQ_PARAMS_ENABLE_NONSTREAM =
            "{\"enable_nonstream\":true,\"show_utterances\":true}";
    /**
     * Captures the three digits after "response code:" in any letter case and with any spacing,
     * e.g. "Response Code: 403" gives group 403.
     */
    private static final Pattern HANDSHAKE_HTTP_STATUS_PATTERN =
            Pattern.compile("response code:\\s*(\\d{3})", Pattern.CASE_INSENSITIVE);

    /**
     * Receives every event; emitOnMain only ever calls it from a task posted to the main looper.
     */
    public interface EventEmitter {
        void emit(String eventName, WritableMap params);
    }

    /**
     * Every emit is posted through this handler, so events go out on the main looper whichever
     * thread the engine callback runs on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ReactApplicationContext reactContext;
    private final EventEmitter eventEmitter;

    private SpeechEngine speechEngine;
    /**
     * Zero means no engine exists; destroy checks it before tearing down and resets it afterwards.
     */
    private long engineHandle;
    /**
     * Becomes true only after initEngine returns 0 and the listener is attached.
     */
    private boolean initialized = false;
    /**
     * Run whose results, volume and errors are currently emitted; set by start and cleared by a
     * failed start, by the stop callback for this run, or by destroy.
     */
    private String activeRunId;
    /**
     * getVolume reads this without the lock, which is why it is atomic; updateVolume always stores
     * a value clamped to 0..1.
     */
    private final AtomicReference<Float> lastVolume = new AtomicReference<>(0f);
    /**
     * Sentence currently being recognized, taken from the latest result that carried text.
     */
    private String lastSentence = "";
    /**
     * Sentence most recently appended to totalText by an empty partial, kept so a following
     * definite result can take it back out.
     */
    private String lastCommittedSentence = "";
    /**
     * Sentences already committed in this run; the display text is this plus the pending sentence.
     */
    private String totalText = "";

    /**
     * Run ids whose start directive was sent, oldest first; each engine-started callback pops the
     * head.
     */
    private final ArrayDeque<String> startingRunIds = new ArrayDeque<>();
    /**
     * Run ids waiting for an engine-stopped callback, in the order their stop was requested; each
     * stopped callback pops the head.
     */
    private final ArrayDeque<String> stoppingRunIds = new ArrayDeque<>();

    public VolcStreamingAsrEngine(ReactApplicationContext context, EventEmitter eventEmitter) {
        this.reactContext = context;
        this.eventEmitter = eventEmitter;
    }

    /**
     * Releases any earlier engine, then configures a fresh one. A null or empty address or uri
     * falls back to the defaults written here, and the token is normalized before it is passed on.
     * A non-zero initEngine result throws an Exception carrying the code, which leaves initialized
     * false and the listener unattached. maxSpeechDurationMs is passed through as given, including
     * the -1 the module sends when the option is absent.
     */
    public synchronized void init(
            String appId,
            String token,
            String resourceId,
            String uid,
            String address,
            String uri,
            int maxSpeechDurationMs) throws Exception {
        destroy();

        speechEngine = SpeechEngineGenerator.getInstance();
        engineHandle = speechEngine.createEngine();
        speechEngine.setContext(reactContext.getApplicationContext());
        speechEngine.setOptionString(engineHandle, "engine_name", "asr");
        speechEngine.setOptionString(engineHandle, "appid", appId);
        speechEngine.setOptionString(engineHandle, "token", normalizeToken(token));
        speechEngine.setOptionString(engineHandle, "asr_address",
                address != null && !address.isEmpty() ? address : "wss://openspeech.bytedance.com");
        speechEngine.setOptionString(engineHandle, "asr_uri",
                uri != null && !uri.isEmpty() ? uri : "/api/v3/sauc/bigmodel_async");
        speechEngine.setOptionString(engineHandle, "resource_id", resourceId);
        speechEngine.setOptionInt(engineHandle, "protocol_type", 1);
        speechEngine.setOptionString(engineHandle, "uid", uid);
        speechEngine.setOptionString(engineHandle, "recorder_data_source_type", "Recorder");
        speechEngine.setOptionInt(engineHandle, "vad_max_speech_duration", maxSpeechDurationMs);
        speechEngine.setOptionBoolean(engineHandle, "enable_get_volume", true);
        speechEngine.setOptionString(engineHandle, "asr_result_type", "single");
        speechEngine.setOptionBoolean(engineHandle, "asr_show_utterances", true);
        speechEngine.setOptionString(engineHandle, "asr_req_params", ASR_REQ_PARAMS_ENABLE_NONSTREAM);
        speechEngine.setOptionInt(engineHandle, "asr_recv_timeout", 30_000);
        speechEngine.setOptionString(engineHandle, "log_level", "WARN");

        // Logged before initEngine so the configuration shows up even when init fails; only the
        // token's kind and length are written, not the token itself.
        logInitConfig(appId, token, resourceId, address, uri, uid);

        int ret = speechEngine.initEngine(engineHandle);
        if (ret != 0) {
            throw new Exception("Init Engine Failed: " + ret);
        }
        speechEngine.setListener(this);
        initialized = true;
        // Each successful init starts with an empty transcript and zero volume.
        lastSentence = "";
        lastCommittedSentence = "";
        totalText = "";
        lastVolume.set(0f);
    }

    /**
     * Needs a successful init and a non-empty runId. It resets the transcript and volume, queues
     * the previous active run for its stop callback and stops the engine. It then records runId as
     * active and queues it for the start callback before sending the start directive. On a
     * non-zero return the queued id is withdrawn, so a later start callback is not attributed to a
     * run that never started. The -700 return becomes a SecurityException, which the module maps
     * to PERMISSION_ERROR.
     */
    public synchronized void start(String runId) throws Exception {
        if (!initialized || speechEngine == null) {
            throw new IllegalStateException("Engine not initialized");
        }
        if (runId == null || runId.isEmpty()) {
            throw new IllegalArgumentException("runId is required");
        }
        lastSentence = "";
        lastCommittedSentence = "";
        totalText = "";
        lastVolume.set(0f);
        // Stop previous active run first so its stop callback stays ordered before start callback.
        enqueueActiveRunForStop();
        // 2001: synchronous stop
        speechEngine.sendDirective(engineHandle, 2001, "");
        // Both are updated before the start directive, so the start callback finds this id in the
        // queue behind any older pending starts.
        activeRunId = runId;
        startingRunIds.addLast(runId);
        // 1000: start engine
        int ret = speechEngine.sendDirective(engineHandle, 1000, "");
        // -700: recording permission missing
        if (ret == -700) {
            discardFailedStart(runId);
            throw new SecurityException("RECORD_AUDIO permission not granted");
        }
        if (ret != 0) {
            discardFailedStart(runId);
            throw new Exception("Start Engine Failed: " + ret);
        }
    }

    /**
     * Does nothing until init has succeeded. The run stays active until its stop callback is
     * consumed, so results that arrive after end are still emitted for it.
     */
    public synchronized void end() {
        if (speechEngine == null || !initialized) {
            return;
        }
        enqueueActiveRunForStop();
        // 1100: stop engine
        speechEngine.sendDirective(engineHandle, 1100, "");
    }

    /**
     * Same bookkeeping as end, but sends the cancel directive; the run also stays active until its
     * stop callback.
     */
    public synchronized void cancel() {
        if (speechEngine == null || !initialized) {
            return;
        }
        enqueueActiveRunForStop();
        // 1001: cancel engine
        speechEngine.sendDirective(engineHandle, 1001, "");
    }

    /**
     * Gives 0 after init, start or destroy, or before any volume message has arrived.
     */
    public float getVolume() {
        Float v = lastVolume.get();
        return v != null ? v : 0f;
    }

    /**
     * Can be called repeatedly: with no engine handle it only resets the fields. Failures from the
     * stop or destroy calls are logged and swallowed, so the fields are reset anyway. Pending
     * start and stop ids are dropped, so a start or stop callback that comes later carries a null
     * runId.
     */
    public synchronized void destroy() {
        if (speechEngine != null && engineHandle != 0) {
            try {
                enqueueActiveRunForStop();
                speechEngine.sendDirective(engineHandle, 2001, "");
                speechEngine.destroyEngine(engineHandle);
            } catch (Exception e) {
                Log.w(TAG, "destroyEngine", e);
            }
        }
        speechEngine = null;
        engineHandle = 0;
        initialized = false;
        activeRunId = null;
        startingRunIds.clear();
        stoppingRunIds.clear();
        lastVolume.set(0f);
    }

    /**
     * Skips a null or empty active run and an id already at the tail, so repeated stop requests
     * for one run leave one entry. E.g. active "a", then end and cancel, leaves stoppingRunIds as
     * ["a"].
     */
    private synchronized void enqueueActiveRunForStop() {
        if (activeRunId != null
                && !activeRunId.isEmpty()
                && !activeRunId.equals(stoppingRunIds.peekLast())) {
            stoppingRunIds.addLast(activeRunId);
        }
    }

    /**
     * Removes the newest occurrence, which is the entry start just added. It clears the active run
     * only if that run is still this id.
     */
    private synchronized void discardFailedStart(String runId) {
        startingRunIds.removeLastOccurrence(runId);
        if (runId.equals(activeRunId)) {
            activeRunId = null;
        }
    }

    private synchronized String consumeStartingRunId() {
        return startingRunIds.pollFirst();
    }

    /**
     * Pops the oldest pending stop. If it is the active run, that run is finished and later
     * messages are dropped until the next start. A stop for an older run keeps the current run
     * active, e.g. queue [a] with active b returns a and keeps b.
     */
    private synchronized String consumeStoppingRunId() {
        String runId = stoppingRunIds.pollFirst();
        if (runId != null && runId.equals(activeRunId)) {
            activeRunId = null;
        }
        return runId;
    }

    private synchronized String getActiveRunId() {
        return activeRunId;
    }

    /**
     * The payload always has a runId key, which is null when no id was queued.
     */
    private WritableMap createRunPayload(String runId) {
        WritableMap params = Arguments.createMap();
        if (runId != null) {
            params.putString("runId", runId);
        } else {
            params.putNull("runId");
        }
        return params;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Parses HTTP status code from WebSocket handshake failure messages such as
     * {@code response code: 400}.
     *
     * @return HTTP status code, or -1 when unknown
     */
    private static int parseHandshakeHttpStatus(String message) {
        if (message == null || message.isEmpty()) {
            return -1;
        }
        Matcher matcher = HANDSHAKE_HTTP_STATUS_PATTERN.matcher(message);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns its own text for 400 and 403, a generic text naming the status for any other
     * positive code, and a could-not-parse text for -1.
     */
    private static String handshakeFailureHint(int httpStatus) {
        if (httpStatus == 400) {
            return "鉴权/参数问题：检查 AppId、AccessToken/JWT 临时 token、resourceId 及控制台鉴权版本是否匹配";
        }
        if (httpStatus == 403) {
            return "环境策略拦截：浏览器/Web 常见；RN 原生若出现请联系火山确认账号策略";
        }
        if (httpStatus > 0) {
            return "WebSocket 握手 HTTP " + httpStatus + "，请结合 reqid 排查";
        }
        return "无法从 err_msg 解析握手 HTTP 状态码";
    }

    /**
     * Repeats init's default substitution, so the log shows the address and uri actually used.
     */
    private static void logInitConfig(
            String appId,
            String token,
            String resourceId,
            String address,
            String uri,
            String uid) {
        String addr = address != null && !address.isEmpty() ? address : "wss://openspeech.bytedance.com";
        String path = uri != null && !uri.isEmpty() ? uri : "/api/v3/sauc/bigmodel_async";
        Log.i(TAG, "init native-android appId=" + appId
                + " resourceId=" + resourceId
                + " address=" + addr
                + " uri=" + path
                + " uid=" + uid
                + " tokenKind=" + tokenKind(token)
                + " tokenLen=" + normalizeToken(token).length());
    }

    /**
     * Parses the status from errMsg and falls back to error only when errMsg is missing or empty.
     * It runs for every error message, so an error with no status is logged as category UNKNOWN
     * with httpStatus -1.
     */
    private static void logHandshakeFailure(WritableMap params, String raw) {
        String errMsg = params.hasKey("errMsg") ? params.getString("errMsg") : null;
        int httpStatus = parseHandshakeHttpStatus(
                errMsg != null && !errMsg.isEmpty()
                        ? errMsg
                        : (params.hasKey("error") ? params.getString("error") : null));
        String category = classifyHandshakeFailure(httpStatus);
        String hint = handshakeFailureHint(httpStatus);
        Log.w(TAG, "handshake diagnostic category=" + category
                + " httpStatus=" + httpStatus
                + " errCode=" + (params.hasKey("errCode") ? String.valueOf(params.getInt("errCode")) : "")
                + " reqid=" + (params.hasKey("reqid") ? params.getString("reqid") : "")
                + " hint=" + hint
                + " raw=" + raw);
    }

    /**
     * Null becomes empty. Jwt tokens are kept or rewritten into the semicolon form, e.g. "Jwt
     * abc" becomes "Jwt;abc" after trim. A Bearer prefix with either separator is stripped without
     * trimming, e.g. "Bearer xyz" becomes "xyz". Anything else passes through unchanged.
     */
    private static String normalizeToken(String token) {
        if (token == null) {
            return "";
        }
        // Already in the "Jwt;<payload>" form.
        if (token.startsWith("Jwt;")) {
            return token;
        }
        // Convert "Jwt <payload>" to "Jwt;<payload>".
        if (token.startsWith("Jwt ")) {
            return "Jwt;" + token.substring(4).trim();
        }
        if (token.startsWith("Bearer;")) {
            return token.substring("Bearer;".length());
        }
        if (token.startsWith("Bearer ")) {
            return token.substring("Bearer ".length());
        }
        return token;
    }

    /**
     * Reports jwt only for tokens that normalize to the "Jwt;" form, so Bearer and bare tokens
     * both count as access.
     */
    private static String tokenKind(String token) {
        String normalized = normalizeToken(token);
        if (normalized.startsWith("Jwt;")) {
            return "jwt";
        }
        return "access";
    }

    /**
     * Looks for text in this order: result.text, the first utterance of the result object, or for
     * an array result only the first element's own text, then top-level text and top-level
     * utterances. Empty strings fall through to the next step, and the answer is empty when
     * nothing matches. E.g. {"result":{"text":"","utterances":[{"text":"hi"}]}} gives "hi".
     */
    private static String parseAsrTextFromJson(JSONObject json) {
        if (json.has("result")) {
            Object result = json.opt("result");
            if (result instanceof JSONObject) {
                JSONObject obj = (JSONObject) result;
                String text = obj.optString("text", "");
                if (!text.isEmpty()) {
                    return text;
                }
                String utterancesText = firstUtteranceText(obj.optJSONArray("utterances"));
                if (!utterancesText.isEmpty()) {
                    return utterancesText;
                }
            } else if (result instanceof JSONArray) {
                JSONArray arr = (JSONArray) result;
                if (arr.length() > 0) {
                    JSONObject first = arr.optJSONObject(0);
                    if (first != null) {
                        String text = first.optString("text", "");
                        if (!text.isEmpty()) {
                            return text;
                        }
                    }
                }
            }
        }
        String direct = json.optString("text", "");
        if (!direct.isEmpty()) {
            return direct;
        }
        return firstUtteranceText(json.optJSONArray("utterances"));
    }

    /**
     * Returns empty for a null or empty array or a non-object first entry.
     */
    private static String firstUtteranceText(JSONArray utterances) {
        if (utterances != null && utterances.length() > 0) {
            JSONObject first = utterances.optJSONObject(0);
            if (first != null) {
                return first.optString("text", "");
            }
        }
        return "";
    }

    /**
     * When result is an object, or an array whose first entry is an object, the answer comes from
     * that entry and its first utterance alone. The top-level definite flag and utterances are
     * read only when neither applies.
     */
    private static boolean parseAsrDefiniteFromJson(JSONObject json) {
        if (json.has("result")) {
            Object result = json.opt("result");
            if (result instanceof JSONObject) {
                JSONObject obj = (JSONObject) result;
                if (obj.optBoolean("definite", false)) {
                    return true;
                }
                return firstUtteranceDefinite(obj.optJSONArray("utterances"));
            }
            if (result instanceof JSONArray) {
                JSONArray arr = (JSONArray) result;
                if (arr.length() > 0) {
                    JSONObject first = arr.optJSONObject(0);
                    if (first != null) {
                        if (first.optBoolean("definite", false)) {
                            return true;
                        }
                        return firstUtteranceDefinite(first.optJSONArray("utterances"));
                    }
                }
            }
        }
        if (json.optBoolean("definite", false)) {
            return true;
        }
        return firstUtteranceDefinite(json.optJSONArray("utterances"));
    }

    private static boolean firstUtteranceDefinite(JSONArray utterances) {
        if (utterances != null && utterances.length() > 0) {
            JSONObject first = utterances.optJSONObject(0);
            if (first != null) {
                return first.optBoolean("definite", false);
            }
        }
        return false;
    }

    /**
     * Start and stop callbacks are handled before the payload check because they are matched
     * through the run queues, not the data. Other messages need a non-empty payload and an active
     * run, and are dropped otherwise. The run id is read once here and passed down, so
     * emitAsrResult can reject results that raced with a run switch.
     */
    @Override
    public void onSpeechMessage(int type, byte[] data, int len) {
        // 1001: engine started
        if (type == 1001) {
            emitOnMain("VolcStreamingAsrEngineStart", createRunPayload(consumeStartingRunId()));
            return;
        }
        // 1002: engine stopped
        if (type == 1002) {
            emitOnMain("VolcStreamingAsrEngineStop", createRunPayload(consumeStoppingRunId()));
            return;
        }
        if (data == null || len <= 0) {
            return;
        }
        // Guards against len exceeding the buffer, e.g. len 10 with a 4-byte array decodes 4
        // bytes.
        int payloadLen = Math.min(len, data.length);
        String text = new String(data, 0, payloadLen, StandardCharsets.UTF_8);
        String messageRunId = getActiveRunId();
        if (messageRunId == null) {
            return;
        }

        // 1600: volume, 1201: partial result, 1204: final result, 1003: error
        if (type == 1600) {
            updateVolume(data, payloadLen, messageRunId);
        } else if (type == 1201) {
            emitAsrResult(text, false, messageRunId);
        } else if (type == 1204) {
            emitAsrResult(text, true, messageRunId);
        } else if (type == 1003) {
            emitError(text, messageRunId);
        }
    }

    /**
     * A 4-byte payload is read as a float: little-endian first, then big-endian, returning the
     * first that lies in (0, 1]. If neither fits, it takes the little-endian value when positive,
     * else the big-endian one, clamped to 0..1. Any other length is parsed as decimal text, which
     * throws on non-numeric input.
     */
    private float parseVolumeBytes(byte[] data, int len) {
        if (len == 4) {
            ByteBuffer bb = ByteBuffer.wrap(data, 0, 4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            float little = bb.getFloat();
            if (little > 0f && little <= 1f) {
                return little;
            }
            bb = ByteBuffer.wrap(data, 0, 4);
            bb.order(ByteOrder.BIG_ENDIAN);
            float big = bb.getFloat();
            if (big > 0f && big <= 1f) {
                return big;
            }
            return Math.max(0f, Math.min(1f, little > 0f ? little : big));
        }
        return Float.parseFloat(new String(data, 0, len, StandardCharsets.UTF_8).trim());
    }

    /**
     * A parse failure is logged and reported as volume 0. The value is clamped again because the
     * text path can return anything, e.g. "1.5" becomes 1.
     */
    private void updateVolume(byte[] data, int len, String runId) {
        float volume = 0f;
        try {
            volume = parseVolumeBytes(data, len);
        } catch (Exception e) {
            Log.w(TAG, "parse volume", e);
        }
        volume = Math.max(0f, Math.min(1f, volume));
        lastVolume.set(volume);
        WritableMap params = Arguments.createMap();
        params.putDouble("volume", volume);
        params.putString("runId", runId);
        emitOnMain("VolcStreamingAsrVolume", params);
    }

    /**
     * JSON is parsed outside the lock. The run check and transcript update happen while holding
     * it, so start cannot reset the transcript in the middle. Malformed JSON is logged and the
     * result dropped.
     */
    private void emitAsrResult(String raw, boolean isFinal, String runId) {
        try {
            JSONObject json = new JSONObject(raw);
            String text = parseAsrTextFromJson(json);
            boolean definite = parseAsrDefiniteFromJson(json);
            String displayText;
            synchronized (this) {
                // Results read before start() switched runs must not touch the new transcript.
                if (!runId.equals(activeRunId)) {
                    return;
                }
                if (text.isEmpty() && !isFinal && !definite) {
                    // Not emitted, but still lets buildDisplayText commit the pending sentence.
                    buildDisplayText(text, definite);
                    return;
                }
                displayText = buildDisplayText(text, definite);
            }
            if (displayText.isEmpty() && !isFinal && !definite) {
                return;
            }

            WritableMap params = Arguments.createMap();
            params.putString("text", text);
            params.putString("displayText", displayText);
            params.putBoolean("isFinal", isFinal);
            params.putBoolean("definite", definite);
            params.putString("runId", runId);
            // Passes the request id through when the result carries one.
            if (json.has("reqid")) {
                params.putString("reqid", json.getString("reqid"));
            }
            emitOnMain(isFinal ? "VolcStreamingAsrFinal" : "VolcStreamingAsrPartial", params);
        } catch (Exception e) {
            Log.e(TAG, "parse asr result", e);
        }
    }

    /**
     * Must run under this object's lock. A non-definite result replaces the pending sentence, and
     * an empty one first commits the pending sentence into totalText. A definite result with text
     * becomes the pending sentence and undoes a commit made just before, so the sentence is not
     * counted twice. E.g. partial "hi" shows "hi"; an empty partial then commits it, making
     * totalText "hi"; definite "hi there" removes "hi" again and shows "hi there".
     */
    private String buildDisplayText(String text, boolean definite) {
        if (definite) {
            if (!text.isEmpty()) {
                uncommitLastSentenceIfNeeded();
                lastSentence = text;
                lastCommittedSentence = "";
            }
            String tail = text.isEmpty() ? lastSentence : text;
            return totalText + (tail.isEmpty() ? "" : tail);
        }
        if (text.isEmpty() && !lastSentence.isEmpty()) {
            totalText += lastSentence;
            lastCommittedSentence = lastSentence;
        }
        lastSentence = text;
        return text.isEmpty() ? totalText : totalText + text;
    }

    /**
     * Acts only right after an empty-partial commit, when the pending sentence is empty. It
     * removes the committed text only if that text is still the tail of totalText.
     */
    private void uncommitLastSentenceIfNeeded() {
        if (lastSentence.isEmpty() && !lastCommittedSentence.isEmpty()) {
            if (totalText.endsWith(lastCommittedSentence)) {
                totalText = totalText.substring(0, totalText.length() - lastCommittedSentence.length());
            }
            lastCommittedSentence = "";
        }
    }

    /**
     * Both err_msg and error fill errMsg, and error wins when both are present; reqid overrides
     * req_id. A non-JSON payload becomes errMsg verbatim. In both paths the raw text is kept,
     * handshake fields are added and the diagnostic is logged before the event is posted.
     */
    private void emitError(String raw, String runId) {
        WritableMap params = Arguments.createMap();
        params.putString("runId", runId);
        try {
            JSONObject json = new JSONObject(raw);
            if (json.has("err_code")) {
                params.putInt("errCode", json.getInt("err_code"));
            }
            if (json.has("err_msg")) {
                params.putString("errMsg", json.getString("err_msg"));
            }
            if (json.has("error")) {
                params.putString("errMsg", json.getString("error"));
                params.putString("error", json.getString("error"));
            }
            if (json.has("req_id")) {
                params.putString("reqid", json.getString("req_id"));
            }
            if (json.has("reqid")) {
                params.putString("reqid", json.getString("reqid"));
            }
            params.putString("raw", raw);
            enrichHandshakeDiagnostic(params);
            logHandshakeFailure(params, raw);
        } catch (Exception e) {
            params.putString("raw", raw);
            params.putString("errMsg", raw);
            enrichHandshakeDiagnostic(params);
            logHandshakeFailure(params, raw);
        }
        emitOnMain("VolcStreamingAsrError", params);
    }

    /**
     * Adds httpStatus, category and hint only when a positive status is found in errMsg, so errors
     * without one carry none of these keys.
     */
    private static void enrichHandshakeDiagnostic(WritableMap params) {
        if (!params.hasKey("errMsg")) {
            return;
        }
        int httpStatus = parseHandshakeHttpStatus(params.getString("errMsg"));
        if (httpStatus > 0) {
            params.putInt("httpStatus", httpStatus);
            params.putString("failureCategory", classifyHandshakeFailure(httpStatus));
            params.putString("handshakeHint", handshakeFailureHint(httpStatus));
        }
    }

    /**
     * The map is emitted later from the posted task; every caller builds a new map and does not
     * touch it after this call.
     */
    private void emitOnMain(String eventName, WritableMap params) {
        mainHandler.post(() -> eventEmitter.emit(eventName, params));
    }

    /**
     * 400 and 403 get their own categories, any other positive status is HANDSHAKE_OTHER, and -1
     * (no parsed status) is UNKNOWN.
     */
    private static String classifyHandshakeFailure(int httpStatus) {
        if (httpStatus == 400) {
            return "AUTH_BAD_REQUEST";
        }
        if (httpStatus == 403) {
            return "ENV_POLICY_FORBIDDEN";
        }
        if (httpStatus > 0) {
            return "HANDSHAKE_OTHER";
        }
        return "UNKNOWN";
    }
}
