/*
 * A LinearLayout that paints a scrim drawable over the system-window insets it is given.
 * fitSystemWindows stores the insets and enables drawing. draw then paints the drawable into four
 * edge bands on top of the children. The drawable is read from the first attribute of the
 * ScrimInsetsFrameLayout styleable, and it is this view's drawable callback only while the view is
 * in a window.
 */
package com.VeldeRel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

	public interface OnInsetsCallback {
	}

	private Drawable scrimDrawable;
	private Rect insets;
	private Rect tempBounds = new Rect();
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		initAttributes(context, attrs, defStyleAttr);
	}
	
	private void initAttributes(Context context, AttributeSet attrs,
			int defStyleAttr) {
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if (attributes == null) {
			return;
		}

		scrimDrawable = attributes.getDrawable(0);
		attributes.recycle();
		 // Drawing stays off until insets arrive. fitSystemWindows turns it on only if a drawable
		 // was found.
		 setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// The children are drawn first so the scrim bands cover them.
		super.draw(canvas);

		int width = this.getWidth();
		int height = this.getHeight();

		if (this.insets != null && this.scrimDrawable != null) {
			int saveCount = canvas.save();
			// Translate canvas to keep position when scrolling
			canvas.translate(this.getScrollX(), this.getScrollY());

			// Top
			this.tempBounds.set(0, 0, width, this.insets.top);
			this.scrimDrawable.setBounds(this.tempBounds);
			this.scrimDrawable.draw(canvas);

			// Bottom
			this.tempBounds.set(0, height - this.insets.bottom, width, height);
			this.scrimDrawable.setBounds(this.tempBounds);
			this.scrimDrawable.draw(canvas);

			// Left
			this.tempBounds.set(0, this.insets.top, this.insets.left, height
					- this.insets.bottom);
			// The side bands run only between the top and bottom bands, so the corners are painted
			// once. For example, height 800 with top 24 and bottom 48 gives side bands from y 24
			// to 752.
			this.scrimDrawable.setBounds(this.tempBounds);
			this.scrimDrawable.draw(canvas);

			// Right
			this.tempBounds.set(width - this.insets.right, this.insets.top,
					width, height - this.insets.bottom);
			this.scrimDrawable.setBounds(this.tempBounds);
			this.scrimDrawable.draw(canvas);

			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Keeps a copy. Returning true marks the insets as consumed.
		this.insets = new Rect(insets);
		// postInvalidateOnAnimation then redraws with the new insets on the next frame.
		this.setWillNotDraw(this.scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// As callback, the view is invalidated when the drawable changes. The callback is
			// cleared on detach so the drawable no longer refers to this view.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}


	public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
		this.insetsCallback = onInsetsCallback;
	}
}
