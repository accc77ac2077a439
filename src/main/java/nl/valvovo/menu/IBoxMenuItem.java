/*
 * Holds one menu entry's title, fragment, optional icon file and its cached normal and highlighted
 * bitmaps.
 */
package nl.valvovo.menu;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import java.io.File;

public class IBoxMenuItem {

    public int id;
    public String title;
    public Bitmap normal;
    public Bitmap highlighted;
    public Fragment fragment;
    public File icon;
}
