/*
 * Wraps one native ImEngine behind a process-wide AliVCIMInterface singleton. init creates and
 * initializes the engine, then registers lifecycle, component and network callbacks. unInit
 * unregisters those callbacks, shuts the engine down and drops the cached managers. Every other
 * method first checks the engine field, and without an engine it returns null, false, true or a
 * 601 error. Message, group and attachment managers are built lazily from engine.getInterface()
 * and cached until unInit. SDK listeners are wrapped so their events are reposted through
 * MainThreadPoster, and login and logout results are passed on through CallbackInvoker.dispatch.
 */
package com.aliyun.im;

import android.app.Application;
import android.content.Context;

import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImEngine;
import com.aliyun.im.interaction.ImGroupInfo;
import com.aliyun.im.interaction.ImLinkStateEvent;
import com.aliyun.im.interaction.ImLoginReq;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkConfig;
import com.aliyun.im.interaction.ImSdkListener;
import com.aliyun.im.interaction.ImTokenCallback;
import com.aliyun.im.util.CallbackInvoker;
import com.aliyun.im.util.MainThreadPoster;
import com.aliyun.im.util.SdkBootstrap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AliVCIMEngine implements AliVCIMInterface, CallbackDispatcher {

    /**
     * Non-null from createEngine until destroyEngine; a failed init nulls it again, so null means
     * the SDK is not usable.
     */
    private ImEngine engine;
    private MessageInterfaceImpl messageManager;
    private GroupInterfaceImpl groupManager;
    private IAliVCIMAttachmentManager mAttachmentMgr;
    /**
     * Weak reference to the Application that received the callback registrations, read back by
     * unInit to unregister them.
     */
    private WeakReference<Context> mContextRef;
    private final AppLifecycleListener appListener;
    private final NetworkChangeReceiver networkCenter;


    /**
     * sdk listener 包装
     */
    private final ListenerWrapperMap<ImSdkListener, SdkListenerWrapper> mListenerWrapper;

    
    /**
     * 单例
     */
    private static final class SingletonHolder {
        /**
         * The JVM initializes this holder class once, on the first instance() call, so the private
         * constructor runs only once per process.
         */
        static final AliVCIMEngine instance = new AliVCIMEngine();
    }

    private AliVCIMEngine() {
        SdkBootstrap.init();
        this.appListener = new AppLifecycleListener();
        this.appListener.setDispatcher(this);
        this.networkCenter = new NetworkChangeReceiver();
        // Factory the map uses to build a wrapper around a caller's listener.
        mListenerWrapper = new ListenerWrapperMap<>(listener -> new SdkListenerWrapper(listener));
    }

    public static AliVCIMInterface instance() {
        return SingletonHolder.instance;
    }

    /**
     * No-op when no engine exists; nulling the field makes every other method take its
     * not-initialized branch.
     */
    private void destroyEngine() {
        if (engine == null) {
            return;
        }
        ImEngine.destroyEngine(engine);
        engine = null;
    }

    @Override
    public IAliVCIMAttachmentManager GetAttachmentManager() {
        // Returns null before init; once built, the manager is reused until unInit clears it.
        if (engine != null) {
            if (mAttachmentMgr == null) {
                mAttachmentMgr = new AttachmentManagerImpl(engine.getInterface());
            }
            return mAttachmentMgr;
        }
        return null;
    }

    @Override
    public void addSdkListener(ImSdkListener listener) {
        if (listener == null) {
            return;
        }
        // Without an engine the listener is neither stored nor registered, so listeners added
        // before init are dropped.
        if (engine != null) {
            // getOrCreate gives the same wrapper for the same listener, which removeSdkListener
            // relies on.
            SdkListenerWrapper wrapper = mListenerWrapper.getOrCreate(listener);
            engine.getInterface().addSdkListener(wrapper);
        }
    }

    @Override
    public String getCurrentUserId() {
        if (engine != null) {
            return engine.getInterface().getCurrentUserId();
        }
        return null;
    }

    @Override
    public AliVCIMGroupInterface getGroupManager() {
        if (engine != null) {
            if (groupManager == null) {
                groupManager = new GroupInterfaceImpl(engine.getInterface());
            }
            return groupManager;
        }
        return null;
    }

    @Override
    public AliVCIMMessageInterface getMessageManager() {
        if (engine != null) {
            if (messageManager == null) {
                messageManager = new MessageInterfaceImpl(engine.getInterface());
            }
            return messageManager;
        }
        return null;
    }

    @Override
    public int init(Context context, ImSdkConfig imConfig) {
        // A second init without unInit returns 1001 and leaves the running engine untouched.
        if (engine != null) {
            // 重复初始化无效
            return 1001;
        }

        engine = ImEngine.createEngine();
        // 1002 means the native engine could not be created.
        if (engine == null) {
            return 1002;
        }
        int result = engine.init(context, imConfig);
        // The engine is destroyed before its error code is returned, so isInited stays false and
        // init can be retried.
        if (result != 0) {
            destroyEngine();
            return result;
        }

        // Callbacks must be registered on the Application, so any other context is replaced by its
        // application context.
        Application application = (context instanceof Application) ? (Application) context: (Application) context.getApplicationContext();
        mContextRef = new WeakReference<>(application);
        application.registerActivityLifecycleCallbacks(this.appListener);
        application.registerComponentCallbacks(this.appListener);
        networkCenter.register(context, this);
        // result is 0 here, since any non-zero value returned earlier.
        return result;
    }

    @Override
    public boolean isInited() {
        if (engine != null) {
            return engine.isInited();
        }
        return false;
    }

    @Override
    public boolean isLogin() {
        if (engine != null) {
            return engine.getInterface().isLogin();
        }
        return false;
    }

    @Override
    public boolean isLogout() {
        if (engine != null) {
            return engine.getInterface().isLogout();
        }
        // Without an engine the user counts as logged out, so isLogin returns false and isLogout
        // returns true.
        return true;
    }

    @Override
    public void login(ImLoginReq loginReq, ImSdkCallback callback) {
        if (engine != null) {
            // The caller's callback is not handed to the engine directly; both outcomes go through
            // CallbackInvoker.dispatch.
            engine.getInterface().login(loginReq, new ImSdkCallback() {
                @Override
                public void onFailure(Error error) {
                    CallbackInvoker.dispatch(callback, error);
                }

                @Override
                public void onSuccess() {
                    CallbackInvoker.dispatch(callback);
                }
            });
        } else {
            // Before init the caller still gets a callback, failing with code 601.
            CallbackInvoker.dispatch(callback, new Error(601, "SDK未初始化"));
        }
    }

    @Override
    public void logout(ImSdkCallback callback) {
        if (engine != null) {
            engine.getInterface().logout(new ImSdkCallback() {
                @Override
                public void onFailure(Error error) {
                    CallbackInvoker.dispatch(callback, error);
                }

                @Override
                public void onSuccess() {
                    CallbackInvoker.dispatch(callback);
                }
            });
        } else {
            CallbackInvoker.dispatch(callback, new Error(601, "SDK未初始化"));
        }
    }

    @Override
    public void notifyAppEvent(int event) {
        if (engine != null) {
            engine.getInterface().notifyAppEvent(event);
        }
    }

    @Override
    public void removeSdkListener(ImSdkListener listener) {
        if (listener == null) {
            return;
        }
        if (engine != null) {
            // A listener that was never added, or was already removed, yields null and the engine
            // is not called.
            SdkListenerWrapper wrapper = mListenerWrapper.remove(listener);
            if (wrapper == null) {
                return;
            }
            engine.getInterface().removeSdkListener(wrapper);
        }
    }

    @Override
    public int unInit() {
        if (engine != null) {
            // Wrappers are dropped from the map, not removed one by one from the engine, which is
            // shut down below.
            mListenerWrapper.clear();
            // If the Application reference has been cleared, the unregister calls are skipped.
            if (mContextRef.get() != null) {
                Application application = (Application) mContextRef.get();
                application.unregisterActivityLifecycleCallbacks(appListener);
                application.unregisterComponentCallbacks(appListener);
            }
            // Callbacks are unregistered before engine.unInit so they do not reach a shut-down
            // engine.
            networkCenter.unregister();
            engine.unInit();
            destroyEngine();
            // Clearing the cached managers makes the next init build new ones on the new engine's
            // interface.
            this.messageManager = null;
            this.groupManager = null;
            this.mAttachmentMgr = null;
        }
        // Returns 0 whether or not an engine existed.
        return 0;
    }

    /**
     * Forwards each engine event to the caller's listener on the main thread; the listener is
     * checked before posting and again when the posted task runs.
     */
    class SdkListenerWrapper implements ImSdkListener {

        private ImSdkListener listener;

        public SdkListenerWrapper(ImSdkListener listener) {
            this.listener = listener;
        }

        @Override
        public void onConnectFailed(Error error) {
            if (this.listener != null) {
                // The event arguments are captured by the lambda and delivered unchanged when the
                // main thread runs it.
                MainThreadPoster.post(() -> {
                    if (this.listener != null) {
                        this.listener.onConnectFailed(error);
                    }
                });
            }
        }

        @Override
        public void onConnectSuccess() {
            if (this.listener != null) {
                MainThreadPoster.post(() -> {
                    if (this.listener != null) {
                        this.listener.onConnectSuccess();
                    }
                });
            }
        }

        @Override
        public void onConnecting() {
            if (this.listener != null) {
                MainThreadPoster.post(() -> {
                    if (this.listener != null) {
                        this.listener.onConnecting();
                    }
                });
            }
        }

        @Override
        public void onDisconnect(int reason) {
            if (this.listener != null) {
                MainThreadPoster.post(() -> {
                    if (this.listener != null) {
                        this.listener.onDisconnect(reason);
                    }
                });
            }
        }

        @Override
        public void onLinkStateEvent(ImLinkStateEvent event) {
            if (this.listener != null) {
                MainThreadPoster.post(() -> {
                    if (this.listener != null) {
                        this.listener.onLinkStateEvent(event);
                    }
                });
            }
        }

        @Override
        public void onReconnectSuccess(ArrayList<ImGroupInfo> info) {
            if (this.listener != null) {
                MainThreadPoster.post(() -> {
                    if (this.listener != null) {
                        this.listener.onReconnectSuccess(info);
                    }
                });
            }
        }

        @Override
        public void onTokenExpired(ImTokenCallback callback) {
            if (this.listener != null) {
                MainThreadPoster.post(() -> {
                    if (this.listener != null) {
                        this.listener.onTokenExpired(callback);
                    }
                });
            }
        }
    }
}
