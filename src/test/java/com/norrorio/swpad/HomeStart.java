/*
 * Points the app settings at the servers StandIns starts, launches Home under Robolectric with
 * native graphics, prints every visible non-empty text and saves a PNG of the whole window.
 * printTexts walks the view tree depth first from the decor view.
 */
package com.norrorio.swpad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrorio.swpad.activity.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on this machine: the host's part. Starts the stand-ins, points the settings at
 * them, launches Home under Robolectric, prints the texts on screen and writes target/home.png.
 * Run: mvn test -Dtest=HomeStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStart {

    @Test
    public void start() throws Exception {
        // Runs first so the settings already hold the server addresses when Home is created.
        StandIns.start();
        Home home = Robolectric.setupActivity(Home.class);
        View screen = home.getWindow().getDecorView();
        printTexts(screen);
        // Sized from the laid-out decor view; the target directory must already exist, since
        // FileOutputStream does not create it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/home.png");
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank labels print no empty lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
