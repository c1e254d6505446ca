/*
 * Skews a view between two angle pairs about a pivot, or blends between two 3x3 matrices once
 * setMatrices has run, and reports start and cancel through optional callbacks with an id and
 * value. Tangents come from tanDegrees, which replaces angles whose tangent is undefined by a
 * fixed radian value.
 */
package com.zalnolia.emp;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.HashMap;

public class SkewTransformAnimation extends Animation
{
	private float fromX = 0.0f;
	private float toX = 0.0f;
	private float fromY = 0.0f;
	private float toY = 0.0f;

	private float[] fromMatrix = null;
	private float[] toMatrix = null;

	private float pivotX = 0.0f;
	private float pivotY = 0.0f;

	/**
	 * Reused across frames; entries past toMatrix's length keep the values of earlier frames,
	 * starting from identity.
	 */
	private float[] tempMatrix = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

	private HashMap fromMap = null;
	private HashMap toMap = null;

	private int animationId = -1;
	private int startValue = 0;
	private int cancelValue = 0;
	private AnimationCallback startCallback = null;
	private AnimationCallback cancelCallback = null;

	@Override
	public void start()
	{
		// The start callback fires before super.start, the cancel callback after super.cancel.
		if (startCallback != null)
		{
			startCallback.onAnimationEvent(this, animationId, startValue);
		}
		super.start();
	}

	@Override
	public void cancel()
	{
		super.cancel();
		if (cancelCallback != null)
		{
			cancelCallback.onAnimationEvent(this, animationId, cancelValue);
		}
	}

	public void setStartCallback(int animationId, int startValue,
			AnimationCallback startCallback)
	{
		this.animationId = animationId;
		this.startValue = startValue;
		this.startCallback = startCallback;
	}

	public void setCancelValue(int animationId, int cancelValue)
	{
		// Overwrites the id given to setStartCallback, so both callbacks report the last one set.
		this.animationId = animationId;
		this.cancelValue = cancelValue;
	}

	public void setCancelCallback(AnimationCallback cancelCallback)
	{
		this.cancelCallback = cancelCallback;
	}

	public void setSkew(float fromX, float toX, float fromY, float toY)
	{
		this.fromX = fromX;
		this.toX = toX;
		this.fromY = fromY;
		this.toY = toY;
	}

	public void setPivot(float pivotX, float pivotY)
	{
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}

	public void setMatrices(float[] fromMatrix, float[] toMatrix)
	{
		// Nulls become identity, so after this call the matrix branch always runs; before it,
		// toMatrix is null and only the skew applies.
		this.fromMatrix = (fromMatrix == null) ? new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 }
				: fromMatrix;
		this.toMatrix = (toMatrix == null) ? new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 } : toMatrix;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		super.applyTransformation(interpolatedTime, t);
		final float ssx = tanDegrees(fromX);
		final float sex = tanDegrees(toX);
		final float ssy = tanDegrees(fromY);
		final float sey = tanDegrees(toY);

		final float sx = ssx + (sex - ssx) * interpolatedTime;
		final float sy = ssy + (sey - ssy) * interpolatedTime;

		final Matrix matrix = t.getMatrix();

		matrix.postSkew(sx, sy, pivotX, pivotY);

		if (toMatrix != null)
		{
			for (int i = 0, l = toMatrix.length; i < l; i++)
			{

				tempMatrix[i] = fromMatrix[i]
						+ ((toMatrix[i] - fromMatrix[i]) * interpolatedTime);
			}

			// setValues overwrites the skew posted above, so with matrices set the skew values
			// have no effect.
			matrix.setValues(tempMatrix);
			matrix.preTranslate(-pivotX, -pivotY);
			matrix.postTranslate(pivotX, pivotY);
		}
	}

	/**
	 * Any angle where (key - 90) % 180 is 0, such as 90, 270 or -90, takes the fixed radian value,
	 * so -90 and 270 give the same large positive tangent as 90.
	 */
	private float tanDegrees(final float key)
	{
		// slightly below PI/2 so that the tangent stays finite
		return (float) Math.tan(((key - 90) % 180 == 0) ? 1.570621756585442
				: (key * Math.PI / 180));
	}
}
