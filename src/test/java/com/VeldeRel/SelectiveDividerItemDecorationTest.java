/*
 * Lays out a four-row RecyclerView whose view type equals the row's position, so each row gets a
 * chosen kind of holder, then asks SelectiveDividerItemDecoration for each row's offsets. The
 * expected rects show which rows get a divider, top padding or bottom padding.
 */
package com.VeldeRel;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {

    /**
     * A holder that gives a fixed answer when the decoration asks whether it may be divided.
     */
    static class DividableHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.Dividable {
        final boolean dividable;

        DividableHolder(View view, boolean dividable) {
            super(view);
            this.dividable = dividable;
        }

        @Override
        public boolean isDividable() {
            return dividable;
        }
    }

    @Test
    public void dividerOnlyForDividableHoldersThatSayYes() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.AppTheme);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Position 0 is the header; 1 says no, 2 says yes, 3 is a plain holder (the last row).
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(parent.getContext());
                // Rows are 10 px tall in a 1000 px list, so all four are laid out and
                // getChildAt(i) is the row at position i.
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                // Type 3 gets a plain holder, types 0 to 2 a DividableHolder, and only type 2
                // answers yes.
                if (type == 3) {
                    return new RecyclerView.ViewHolder(row) { };
                }
                return new DividableHolder(row, type == 2);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemViewType(int position) {
                // Making the view type equal the position lets onCreateViewHolder pick the holder
                // by position.
                return position;
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 1000);

        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context,
                null, LinearLayoutManager.VERTICAL);
        // The expected offsets are built from the theme's material_padding dimension and the
        // height of its listDivider drawable.
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int divider = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider })
                .getDrawable(0).getIntrinsicHeight();
        Rect[] offsets = new Rect[4];
        for (int i = 0; i < 4; i++) {
            offsets[i] = new Rect();
            decoration.getItemOffsets(offsets[i], list.getChildAt(i), list, null);
        }
        // Row 0 gets no offsets; row 1 (answers no) gets top padding only; row 2 (answers yes)
        // gets the divider height plus padding on top; row 3, the plain holder in the last row,
        // gets padding only at the bottom.
        assertEquals(new Rect(0, 0, 0, 0), offsets[0]);
        assertEquals(new Rect(0, padding, 0, 0), offsets[1]);
        assertEquals(new Rect(0, divider + padding, 0, 0), offsets[2]);
        assertEquals(new Rect(0, 0, 0, padding), offsets[3]);
    }
}
