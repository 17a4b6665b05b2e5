package com.drarilia.myapplication.ui;

import android.app.Activity;

/**
 * The screen that a login opens.
 */
public class MainActivity2 extends Activity {
}
