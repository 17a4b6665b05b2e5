/*
 * Hands the Application to Utils.init as it starts, before any activity, so utilcode helpers such
 * as ToastUtils and SPUtils have a context.
 */
package com.drarilia.myapplication;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

/**
 * Initialises utilcode, as its merged manifest does on a phone.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
    }
}
