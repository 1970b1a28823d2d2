/*
 * Buffers log entries in memory, tagged with the app, user and webcast details held in this
 * singleton, and uploads them to a server in JSON batches. The info, debug, warn and error calls
 * all go through addLog, which appends to the queue while holding a lock on it. A timer starts on
 * first use of the object and calls report every five seconds, and entries from a failed upload go
 * back into the queue. Call setAppInfo, setUserInfo and setWebcastId before logging, because each
 * entry copies these values when it is created.
 */
package com.calvovex.logtracker

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import java.util.Timer
import java.util.TimerTask

object LogTracker {
    private const val TAG = "LogTracker"
    /**
     * One queued entry; addLog fills the constructor fields from the current user and webcast
     * settings.
     */
    data class LogData(
        var network:String,
        var cid: String,
        var uid: String,
        var webcastId: String,
        var userName: String,
        var code: String,
        var type: String,
        var message:String,
        var traceId:String
    ) {
        /**
         * These values are read when the entry is built, so entries created before setAppInfo
         * carry empty versions, and later changes do not touch entries already queued.
         */
        val logVer: String = mSdkVersion
        val timestamp: Long = System.currentTimeMillis()
        val appName: String = "cloud_webcast"
        val version: String = "CLA_ANDROID_${mAppName}_${mAppVersion}"
    }

    private var mAppVersion = ""
    private var mSdkVersion = ""
    private var mAppName = ""
    private var mUserUid = ""
    private var mUserCid = ""
    private var mUserName = ""
    private var mWebcastId = ""
    /**
     * Hashes "Android:" plus the current time in milliseconds into a 32-character hex string that
     * every entry shares until clearUserData replaces it.
     */
    private fun generateTraceId(): String {
        return MD5Util.getMd5Value(
            StringBuilder().append("Android:")
                .append(System.currentTimeMillis()).toString()
        )
    }
    var traceId = generateTraceId()

    private val mHttpClient = LogHttpClient()
    fun setAppInfo(name: String, verison: String,sdkverison:String) {
        mAppName = name
        mAppVersion = verison
        mSdkVersion = sdkverison
    }


    fun setUserInfo(uid: String,cid:String,name: String) {
        mUserUid = uid
        mUserCid = cid
        mUserName = name
    }

    fun setWebcastId(webcastId: String){
        mWebcastId = webcastId
    }

    data class LogMsg(val msg: List<LogData>)

    /**
     * Pending entries, guarded by synchronizing on the list itself; 1000 is only the starting
     * capacity, and the list grows as needed.
     */
    private val mLogList = ArrayList<LogData>(1000)

    private val mGson = Gson()

    private fun addLog(code:Int,type:String,log: String){
        synchronized(mLogList){
            mLogList.add(LogData(message = log, code = code.toString(),type = type, cid = mUserCid, uid = mUserUid, webcastId = mWebcastId, userName = mUserName, network = "", traceId = traceId))
        }
    }

    /**
     * Only info lets the caller choose a code; the other levels always use 1000.
     */
    fun info(code:Int = 1000,TAG:String,logText:String){
        addLog(code, "info", "[${TAG}] : $logText" )
    }

    fun debug(TAG:String,logText:String){
        addLog(1000, "debug", "[${TAG}] : $logText" )
    }
    fun warn(TAG:String,logText:String){
        addLog(1000, "warn", "[${TAG}] : $logText" )
    }
    fun error(TAG:String,logText:String){
        addLog(1000, "error", "[${TAG}] : $logText" )
    }

    // Sends at most 100 queued entries per call
    private fun report(){
        // The batch is serialized inside the lock, so no entry can be added between encoding the
        // batch and clearing it.
        val msgStr = synchronized(mLogList){
            if (mLogList.size > 100){
                // subList is a view, so the JSON must be built before clear, which removes those
                // 100 entries from the queue; with 250 queued, 100 are sent and 150 wait for later
                // ticks.
                val temp = mLogList.subList(0,100)
                val msg = mGson.toJson(LogMsg(temp))
                temp.clear()
                msg
            }else{
                val msg = mGson.toJson(LogMsg(mLogList))
                mLogList.clear()
                msg
            }
        }
        // On upload failure the entries are put back at the head of the queue
        mHttpClient.post(msgStr){
            // Rebuilds the failed batch from the JSON that was sent; inserting at index 0 keeps it
            // ahead of entries logged in the meantime.
            val msg = mGson.fromJson(msgStr, LogMsg::class.java)
            Log.i(TAG, "${msg.msg.size}条数据失败 ")
            synchronized(mLogList){
                mLogList.addAll(0,msg.msg)
            }
        }

    }

    init {
        val timer = Timer()
        // Runs first 5 seconds after the object initializes, then every 5 seconds on the timer's
        // own thread.
        timer.schedule(object : TimerTask(){
            override fun run() {
                if (mLogList.isNotEmpty()){
                    Log.i(TAG, "当前日志量: ${mLogList.size}")
                    report()
                }
            }
        },5000,5000)
    }


    fun clearUserData(){
        // A new trace ID separates entries logged after this call; the webcast ID is kept.
        traceId = generateTraceId()
        mUserUid = ""
        mUserCid = ""
        mUserName = ""
    }

    fun registerNetworkCallback(application: Application){
        val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && application.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED){
            connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback(){
                override fun onAvailable(network: Network) {

                }
            })
        }
    }
}
