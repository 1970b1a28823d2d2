/*
 * Defines the attachment operations (upload, cancel upload, delete and destroy) and a private
 * implementation that forwards each one to a native object identified by a long handle. Each
 * operation first checks the destroyed flag. Once the flag is set, calls fail at once with error
 * -1 on the calling thread instead of reaching native code. Otherwise, non-null caller callbacks
 * are wrapped so that native results and progress are posted through MainThreadPoster. destroy,
 * with finalize as a fallback, releases the native object at most once through an atomic flag.
 */
package com.aliyun.im.interaction;

import com.aliyun.im.IAliVCIMAttachmentManager;
import com.aliyun.im.common.Error;
import com.aliyun.im.util.MainThreadPoster;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ImAttachmentInterface implements IAliVCIMAttachmentManager {
    public abstract void cancelAttachmentUpload(ImRequestId requestId, ImSdkCallback callback);

    public abstract void deleteAttachment(ImAttachment attachment, ImSdkCallback callback);

    public abstract void destroy();

    public abstract void uploadAttachment(ImRequestId requestId, ImAttachmentReq attachmentReq, ImSdkValueCallback<ImAttachment> resultCallback, ImAttachmentProgressCallback progressCallback);

    private static final class CppProxy extends ImAttachmentInterface {
        /**
         * Handle of the native object, passed as the first argument to every native method. The
         * constructor rejects zero.
         */
        private final long nativeRef;
        /**
         * Set by the private destroy method. getAndSet ensures that concurrent destroy and
         * finalize calls release the native object only once.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long uniqueIdentifier) {
            if (uniqueIdentifier == 0L) {
                throw new RuntimeException("nativeRef is zero");
            } else {
                this.nativeRef = uniqueIdentifier;
            }
        }

        public void cancelAttachmentUpload(ImRequestId operationId, final ImSdkCallback callback) {
            if (this.destroyed.get()) {
                // This failure is reported synchronously on the calling thread, unlike native
                // results, which are posted.
                final Error err = new Error(-1, "trying to use a destroyed object");
                if(callback != null) {
                    callback.onFailure(err);
                }
                return;
            }
            // With a null caller callback, null is passed to native code rather than an empty
            // wrapper.
            ImSdkCallback cb = callback != null ? new ImSdkCallback() {
                @Override
                public void onFailure(Error error) {
                    MainThreadPoster.post(() -> {
                        callback.onFailure(error);
                    });
                }

                @Override
                public void onSuccess() {
                    MainThreadPoster.post(() -> {
                        callback.onSuccess();
                    });
                }
            } : null;
            // operationId must be non-null; native code receives its string id.
            this.nativeCancelAttachmentUpload(this.nativeRef, operationId.getId(), cb);
        }

        public void deleteAttachment(ImAttachment attachment, final ImSdkCallback callback) {
            if (this.destroyed.get()) {
                final Error err = new Error(-1, "trying to use a destroyed object");
                if(callback != null) {
                    callback.onFailure(err);
                }
                return;
            }
            ImSdkCallback cb = callback != null ? new ImSdkCallback() {
                @Override
                public void onFailure(Error error) {
                    MainThreadPoster.post(() -> {
                        callback.onFailure(error);
                    });
                }

                @Override
                public void onSuccess() {
                    MainThreadPoster.post(() -> {
                        callback.onSuccess();
                    });
                }
            } : null;
            this.nativeDeleteAttachment(this.nativeRef, attachment, cb);
        }

        public void destroy() {
            djinniPrivateDestroy();
        }

        public void djinniPrivateDestroy() {
            // getAndSet returns the old value, so only the first call sees false and releases the
            // native object. Later calls, including the one from finalize, do nothing.
            if (!this.destroyed.getAndSet(true)) {
                this.nativeDestroy(this.nativeRef);
            }

        }

        /**
         * Runs when the object is garbage collected, as a fallback for a destroy that was never
         * called.
         */
        protected void finalize() throws Throwable {
            this.djinniPrivateDestroy();
            super.finalize();
        }

        public void uploadAttachment(ImRequestId requestId, ImAttachmentReq attachmentReq, final ImSdkValueCallback<ImAttachment> resultCallback, ImAttachmentProgressCallback progressCallback) {
            ImAttachmentProgressCallback native_progressCallback = null;
            ImSdkValueCallback<ImAttachment> cb = null;
            ImAttachment attachment = null;
            if (this.destroyed.get()) {
                final Error err = new Error(-1, "trying to use a destroyed object");
                if(resultCallback != null) {
                    resultCallback.onFailure(err);
                }
                return;
            }
            // Without a valid request, attachment stays null and no progress callback is built,
            // yet the native upload is still called with the null attachment and the result
            // callback.
            if(attachmentReq != null && attachmentReq.isValid()) {
                // The request's fields are copied into a new ImAttachment in this order: id, type,
                // name, file path, file size, extra.
                attachment = new ImAttachment(attachmentReq.getAttachmentId(),
                        attachmentReq.getType(),
                        attachmentReq.getName(),
                        attachmentReq.getFilePath(),
                        attachmentReq.getFileSize(),
                        attachmentReq.getExtra()
                        );
                // Each progress value is posted separately through MainThreadPoster, so progress
                // updates arrive as individual queued calls.
                native_progressCallback = progressCallback != null ? progress -> {
                    MainThreadPoster.post(()->{
                        progressCallback.onProgress(progress);
                    });
                } : null;
            }

            // When resultCallback is null, cb keeps its initial null and native code receives no
            // result callback.
            cb = resultCallback != null ? new ImSdkValueCallback<ImAttachment>() {
                @Override
                public void onFailure(Error error) {
                    MainThreadPoster.post(() -> {
                        resultCallback.onFailure(error);
                    });
                }

                @Override
                public void onSuccess(ImAttachment imAttachment) {
                    MainThreadPoster.post(() -> {
                        resultCallback.onSuccess(imAttachment);
                    });
                }
            } : cb;

            // requestId must be non-null; only its string id reaches native code, as in
            // cancelAttachmentUpload.
            this.nativeUploadAttachment(this.nativeRef, requestId.getId(), attachment, cb, native_progressCallback);
        }

        private native void nativeCancelAttachmentUpload(long ref, String requestId, ImSdkCallback callback);

        private native void nativeDeleteAttachment(long ref, ImAttachment attachment, ImSdkCallback callback);

        private native void nativeDestroy(long ref);

        private native void nativeUploadAttachment(long ref, String requestId, ImAttachment attachment, ImSdkValueCallback<ImAttachment> resultCallback, ImAttachmentProgressCallback progressCallback);
    }
}
