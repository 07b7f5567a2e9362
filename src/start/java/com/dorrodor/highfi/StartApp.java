/*
 * Starts MainActivity under Robolectric at a fixed 400 by 720 dp screen with native graphics. It
 * waits for the tabs to load and gives the thumbnails a short pause. It then draws the window into
 * a PNG and prints the tab titles and the first rows of the first tab.
 */
package com.dorrodor.highfi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import com.dorrodor.highfi.jsonmodeling.Entry;
import com.dorrodor.highfi.jsonmodeling.TabItem;
import com.dorrodor.highfi.jsonmodeling.ViewData;

import java.io.File;
import java.io.FileOutputStream;

import app.ui.categories.ItemListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine: Robolectric launches MainActivity, the launcher activity, against
 * the news server replacement, saves a screenshot of the main screen and prints what it shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shared ViewData loading flag drops only when every tab has its entries.
        AppTest.waitFor("the tabs to load", () -> !ViewData.getInstance().isLoading());
        // Some time for the thumbnails.
        long until = System.currentTimeMillis() + 3000;
        // The condition is only a clock check, so this is a fixed three-second pause for images to
        // arrive.
        AppTest.waitFor("the thumbnails", () -> System.currentTimeMillis() > until);

        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view, so the picture covers the whole window, toolbar included.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The output folder comes from the screenshot.dir system property and is created if
        // missing.
        File file = new File(System.getProperty("screenshot.dir"), "main-screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screenshot: " + file);
        System.out.print("Tabs:");
        for (TabItem item : ViewData.getInstance().getTabItems()) {
            System.out.print(" [" + item.getTitle() + "]");
        }
        System.out.println();
        ItemListFragment firstTab = (ItemListFragment) activity.getFragmentManager()
                .findFragmentByTag("android:switcher:" + ViewIds.pager + ":1");
        ListAdapter rows = firstTab.getListAdapter();
        System.out.println("First rows of the first tab:");
        // Prints at most eight rows, fewer when the tab has fewer entries.
        for (int i = 0; i < Math.min(8, rows.getCount()); i++) {
            Entry entry = (Entry) rows.getItem(i);
            // The date title is printed above an entry only when the entry's date visibility is
            // set; the title line is indented further beneath it.
            System.out.println((entry.getDateVisibility() ? "  " + entry.getCreatedAtTitle() + "\n" : "")
                    + "    " + entry.getTitle() + " (" + entry.getAuthor() + ")");
        }
    }
}
