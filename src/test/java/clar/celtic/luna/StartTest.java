/*
 * Opens Audio53575 through Host with the sample content served and waits up to ten seconds for the
 * playlist RecyclerView to get an adapter and its first child rows. It then prints each row's
 * visible texts and asserts the toolbar title and the listed track titles. The view helper texts
 * is used both for the rows and for the music controls.
 */
package clar.celtic.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: opens the app from its launcher intent as Android would, with the sample content
 * served, writes a picture of the screen to target/screen.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @After
    public void tearDown() {
        Host.stopServer(); // a test class in another sandbox has its own Host and needs the port
    }

    @Test
    public void launcherIntentOpensThePlaylistScreen() throws Exception {
        Host.reset();
        Host.serveSampleContent();
        Audio53575 activity = Host.launch(null).get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list fills after launch returns; without this wait getChildCount could be 0 and both
        // the picture and the rows would be empty.
        assertTrue(Host.await(() -> list.getAdapter() != null && list.getChildCount() > 0, 10000));

        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; with the class set to NATIVE graphics mode, draw
        // puts real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs creates target if it is missing so
        // the FileOutputStream can open.
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        List<String> rows = new ArrayList<>();
        // Each row becomes its visible texts in tree order joined with " | ", so a row showing "A"
        // above "B" gives "A | B".
        for (int i = 0; i < list.getChildCount(); i++) rows.add(String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
        System.out.println("Toolbar: " + toolbar.getTitle());
        for (String row : rows) System.out.println("Row: " + row);
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls), new ArrayList<>()));
        System.out.println("Picture: target/screen.png");

        // The title is compared as a String because getTitle returns a CharSequence.
        assertEquals(activity.getString(R.string.Audio53575_activity_title), toolbar.getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio53575_track_titles);
        String[] types = activity.getResources().getStringArray(R.array.Audio53575_track_types);
        for (int i = 0; i < titles.length; i++) {
            // The check searches all rows joined into one string, so it only proves that each
            // non-playlist title appears somewhere on screen; titles and types are read by the
            // same index, so types must be at least as long as titles.
            if (!"playlist".equals(types[i])) assertTrue(titles[i], rows.toString().contains(titles[i]));
        }
    }

    /**
     * Walks the tree depth-first and adds visible TextView texts in pre-order; only the view's own
     * visibility is checked, so a visible TextView inside a GONE parent is still added.
     */
    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
