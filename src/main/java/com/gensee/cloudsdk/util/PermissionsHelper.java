/*
 * Checks and requests Android runtime permissions and reports the outcome through one static
 * callback. Requests go through a chained builder,
 * with(activity).requestCode(...).requestPermission(...).request(), which asks only for
 * permissions not yet granted. dispatchPermissionResult checks the grant state of the given
 * permissions again and calls onSuccess or onFail on whichever callback was set last.
 */
package com.gensee.cloudsdk.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsHelper {
    private static final String TAG = "PermissionsHelper";
    private static final int PERMISSION_RUNTIME_CODE = 1000;
    private Activity activity;
    private String[] mRequestPermission;
    private int requestCode;

    /**
     * Static, so one callback serves every helper instance, and setting a new one replaces the
     * old.
     */
    private static PermissionResultCallback permissionResultCallback;

    public static void setPermissionResultCallback(PermissionResultCallback permissionResultCallback) {
        PermissionsHelper.permissionResultCallback = permissionResultCallback;
    }

    private PermissionsHelper(Activity activity) {
        this.activity = activity;
    }

    public static boolean isCameraPermissionDenied(Context context) {
        return isPermissionDenied(context, Manifest.permission.CAMERA);
    }

    public static boolean isRecordAudioPermissionDenied(Context context) {
        return isPermissionDenied(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean isReadExternalStoragePermissionDenied(Context context) {
        return isPermissionDenied(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean isPermissionDenied(Context context, String permission) {
        // Returns false, i.e. not denied, for a null context or an empty permission name;
        // otherwise true only when the permission isn't granted.
        return context != null && !TextUtils.isEmpty(permission) && ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Activity activity) {
        // The request helpers all use the same request code constant, so their results can't be
        // told apart by code.
        with(activity)
                .requestCode(PERMISSION_RUNTIME_CODE)
                .requestPermission(Manifest.permission.CAMERA)
                .request();
    }

    public static void requestRecordAudioPermission(Activity activity) {
        with(activity)
                .requestCode(PERMISSION_RUNTIME_CODE)
                .requestPermission(Manifest.permission.RECORD_AUDIO)
                .request();
    }

    private static void requestWriteStoragePermission(Activity activity) {
        with(activity).requestCode(PERMISSION_RUNTIME_CODE)
                .requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request();
    }

    public static PermissionsHelper with(Activity activity) {
        return new PermissionsHelper(activity);
    }

    public PermissionsHelper requestCode(int requestCode) {
        // If never set, the request code stays 0.
        this.requestCode = requestCode;
        return this;
    }

    public PermissionsHelper requestPermission(String... requestPermission) {
        this.mRequestPermission = requestPermission;
        return this;
    }

    private void request() {
        // Runtime permissions exist from API 23 (M); on older levels they are granted at install,
        // so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> deniedPermissions = getDeniedPermissions(activity, mRequestPermission);
            // Only the still-missing permissions are requested; the answer arrives later in the
            // activity's permission result callback.
            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[0]), requestCode);
        }
    }

    private static List<String> getDeniedPermissions(Context context, String... requestPermission) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : requestPermission) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    public static void dispatchPermissionResult(Context context, int requestCode, String... requestPermission){
        // The grant state is read again rather than taken from the system's result arrays, so
        // success means every listed permission is granted now, and an empty list counts as
        // success; with no callback set nothing happens.
        List<String> deniedPermissions = getDeniedPermissions(context, requestPermission);
        if (deniedPermissions.size() == 0){
            if (permissionResultCallback != null){
                permissionResultCallback.onSuccess();
            }
        }else{
            if (permissionResultCallback != null){
                permissionResultCallback.onFail();
            }
        }
    }

    public interface PermissionResultCallback {
        void onSuccess();
        void onFail();
    }
}
