/*
 * Is the activity WeChat opens to deliver requests and responses, which onCreate routes through
 * the OpenSDK handler to onReq or onResp. For a show-message request, the message's extension
 * string reaches JavaScript by one of two routes. If no task has MainActivity at its base, the
 * string is stored under "extInfo" in the "WeChatShare" preferences and MainActivity is launched
 * 100 ms later. Otherwise it is emitted as the "WeChat_Req" event after 500 ms. Both routes finish
 * this activity, and any response closes it at once.
 */
package cn.dranora.saas.alphasaas.wxapi;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import cn.dranora.saas.alphasaas.MainActivity;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WXEntryActivity extends ReactActivity implements IWXAPIEventHandler {

    public static ReactContext context;
    private static String APP_ID = "YOUR_WECHAT_APP_ID"; // 替换为你的AppID

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        // handleIntent parses the intent WeChat sent and calls back onReq or onResp on this
        // object.
        api.handleIntent(getIntent(), this);

        // Both window and pending-transition animations are zeroed, so opening this activity shows
        // no transition.
        getWindow().setWindowAnimations(0);
        overridePendingTransition(0, 0);

    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Only show-message requests are handled here; the type check and instanceof test guard
        // the cast below.
        if (baseReq.getType() == com.tencent.mm.opensdk.constants.ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX &&
                baseReq instanceof ShowMessageFromWX.Req) {

            ShowMessageFromWX.Req showMsgReq = (ShowMessageFromWX.Req) baseReq;
            String extInfo = showMsgReq.message.messageExt; // 获取扩展字段
            boolean mainActivityRunning = isMainActivityRunning();
            if (!mainActivityRunning) {
                Log.d("WXEntryActivity", "WXEntryActivity: !== isMainActivityRunning");
                // 主 Activity 未运行时，存储数据并重新启动 MainActivity
                SharedPreferences prefs = getSharedPreferences("WeChatShare", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("extInfo", extInfo); // 存储扩展字段
                editor.apply(); // 异步提交修改
                // 使用单线程的调度器延迟启动 MainActivity
                ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // 启动 MainActivity
                        Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 确保在新的任务栈中启动 Activity
                        WXEntryActivity.this.startActivity(intent); // 启动 MainActivity
                        finish(); // 关闭 WXEntryActivity
                        overridePendingTransition(0, 0); // 禁用动画
                    }
                }, 100, TimeUnit.MILLISECONDS); // 延迟 100 毫秒
            } else {
                // 主 Activity 已经运行时，直接发送数据给 JavaScript
                // 延迟处理消息以留出时间
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The wait runs on the new thread, so onReq returns immediately and
                            // the UI thread is not blocked.
                            Thread.sleep(500); // 根据需要调整延迟时间
                            // Uses this activity's React instance manager. When it has no current
                            // context, the event is not sent, but the activity still finishes.
                            ReactContext reactContext = WXEntryActivity.this.getReactInstanceManager()
                                    .getCurrentReactContext();
                            if (reactContext != null) {
                                Log.d("WXEntryActivity", "reactContext1: == 11");
                                // 发送事件到 JavaScript
                                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                        .emit("WeChat_Req", extInfo);
                            }
                            finish(); // 关闭 WXEntryActivity
                        } catch (InterruptedException e) {
                        }
                    }
                }).start();
            }
        }
    }

    private boolean isMainActivityRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Only each task's base activity is compared, so a MainActivity that sits above another
        // activity in a task does not count as running.
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo taskInfo : tasksInfo) {
            // 判断是否是 MainActivity
            if (taskInfo.baseActivity.getClassName().equals(MainActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Any response closes the activity without reading its error code.
        finish();
    }
}
