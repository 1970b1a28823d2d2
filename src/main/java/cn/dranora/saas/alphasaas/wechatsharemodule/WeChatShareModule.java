/*
 * Exposes a small key-value store and a crash-log sharing call to React Native JavaScript, where
 * the shared file is sent to a WeChat chat. getString and removeItem work on the "WeChatShare"
 * shared preferences file. WXEntryActivity writes its "extInfo" key into that same file, so
 * JavaScript can read the value and then clear it. shareLocalFile checks the path, builds a
 * FileProvider content URI, grants WeChat read access and sends a file message. Each outcome
 * reaches JavaScript through the given callback, and failures pass an error string as the first
 * argument.
 */
package cn.dranora.saas.alphasaas.wechatsharemodule;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

public class WeChatShareModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String APP_ID = "YOUR_WECHAT_APP_ID"; // 你的微信 AppID
    private static final String FILE_PROVIDER_AUTHORITY = "cn.dranora.saas.alphasaas.fileprovider";
    private static final String LOG_DIR_NAME = "AppLogs";
    private static final String CRASH_PREFIX = "crash-";

    public WeChatShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "WeChatShareModule";  // 模块名称，React Native 中使用
    }

    @ReactMethod
    public void getString(String key, Callback callback) {
        SharedPreferences prefs = reactContext.getSharedPreferences("WeChatShare", Context.MODE_PRIVATE);
        // A missing key gives null to the callback.
        callback.invoke(prefs.getString(key, null)); // 通过回调返回结果
    }

    @ReactMethod
    public void removeItem(String key, Callback callback) {
        SharedPreferences prefs = reactContext.getSharedPreferences("WeChatShare", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);  // 删除指定的键
        editor.apply();  // 异步提交修改
        // apply writes in the background, so true means the removal was queued, not that it is
        // already on disk.
        callback.invoke(true);
    }

    @ReactMethod
    public void shareLocalFile(String localFilePath, Callback callback) {
        try {
            File file = new File(localFilePath);
            File logDir = new File(reactContext.getExternalFilesDir(null), LOG_DIR_NAME);

            // 校验文件是否位于 AppLogs 目录或其子目录，防止路径遍历
            String canonicalFilePath = file.getCanonicalPath();
            String canonicalLogDirPath = logDir.getCanonicalPath();
            // Canonical paths resolve ".." segments and symbolic links before the comparison. The
            // trailing separator stops a sibling such as "AppLogs2/x" from matching the "AppLogs"
            // prefix. The equals branch lets the directory itself through, but isFile rejects it
            // below.
            if (!canonicalFilePath.startsWith(canonicalLogDirPath + File.separator) &&
                    !canonicalFilePath.equals(canonicalLogDirPath)) {
                callback.invoke("invalid path");
                return;
            }

            // 仅允许分享崩溃日志文件，防止分享其他本地文件
            if (!file.getName().startsWith(CRASH_PREFIX) || !file.isFile() || !file.exists()) {
                callback.invoke("invalid crash log file");
                return;
            }

            // 1. 初始化微信 API
            IWXAPI api = WXAPIFactory.createWXAPI(reactContext, APP_ID, true);
            // The SDK is registered under the app ID before the install check and the send.
            api.registerApp(APP_ID);
            // 2. 确保微信已安装
            if (!api.isWXAppInstalled()) {
                callback.invoke("wechat not installed");
                return;
            }
            // 3. 使用 FileProvider 获取安全 URI
            Uri fileUri = FileProvider.getUriForFile(
                    reactContext,
                    FILE_PROVIDER_AUTHORITY,  // 与 AndroidManifest.xml 中的 authorities 一致
                    file
            );
            // 4. 授予微信读取权限
            reactContext.grantUriPermission(
                    WECHAT_PACKAGE,
                    fileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
            );
            // 5. 将 URI 转为字符串
            String contentUri = fileUri.toString();
            // 6. 构建微信文件消息对象
            WXFileObject fileObj = new WXFileObject();
            fileObj.filePath = contentUri; // 现在传入的是微信可识别的路径
            WXMediaMessage mediaMessage = new WXMediaMessage();
            mediaMessage.mediaObject = fileObj;
            mediaMessage.title = file.getName();
            mediaMessage.description = file.getName();
            // 7. 构建请求
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The millisecond timestamp gives each call its own transaction name. Two calls within
            // the same millisecond would share one.
            req.transaction = "crash_log_" + System.currentTimeMillis(); // 添加唯一标识
            req.message = mediaMessage;
            req.scene = SendMessageToWX.Req.WXSceneSession; // 可选值: 聊天/朋友圈/收藏
            // 8. 调用微信并返回结果
            boolean success = api.sendReq(req);
            // null as the first argument means no error, and the second is the boolean returned by
            // sendReq.
            callback.invoke(null, success);
        } catch (Exception e) {
          // FileProvider throws IllegalArgumentException for files outside its configured paths,
          // and that error also ends up here.
          callback.invoke(e.getMessage() != null ? e.getMessage() : "share failed");
        }
    }
}
