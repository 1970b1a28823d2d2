/*
 * Sends a JSON string as an asynchronous POST to one fixed upload URL through OkHttp. The call
 * returns at once, and the outcome arrives later on an OkHttp worker thread. There, a transport
 * error or a non-2xx status runs the caller's failureCallback, while a 2xx status only writes an
 * info log.
 */
package com.calvovex.logtracker

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class LogHttpClient {
    private val TAG = "LogHttpClient"
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()
    private val LOG_UPLOAD_URL = "https://logcollect.example/log"
    private val client = OkHttpClient()

    fun post(json: String, failureCallback: () -> Unit) {
        val body = json.toRequestBody(JSON_TYPE)
        val request = Request.Builder().url(LOG_UPLOAD_URL).post(body).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "onFailure call:${call} ", e)
                failureCallback()
            }

            // Any HTTP status, including 4xx or 5xx, reaches here; a non-2xx status also runs
            // failureCallback.
            override fun onResponse(call: Call, response: Response) {
                // use closes the response even on the early return, and that return exits
                // onResponse, so the success log is skipped.
                response.use {
                    if (!it.isSuccessful) {
                        Log.e(TAG, "onResponse code:${it.code}")
                        failureCallback()
                        return
                    }
                }
                Log.i(TAG, "report success.")
            }
        })
    }
}
