package com.dorbelio.cocbase;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the whole image fitted to the view. Two fingers zoom around their middle, one finger pans
 * while zoomed, and resetZoom returns to the fitted view.
 */
public class TouchImageView extends ImageView {
	// Zoom and pan on top of the fitted image
	Matrix Zoom = new Matrix();
	float Scale = 1;
	PointF Last = new PointF();
	ScaleGestureDetector Detector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		Detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Never smaller than the fitted image
				float factor = Math.max(detector.getScaleFactor(), 1 / Scale);
				Scale *= factor;
				Zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				ApplyMatrix();
				return true;
			}
		});
	}

	public void resetZoom() {
		Scale = 1;
		Zoom.reset();
		ApplyMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Detector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && Scale > 1) {
			Zoom.postTranslate(event.getX() - Last.x, event.getY() - Last.y);
			ApplyMatrix();
		}
		// When the first finger lifts, the other one goes on panning from where it is
		int index = (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0) ? 1 : 0;
		Last.set(event.getX(index), event.getY(index));
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The super constructor sets a drawable before the fields exist
		if (Zoom != null)
			ApplyMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		ApplyMatrix();
	}

	void ApplyMatrix() {
		Matrix matrix = new Matrix();
		Drawable drawable = getDrawable();
		if (drawable != null)
			matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		matrix.postConcat(Zoom);
		setImageMatrix(matrix);
	}
}
