/*
 * Empty activity that runs only the default creation step and sets no content.
 */
package com.lorrarix.aipal.view;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
