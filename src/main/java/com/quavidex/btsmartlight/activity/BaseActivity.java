/*
 * Base for activities that supply their layout resource id. onCreate runs the superclass setup
 * first and then sets that layout as the content view.
 */
package com.quavidex.btsmartlight.activity;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
    }

    protected abstract int getContentView();
}
