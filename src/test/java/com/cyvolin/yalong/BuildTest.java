package com.cyvolin.yalong;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void inflatesAppLayout() {
        View v = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.help_center, null);
        assertNotNull(v.findViewById(R.id.message_title_name));
        assertNotNull(RuntimeEnvironment.getApplication().getString(R.string.baseurl));
    }
}
