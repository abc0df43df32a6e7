package com.dorvotix.ausmap;

import android.graphics.Bitmap;
import android.view.View;

import com.dorvotix.ausmap.activity.SDMapActivity;
import com.dorvotix.ausmap.manager.MapManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The start: the app's launcher activity on its host, with the stand-in services serving. It
 * writes a picture of the screen to target/start.png and prints what the screen shows.
 */
public class Start extends AppDriver {

    @Test
    public void start() throws Exception {
        SDMapActivity map = launch();
        View screen = map.getWindow().getDecorView();
        File file = new File("target", "start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen shows " + texts(screen) + " over " + MapManager.getInstance().getToDrawImages().size()
                + " map tiles; its picture is " + file.getAbsolutePath());
    }
}
