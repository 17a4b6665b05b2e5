/*
 * req keeps a path on the instance and returns it for chaining, and res then posts params to
 * TAPPCont.baseUrl plus that path on a new thread. The reply text, or the exception's message, is
 * passed back to the callback through a Handler on the main looper, so callbacks may touch views.
 */
package com.drarilia.myapplication.request;

import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.ToastUtils;

import java.util.Map;

/**
 * POSTs a form to the server off the main thread and hands the reply to a callback on the main
 * thread.
 */
public class HttpUtil {

    private String path;

    public HttpUtil req(String path) {
        this.path = path;
        return this;
    }

    public void res(final Map<String, Object> params, final CallBackImpl callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // hutool's post blocks until the reply arrives, which is why it runs on the worker
                // thread and not on the caller's.
                String result = cn.hutool.http.HttpUtil.post(TAPPCont.baseUrl + path, params);
                main.post(() -> callBack.onSuccess(result));
            } catch (Exception e) {
                main.post(() -> callBack.onError(e.getMessage()));
            }
        }).start();
    }

    public abstract static class CallBackImpl {

        public abstract void onSuccess(String result);

        /**
         * The default for every caller is to toast the failure text; subclasses override only
         * where they need more.
         */
        public void onError(String msg) {
            ToastUtils.showShort(msg);
        }
    }
}
