package com.component;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.LinearLayout;

/**
 * Two TextureViews side by side; the right one shows only in dual view. In single view it keeps no
 * width but stays in the window, so that its surface is there too (RTSPClient's MediaCodec path
 * starts only with both).
 */
public class DualTextureView extends LinearLayout {

	private final TextureView left;
	private final TextureView right;
	private boolean dual = false;
	private int gap = 0;

	public DualTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		left = new Texture(context);
		right = new Texture(context);
		addView(left, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(right, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setDualView(false);
	}

	public void setDualView(boolean dual) {
		this.dual = dual;
		setImageSize(left.getLayoutParams().width, left.getLayoutParams().height);
	}

	public boolean getDualView() {
		return dual;
	}

	/** The size of each picture. */
	public void setImageSize(int width, int height) {
		LayoutParams l = new LayoutParams(width, height);
		LayoutParams r = new LayoutParams(dual ? width : 0, height);
		l.rightMargin = dual ? gap : 0;
		r.leftMargin = l.rightMargin;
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

	/**
	 * A TextureView. Its SurfaceTexture comes from the hardware renderer's layer when it is first
	 * drawn; where the renderer gives it none (Robolectric), it makes its own once laid out, so that
	 * it becomes available as on a phone and getBitmap gives its picture.
	 */
	static class Texture extends TextureView {

		Texture(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			post(new Runnable() {
				public void run() {
					if (!isAvailable() && getSurfaceTextureListener() != null) {
						SurfaceTexture texture = new SurfaceTexture(false);
						setSurfaceTexture(texture);
						getSurfaceTextureListener().onSurfaceTextureAvailable(texture, w, h);
					}
				}
			});
		}
	}
}
