/*
 * Scales the image by one factor on both axes so that its width matches the view's measured width,
 * using an image matrix with the MATRIX scale type. The factor is set whenever a bitmap or
 * drawable is assigned. It is set again in onLayout, once the measured width is known.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FitFolderImageView extends ImageView {

	public FitFolderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FitFolderImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private Matrix scaleMatrix;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (getDrawable() != null) {
			float actualImageWidth = getDrawable().getIntrinsicWidth();
			// A 300 px wide view and a 600 px wide image give 0.5, so the height is halved too and
			// may not match the view's height.
			float scaleRatio = getMeasuredWidth() / actualImageWidth;
			scaleMatrix = new Matrix();
			scaleMatrix.setScale(scaleRatio, scaleRatio);
			setImageMatrix(scaleMatrix);
			setScaleType(ScaleType.MATRIX);
		}

		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// A null image is passed on with no scale computed.
		if (bm == null)
			super.setImageBitmap(bm);
		else {
			int bmWidth = bm.getWidth();
			float scaleRatio = getMeasuredWidth() / (float) bmWidth;
			scaleMatrix = new Matrix();
			scaleMatrix.setScale(scaleRatio, scaleRatio);
			setImageMatrix(scaleMatrix);
			setScaleType(ScaleType.MATRIX);
			super.setImageBitmap(bm);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (drawable == null)
			super.setImageDrawable(drawable);
		else {
			float actualImageWidth = drawable.getIntrinsicWidth();
			float scaleRatio = getMeasuredWidth() / actualImageWidth;
			scaleMatrix = new Matrix();
			scaleMatrix.setScale(scaleRatio, scaleRatio);
			setImageMatrix(scaleMatrix);
			setScaleType(ScaleType.MATRIX);
			super.setImageDrawable(drawable);
		}
	}
}
