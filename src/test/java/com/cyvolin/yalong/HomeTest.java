package com.cyvolin.yalong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvolin.yalong.ui.ManageFragment;

import org.junit.Test;

/** J13 browse the home page, J118 load the shop's settings at start. */
public class HomeTest extends AppTest {
    @Test
    public void homeShowsTemplatesFromTheServer() {
        ManageFragment main = startApp(null);
        assertTrue(main.getSharedPreferences("mySystemPre", 0).getString("systemSet", "").contains("shipWay"));
        waitFor("home goods", () -> screenText(main).contains("精選商品"));
        String text = screenText(main);
        assertTrue(text, text.contains("花語玫瑰保濕面霜 50ml"));
        assertTrue(text, text.contains("換季護膚小貼士"));
    }
}
