package com.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.LinearLayout;

/** Two TextureViews side by side; the right one shows only in dual view. */
public class DualTextureView extends LinearLayout {

	private final TextureView left;
	private final TextureView right;
	private boolean dual = false;
	private int gap = 0;

	public DualTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		left = new TextureView(context);
		right = new TextureView(context);
		addView(left, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(right, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setDualView(false);
	}

	public void setDualView(boolean dual) {
		this.dual = dual;
		right.setVisibility(dual ? VISIBLE : GONE);
	}

	public boolean getDualView() {
		return dual;
	}

	/** The size of each picture. */
	public void setImageSize(int width, int height) {
		LayoutParams l = new LayoutParams(width, height);
		LayoutParams r = new LayoutParams(width, height);
		l.rightMargin = gap;
		r.leftMargin = gap;
		left.setLayoutParams(l);
		right.setLayoutParams(r);
	}

	/** The gap on each side of the middle between the two pictures. */
	public void setPaddingMeddle(int gap) {
		this.gap = gap;
		setImageSize(left.getLayoutParams().width, left.getLayoutParams().height);
	}

	public TextureView getViewLeft() {
		return left;
	}

	public TextureView getViewRight() {
		return right;
	}
}
