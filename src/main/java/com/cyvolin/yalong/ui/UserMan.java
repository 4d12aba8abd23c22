/*
 * Displays the user_fragment layout and nothing else; it sets no listeners and loads no data.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.os.Bundle;

import com.cyvolin.yalong.R;

public class UserMan extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_fragment);
    }
}
