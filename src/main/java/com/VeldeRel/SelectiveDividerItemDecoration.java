/*
 * A RecyclerView decoration that draws the theme's listDivider before chosen items in a vertical
 * or horizontal list. getItemOffsets reserves room for the divider plus padding, and onDraw paints
 * the divider just before each chosen item's leading edge. Both skip adapter position 0 and ask
 * shouldDecorate, which lets Dividable holders decide and falls back to showDividerByDefault for
 * the rest. Extra spacing goes before the first item after the header and after the last item.
 */
package com.VeldeRel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends
		RecyclerView.ItemDecoration {

	public interface Dividable {
		boolean isDividable();
	}

	private Drawable divider;
	private int orientation;
	/**
	 * Set to true in the constructor, which makes position 1 the item that gets the start spacing.
	 */
	private boolean hasHeader;
	/**
	 * Left at false, so holders that are not Dividable get no divider.
	 */
	private boolean showDividerByDefault;
	private int padding;
	private int dividerSpacing;

	/**
	 * Reads listDivider from the context's theme. The orientation must be HORIZONTAL or VERTICAL,
	 * otherwise IllegalArgumentException is thrown. Padding and edge spacing both come from
	 * material_padding.
	 */
	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs,
			int orientation) {
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.listDivider });
		this.divider = attributes.getDrawable(0);
		attributes.recycle();

		if (orientation != LinearLayoutManager.HORIZONTAL
				&& orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;

		this.hasHeader = true;

		padding = context.getResources().getDimensionPixelOffset(
				R.dimen.material_padding);
		dividerSpacing = padding;
	}

	private boolean shouldDecorate(View view, RecyclerView parent) {
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
		if (holder instanceof Dividable) {
			return ((Dividable) holder).isDividable();
		} else {
			return showDividerByDefault;
		}
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
			RecyclerView.State state) {
		int position = parent.getChildLayoutPosition(view);
		parent.getAdapter().getItemCount();

		int startSpacing = 0;
		int endSpacing = 0;
		// Because of the else-if, an item that is both the first after the header and the last
		// gets only the start spacing. With a header and two items, position 1 gets the start
		// spacing and no end spacing.
		if (position == (hasHeader ? 1 : 0)) {
			startSpacing = dividerSpacing;
		} else if (position == parent.getAdapter().getItemCount() - 1) {
			endSpacing = dividerSpacing;
		}
		// Divider room starts at position 1, matching onDraw, which skips position 0. Example:
		// vertical, divider 2 px, padding 16 gives position 1 a top offset of 2 + 16 + 16 = 34.
		if (position > 0 && shouldDecorate(view, parent)) {
			startSpacing += padding;
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, divider.getIntrinsicHeight() + startSpacing, 0,
						endSpacing);
			} else {
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(divider.getIntrinsicWidth() + startSpacing, 0,
						endSpacing, 0);
			}
		} else {
			// Items without a divider keep only their edge spacing, which is 0 for inner items.
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, startSpacing, 0, endSpacing);
			} else {
				outRect.set(startSpacing, 0, endSpacing, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// The divider spans the parent's width inside its padding. Its bottom sits at the child's
		// top minus the child's top margin, shifted by the rounded translationY, so it follows
		// item animations.
		if (orientation == LinearLayoutManager.VERTICAL) {
			int dividerLeft = parent.getPaddingLeft();
			int dividerRight = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			int dividerHeight = divider.getIntrinsicHeight();

			// Position 0 is skipped, matching the room reserved in getItemOffsets.
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);

				if (parent.getChildLayoutPosition(child) > 0
						&& shouldDecorate(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
							.getLayoutParams();
					// Adds 0.5 and truncates. For example, a child with top 100, no margin and
					// translationY 10.6 gives 11, so with a 2 px divider the bounds run from y 109
					// to 111.
					int translationY = (int) (child.getTranslationY() + 0.5f);
					int dividerBottom = child.getTop() - params.topMargin
							+ translationY;
					int dividerTop = dividerBottom - dividerHeight;

					divider.setBounds(dividerLeft, dividerTop, dividerRight,
							dividerBottom);
					divider.draw(c);
				}
			}
		} else {
			// Horizontal case: the divider spans the parent's height inside its padding, and its
			// right edge sits at the child's left minus the left margin plus the rounded
			// translationX.
			int dividerTop = parent.getPaddingTop();
			int dividerBottom = parent.getHeight() - parent.getPaddingBottom();

			final int childCount = parent.getChildCount();
			int dividerWidth = divider.getIntrinsicWidth();

			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);

				if (parent.getChildLayoutPosition(child) > 0
						&& shouldDecorate(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
							.getLayoutParams();
					int translationX = (int) (child.getTranslationX() + 0.5f);
					int dividerRight = child.getLeft() - params.leftMargin
							+ translationX;
					int dividerLeft = dividerRight - dividerWidth;

					divider.setBounds(dividerLeft, dividerTop, dividerRight,
							dividerBottom);
					divider.draw(c);
				}
			}
		}
	}

}
