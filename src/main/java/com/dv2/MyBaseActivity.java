package com.dv2;

import android.app.Activity;

/**
 * The base of the app's camera screens.
 */
public class MyBaseActivity extends Activity {
}
