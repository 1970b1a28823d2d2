package com.torsazo.ticdevice

import android.app.Application
import com.torsazo.ticdevice.model.ServerEnvironment
import com.torsazo.ticdevice.network.TicDeviceApi
import com.torsazo.ticdevice.util.TicLogger

/**
 * TicPods SDK Entry Point
 *
 * Singleton object providing global access to TicPods SDK.
 * Call [initialize] before using [getDeviceManager].
 */
object TicDevice {

    /** SDK version string. */
    const val VERSION = "1.0.18"

    // Application instance, set during initialization
    private var application: Application? = null

    // Singleton device manager instance
    private var deviceManager: TicDeviceManager? = null

    // Initialization state flag
    private var isInitialized = false

    // Auth token for API calls
    internal var authToken: String? = null

    // Server environment
    internal var serverEnvironment: ServerEnvironment = ServerEnvironment.PRD

    /**
     * Initializes the TicPods SDK.
     *
     * Subsequent calls are ignored once the SDK is initialized.
     *
     * @param application The application context, cannot be null
     */
    @JvmStatic
    fun initialize(application: Application) {
        // Later calls keep the first Application and manager; a different Application passed later
        // is not used.
        if (isInitialized) return

        this.application = application
        this.isInitialized = true
        this.deviceManager = TicDeviceManagerImpl(application)
    }

    /**
     * Gets the global device manager instance.
     *
     * The device manager provides:
     * - Scanning TicPods
     * - Connecting/disconnecting TicPods
     * - Connection status and event callbacks
     *
     * @return Device manager instance
     * @throws IllegalStateException If SDK not initialized
     */
    @JvmStatic
    fun getDeviceManager(): TicDeviceManager {
        check(isInitialized) { "TicDevice not initialized. Call initialize(application) first." }
        // initialize() sets this together with the flag, so after check() it is non-null.
        return deviceManager!!
    }

    /**
     * Checks if the SDK is initialized.
     *
     * @return Initialization status
     */
    @JvmStatic
    internal fun isInitialized(): Boolean = isInitialized

    /**
     * Sets the authentication token for API calls.
     *
     * By default, exchanges the given token through the login API before storing the result.
     * If the exchange fails or the token is blank, the stored token is cleared.
     *
     * @param token Authentication token.
     *              Pass null or empty string to clear the login.
     * @param needLogin Whether to exchange the token through the login API (default: true).
     *                     When false, the token is stored as-is without an API call.
     * @param callback Optional callback invoked after the login exchange completes.
     *                 [success] is always true when [needLogin] is false.
     *                 [message] is null on success, or an error message on failure.
     */
    @JvmStatic
    @JvmOverloads
    fun setAuthToken(
        token: String?,
        needLogin: Boolean = true,
        callback: ((success: Boolean, message: String?) -> Unit)? = null
    ) {
        // Clearing needs no network call and always reports success.
        if (token.isNullOrBlank()) {
            authToken = null
            callback?.invoke(true, null)
            return
        }

        // The token is stored unverified; no login exchange is made.
        if (!needLogin) {
            authToken = token
            callback?.invoke(true, null)
            return
        }

        // The result arrives through the login callback, so authToken keeps its previous value
        // until then.
        TicDeviceApi.login(token) { loginToken, message ->
            if (loginToken != null) {
                authToken = loginToken
                TicLogger.i("Token exchange succeeded")
                callback?.invoke(true, null)
            } else {
                TicLogger.e("Token exchange failed: $message")
                // A failed exchange also drops any token stored earlier, leaving API calls without
                // authentication.
                authToken = null
                callback?.invoke(false, message)
            }
        }
    }

    /**
     * Sets the server environment.
     *
     * @param environment Server environment to use
     */
    @JvmStatic
    fun setEnvironment(environment: ServerEnvironment) {
        serverEnvironment = environment
    }

    /**
     * Gets the current server environment.
     *
     * @return Current server environment
     */
    @JvmStatic
    internal fun getEnvironment(): ServerEnvironment = serverEnvironment

    /**
     * Gets information about the user's devices.
     *
     * @param callback Callback with result (list of device info maps, error message or null)
     */
    @JvmStatic
    fun getDeviceInfo(callback: (List<Map<String, Any?>>?, String?) -> Unit) {
        // No initialization check here; a null authToken is handed to the API as-is.
        TicDeviceApi.getDeviceInfo(authToken, callback)
    }

    /**
     * Gets the current auto-transcribe setting.
     *
     * @param callback Callback with result (current enabled state, error message or null)
     */
    @JvmStatic
    fun getAutoTranscribeEnabled(callback: (Boolean?, String?) -> Unit) {
        // Not being initialized is reported through the callback rather than thrown, unlike
        // getDeviceManager().
        if (!isInitialized) {
            callback(null, "SDK not initialized")
            return
        }
        TicDeviceApi.fetchAutoTranscribeSetting(authToken, callback)
    }

    /**
     * Sets the auto-transcribe setting.
     *
     * @param enabled true to enable auto-transcribe, false to disable
     * @param callback Optional callback with result (success flag, error message or null)
     */
    @JvmStatic
    @JvmOverloads
    fun setAutoTranscribeEnabled(enabled: Boolean, callback: ((Boolean, String?) -> Unit)? = null) {
        // The callback is optional, so without one this failure goes unreported.
        if (!isInitialized) {
            callback?.invoke(false, "SDK not initialized")
            return
        }
        TicDeviceApi.updateAutoTranscribeSetting(authToken, enabled) { success, message ->
            callback?.invoke(success, message)
        }
    }

    /**
     * Gets the SDK version.
     *
     * @return SDK version string, format: "major.minor.patch"
     */
    @JvmStatic
    internal fun getVersion(): String = VERSION
}
