/*
 * Serves as a base for screens: onCreate opens the preferences store, runs RiskControl.fengKong,
 * and calls the subclass's initViews only when that check passes.
 */
package com.drarilia.myapplication.ui;

import android.app.Activity;
import android.os.Bundle;

import com.drarilia.myapplication.utils.RiskControl;
import com.drarilia.myapplication.utils.SharedPreferencesDB;

/**
 * Runs the device checks, then lets the screen build its views; a failed check closes the screen.
 */
public abstract class BaseActivity extends Activity {

    protected SharedPreferencesDB sharedPreferencesDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferencesDB = new SharedPreferencesDB(this);
        if (!RiskControl.fengKong(this)) {
            finish();
            // Returning here skips initViews, so a refused screen never builds its views;
            // RiskControlTest relies on this when it finds login_text absent.
            return;
        }
        initViews();
    }

    public abstract void initViews();
}
