/*
 * Drives the app to its main screen through the shared startToMainScreen helper. It then checks
 * the loaded issue id and reads the root group fragment's list rows, printing them and writing a
 * PNG of the whole window. The native graphics mode lets the view's draw produce real pixels for
 * the screenshot.
 */
package com.zennenia.fourso;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import nl.valvovo.core.IBoxApp;
import nl.valvovo.fragment.IBoxFragGroup;
import nl.valvovo.ibox.IBoxActivity;

/**
 * J1, and README's start: MainActivity against the stand-in on the sample feed, through the splash;
 * prints the texts of the screen it reaches and saves it as target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {
    static List<String> rowTexts(View screen) {
        ListView list = (ListView) screen.findViewWithTag("listview");
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so rows off screen
            // are read too; each row must hold a TextView tagged textview1.
            View row = adapter.getView(i, null, list);
            texts.add(((TextView) row.findViewWithTag("textview1")).getText().toString());
        }
        return texts;
    }

    static void saveScreenshot(View view, String path) throws IOException {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream output = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    @Test
    public void startReachesTheRootGroupScreen() throws IOException {
        IBoxActivity main = startToMainScreen();
        assertEquals(10, IBoxApp.Instance().issue().id);
        // The first fragment in the manager is taken to be the root group; the cast fails if
        // another fragment comes first.
        IBoxFragGroup group = (IBoxFragGroup) main.getSupportFragmentManager().getFragments().get(0);
        List<String> rows = rowTexts(group.getView());
        System.out.println("Main screen: " + main.getTitle() + "\n  " + String.join("\n  ", rows));
        saveScreenshot(main.getWindow().getDecorView(), "target/main-screen.png");
        assertEquals("Welcome", rows.get(0));
        assertEquals(9, rows.size());
    }
}
