/*
 * Checks that ColumnGridLayoutManager takes its column count from the RecyclerView's width instead
 * of the 3 it is built with, and that the count holds after the view is detached and re-added.
 * Twelve cells 50 px high are laid out in a list 1400 by 400 px, and the cells whose top is 0 are
 * counted as the first row.
 */
package clar.celtic.luna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** 1400 px wide, default grid 900 px for 3 columns (300 each): 5 columns of 280 fit best. */
    @Test
    public void fitsColumnsToWidthAndKeepsThemOnReattach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View cell = new View(parent.getContext());
                // Each cell matches the width the manager gives it and has a fixed height of 50,
                // so only first-row cells can sit at top 0.
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(cell) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 12;
            }
        });
        // A height of 400 px leaves room for several rows, so the first row is laid out
        // completely.
        root.addView(list, new FrameLayout.LayoutParams(1400, 400));
        settle();
        assertEquals(5, columnsInFirstRow(list));

        root.removeView(list);
        // Re-adding the list without layout params exercises a fresh attach; the count must still
        // come out as 5.
        root.addView(list);
        settle();
        assertEquals(5, columnsInFirstRow(list));
    }

    private static void settle() {
        // Running the looper for 200 ms lets the layout passes and any posted work complete before
        // the cells are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static int columnsInFirstRow(RecyclerView list) {
        int count = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getTop() == 0) count++;
        }
        return count;
    }
}
