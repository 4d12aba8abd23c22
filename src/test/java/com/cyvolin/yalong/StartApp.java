package com.cyvolin.yalong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cyvolin.yalong.ui.ManageFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): brings the backend replacement up, launches the app at its
 * launcher, prints the screen's visible text and writes target/start.png. Left out of the test
 * run; started with mvn test -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        ManageFragment main = startApp(System.getProperty("tabTo"));
        settle();
        System.out.println("---- screen text ----");
        System.out.print(screenText(main));
        System.out.println("---------------------");
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
