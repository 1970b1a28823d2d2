/*
 * Uploads a local file in three steps. First it validates the type and size and computes an MD5.
 * It then sends a pre-upload request, which either says the server already holds the file or
 * returns a token and file id. Otherwise the file is read in chunks of up to 2 MB and posted one
 * at a time, each next read starting only inside the previous chunk's success handler. After the
 * last chunk, a finish request follows when the pre-upload status was 0. The caller's
 * UploadCallback gets onPreUpload first, then onProcess progress, then a single onSuccess or
 * onFail.
 */
package com.gensee.cloudsdk.http;

import android.text.TextUtils;

import com.gensee.cloudsdk.SDKConfig;
import com.gensee.cloudsdk.http.bean.BaseResponse;
import com.gensee.cloudsdk.http.callback.BaseFailCallback;
import com.gensee.cloudsdk.http.callback.BasicCallback;
import com.gensee.cloudsdk.http.callback.UploadCallback;
import com.gensee.cloudsdk.util.GSCallbackUtil;
import com.gensee.cloudsdk.util.GSFileUtil;
import com.gensee.cloudsdk.util.GSLog;
import com.gensee.cloudsdk.util.GSONUtil;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;

public class FileUploadHelper {

    private static final String TAG = "FileUploadHelper";

    //阶段一预上传
    private static final String PATH_RESOURCE_PREUPLOAD = "/ccp/monitor/v2/webcast/resource/preUpload";

    //阶段二 分段上传
    private static final String RC_UPLOAD = "/rc/external/file/break/upload";

    //阶段三 上传结束
    private static final String RC_UPLOAD_FINISH = "/rc/external/file/break/upload/finish";

    /**
     * Injected through the constructor and used for every request. The pre-upload goes to the
     * YunBo base URL; chunks and the finish request go to the CVAC base URL.
     */
    IHttpClient httpClient;

    IUrlBuilder urlBuilder;

    public FileUploadHelper(IHttpClient httpClient, IUrlBuilder urlBuilder) {
        this.httpClient = httpClient;
        this.urlBuilder = urlBuilder;
    }

    /**
     * Checks run in order: type and path, then size, then MD5. The first failure reports to the
     * callback and returns before any network call. The file length is read after these checks and
     * used as the progress total.
     */
    public void uplaodFile(String filePath, String roomId, String liveId, int type, final UploadCallback callback) {

        if (!checkFileType(type, filePath, callback)) {
            return;
        }

        final File file = new File(filePath);
        if (!checkFileSize(file, type, callback)) {
            return;
        }

        String md5 = GSFileUtil.getMd5ByFile(file);
        if (md5 == null) {
            onFailRet(callback, -263263250, "md5 fail", "uplaodFile");
            return;
        }
        long size = file.length();

        preUpload(file, size, md5, roomId, liveId, type, new AbsYBHttpCallback<Boolean>(callback) {
            @Override
            public void onSuccess(String body, HttpReqInfo httpReqInfo) {
                GSLog.d(TAG, "uplaodFile preUpload onSuccess " + body);
                BaseResponse<JsonObject> baseResponse = parseYunBoResult(body, JsonObject.class);
                if (isNoErr(baseResponse, httpReqInfo)) {
                    JsonObject resJsonObject = baseResponse.getData();
                    // There are two status levels. The outer status 0 means the request was
                    // accepted. The nested data.status then decides whether the file already
                    // exists or must be sent.
                    int status0 = GSONUtil.getInt(resJsonObject, "status");
                    if (status0 == 0) {
                        JsonObject jsonObject = GSONUtil.getObj(resJsonObject, "data");
                        int status = GSONUtil.getInt(jsonObject, "status");
                        String fileToken = GSONUtil.getString(jsonObject, "fileToken");
                        String srcFileId = GSONUtil.getString(jsonObject, "srcFileId");

                        JsonObject spaceJsonObject = GSONUtil.getObj(jsonObject, "space");
                        long spaceLeft = GSONUtil.getLong(spaceJsonObject, "left");

                        // Status 1 short-circuits the upload. The caller sees onPreUpload, a
                        // single progress event of size out of size, and success, without any
                        // bytes being sent.
                        if (status == 1) {
                            // 服务端已有该文件，直接视为上传完成
                            if (callback != null) {
                                callback.onPreUpload(srcFileId);
                                callback.onProcess(srcFileId, size, size);
                                callback.onSuccess(true);
                            }
                        } else {
                            if (callback != null) {
                                // onPreUpload fires before the space check, so a caller can
                                // receive the file id and then a failure.
                                callback.onPreUpload(srcFileId);
                            }
                            // Space is read from data.space.left. Zero or negative remaining space
                            // stops the upload before the file is opened.
                            if (spaceLeft <= 0) {
                                // 容量不够
                                onFailRet(-263263249, "file space not enough", httpReqInfo);
                                return;
                            }

                            // The inner pre-upload status is passed on so that the end of the
                            // upload can decide whether a finish request is needed.
                            upload(file, size, srcFileId, md5, fileToken, status, callback);
                        }
                    } else {
                        String message = GSONUtil.getString(resJsonObject, "message");
                        GSLog.d(TAG, "preUpload onFail cvac status = " + status0 + " msg = " + message);
                        onFailRet(status0, message, httpReqInfo);
                    }
                }
            }
        });
    }

    /**
     * Builds the request body from alternating key and value arguments. It sends both roomId and
     * liveId, a fixed source of 2 and the configured app id, and posts it with the YunBo header
     * set.
     */
    public void preUpload(File file, long size, String md5, String roomId, String liveId, int type, IHttpCallback<String> httpCallback) {
        String fileName = file.getName();
        String appName = SDKConfig.YB_APP_ID;

        String jsonRequest = GSHttpManager.getRequestJson(
                "name", fileName, "md5", md5, "size", size,
                "roomId", roomId, "type", type, "source", 2, "liveId", liveId, // roomId和liveId都传
                "appName", appName);

        httpClient.post(urlBuilder.appendYunBoUrl(PATH_RESOURCE_PREUPLOAD), IHttpClient.YUNBO_HEAD, jsonRequest, httpCallback);
    }

    /**
     * Matches the text after the last dot against a fixed list for type 0 (documents and images)
     * or type 1 (video and audio). The match is case-sensitive, so "a.PDF" fails, and "a." fails
     * because nothing follows the dot. Any other type leaves the list null, so every path fails
     * with "type not 1 or 0".
     */
    private boolean checkFileType(int type, String filePath, BaseFailCallback callback) {

        if (TextUtils.isEmpty(filePath)) {
            onFailRet(callback, -263263250, "filePath is " + filePath, "checkFileType");
            return false;
        }

        String[] allowedSuffixes = null;
        String typeErrMsg = "type not 1 or 0";
        if (type == 0) {
            allowedSuffixes = new String[]{
                    "ppt",
                    "pptx",
                    "dps",
                    "doc",
                    "docx",
                    "wps",
                    "pdf",
                    "png",
                    "jpg",
                    "jpeg",
                    "bmp",
                    "txt"};
            typeErrMsg = "file is not ppt、pptx、dps、doc、docx、wps、pdf、png、jpg、jpeg、bmp、txt";
        } else if (type == 1) {
            allowedSuffixes = new String[]{
                    "flv",
                    "wmv",
                    "avi",
                    "mp4",
                    "mov",
                    "mkv",
                    "mp3",
                    "wav",
                    "flac"
            };
            typeErrMsg = "file is not flv、wmv、avi、mp4、mov、mkv、mp3、wav、flac";
        }

        int last = filePath.lastIndexOf(".");
        String suffix = null;

        if (last != -1 && last + 1 < filePath.length()) {
            suffix = filePath.substring(last + 1);
            if (allowedSuffixes != null) {
                for (String value : allowedSuffixes) {
                    if (value.equals(suffix)) {
                        return true;
                    }
                }
            }
        }
        onFailRet(callback, -263263248, typeErrMsg, "checkFileType");
        return false;
    }

    /**
     * The limit is 500 * 1024 * 1024 = 524,288,000 bytes for types 0 and 1, which fits in an int.
     * Any other type leaves the limit at 0, though checkFileType has already rejected those types.
     */
    private boolean checkFileSize(File file, int type, BaseFailCallback callback) {

        long size = 0;

        if (type == 0 || type == 1) {
            size = 500 * 1024 * 1024;
        }

        if (file.length() > size) {
            onFailRet(callback, -263263257, "Max file size is" + size, "checkFileSize");
            return false;
        }

        return true;
    }

    /**
     * Opens the file once for the whole chunk loop. The wrapper callback owns the stream and
     * closes it when it reports success or failure, so the stream stays open across asynchronous
     * chunk posts.
     */
    private void upload(final File file, final long size, final String srcFileId, final String md5, final String fileToken, final int preUploadStatus, final UploadCallback callback) {
        final FileInputStream finalInputStream;
        try {
            finalInputStream = new FileInputStream(file);
        } catch (final Exception e) {
            e.printStackTrace();
            onFailRet(callback, -263263262, e.getMessage(), "upload");
            GSFileUtil.closeStream(null);
            return;
        }

        try {
            // 分段读取的缓冲区，每段最大2M
            byte[] dataBuff = new byte[2 * 1024 * 1024];
            final String fileName = file.getName();
            // Sits between the chunk loop and the caller. It closes the stream before reporting,
            // forwards progress and drops onPreUpload, which the caller has already received.
            final UploadCallback uploadCallback = new UploadCallback() {
                @Override
                public void onSuccess(Boolean b) {
                    GSLog.d(TAG, "upload fileId onSuccess");
                    GSFileUtil.closeStream(finalInputStream);
                    if (callback != null) {
                        callback.onSuccess(true);
                    }

                }

                @Override
                public void onFail(int i, String s) {
                    GSLog.d(TAG, "upload fileId onFail " + i + " msg = " + s);
                    GSFileUtil.closeStream(finalInputStream);
                    onFailRet(callback, i, s, "upload");

                }

                @Override
                public void onPreUpload(String s) {
                }

                @Override
                public void onProcess(String uploadid, long uploadedSize, long fileSize) {
                    if (callback != null) {
                        callback.onProcess(uploadid, uploadedSize, fileSize);
                    }
                }

            };
            // The upload starts at offset 0. Later offsets are the running total of bytes read.
            uploadInput(finalInputStream, size, srcFileId, fileName, 0, md5, fileToken, preUploadStatus, dataBuff, uploadCallback);

        } catch (Exception e) {
            e.printStackTrace();
            onFailRet(callback, -263263262, e.getMessage(), "upload");
            GSFileUtil.closeStream(finalInputStream);
        }
    }

    /**
     * @param inputStream      文件流
     * @param fileLen          文件总长度
     * @param srcFileId        云校平台返回的文件标识
     * @param fileName         文件名
     * @param hasLen           已上传的长度
     * @param md5              文件MD5
     * @param fileToken        token
     * @param preUploadStatus  预上传的状态
     * @param dataBuff         一个字节数组，大小固定为1024*1024*2 (2M)
     * @param uploadCallback   上传文件的回调
     */
    private void uploadInput(final FileInputStream inputStream, final long fileLen, final String srcFileId,
                             final String fileName, final long hasLen, final String md5, final String fileToken, final int preUploadStatus, final byte[] dataBuff, final UploadCallback uploadCallback) {

        // Each call reads up to 2 MB and posts that chunk with its start offset, then calls itself
        // from the success handler with the offset advanced. With full 2 MB reads, a 5 MB file is
        // sent as chunks starting at 0, 2097152 and 4194304. The next read returns -1 and ends the
        // upload with hasLen 5242880.
        try {
            int readLen = inputStream.read(dataBuff);
            if (readLen != -1) {

                // start =offset, size是分段大小
                String jsonRequest = GSHttpManager.getRequestJson("start", hasLen, "size", readLen, "token", fileToken);
                // Only the first readLen bytes of the buffer belong to this chunk, so the count is
                // passed along with the array.
                httpClient.post(urlBuilder.appendCVACUrl(RC_UPLOAD), jsonRequest, fileName, dataBuff, readLen,
                        new AbsCVACHttpCallback<Boolean>(uploadCallback) {

                            @Override
                            public void onSuccess(String body, HttpReqInfo httpReqInfo) {

                                BaseResponse<JsonObject> baseResponse = parseCVACResult(body, JsonObject.class);
                                // If this check fails, there is no recursive call, so no more
                                // chunks are read.
                                if (isNoErr(baseResponse, httpReqInfo)) {
                                    // A progress listener that throws is logged and ignored, so it
                                    // cannot stop the remaining chunks.
                                    try {
                                        if (uploadCallback != null) {
                                            uploadCallback.onProcess(srcFileId, hasLen + readLen, fileLen);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    uploadInput(inputStream, fileLen, srcFileId, fileName, hasLen + readLen, md5, fileToken, preUploadStatus, dataBuff, uploadCallback);
                                }
                            }
                        });

            } else {
                // Pre-upload status 0 requires an explicit finish request carrying the MD5 and the
                // byte count. Any other status is treated as complete once the last chunk is
                // accepted.
                if (preUploadStatus == 0) {
                    uploadFinish(md5, hasLen, fileToken, uploadCallback);
                } else {
                    if (uploadCallback != null) {
                        uploadCallback.onSuccess(true);
                    }

                }
            }
        } catch (Exception e) {
            // A read error reports failure through the wrapper with a fixed code and the exception
            // message.
            e.printStackTrace();
            onFailRet(uploadCallback, -263263262, e.getMessage(), "uploadInput");
        }
    }

    /**
     * 上传完成接口
     */
    private void uploadFinish(String md5, long fileLen, String fileToken, BasicCallback<Boolean> uploadCallback) {
        // The size sent is the total number of bytes uploaded, and it is sent with the token from
        // the pre-upload. booleanCallback turns the response into the Boolean result delivered to
        // the wrapper.
        String jsonRequest = GSHttpManager.getRequestJson("md5", md5, "size", fileLen, "token", fileToken);

        httpClient.post(urlBuilder.appendCVACUrl(RC_UPLOAD_FINISH), IHttpClient.CVAC_HEAD, jsonRequest, AbsCVACHttpCallback.booleanCallback(uploadCallback));
    }

    /**
     * Every local failure in this helper goes through GSCallbackUtil and is tagged with the name
     * of the step that failed.
     */
    private void onFailRet(BaseFailCallback callback, int errCode, String errMsg, String method) {
        GSCallbackUtil.onFail(callback, errCode, errMsg, method);
    }
}
