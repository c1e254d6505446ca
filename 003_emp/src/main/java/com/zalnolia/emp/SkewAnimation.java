/*
 * Applies either a skew, interpolated between tangents of start and end angles, or a linear blend
 * between two 3x3 matrices about a pivot. The skew branch runs when skew is set, the matrix branch
 * when toMatrix is non-null, and the matrix branch replaces anything the skew added.
 */
package com.zalnolia.emp;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * This class is used to implement the Skew animation.
 */
public class SkewAnimation extends Animation
{

    boolean skew;

    float fromSkewX;
    float toSkewX;
    float fromSkewY;
    float toSkewY;

    boolean flipX = false;

    boolean flipY = false;

    // Matrix
    public float[] fromMatrix;

    public float[] toMatrix;

    float pivotX;

    float pivotY;

    public void setMatrices(float[] fromMatrix, float[] toMatrix, float pivotX, float pivotY)
    {
        this.fromMatrix = fromMatrix;
        // A null start matrix becomes the identity; a null toMatrix turns the matrix branch off.
        if (this.fromMatrix == null)
            this.fromMatrix = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

        this.toMatrix = toMatrix;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {

        final Matrix matrix = t.getMatrix();

        if (skew)
        {
            float sx = (float) Math.tan(fromSkewX * Math.PI / 180);
            final float ex = (float) Math.tan(toSkewX * Math.PI / 180);
            float sy = (float) Math.tan(fromSkewY * Math.PI / 180);
            final float ey = (float) Math.tan(toSkewY * Math.PI / 180);

            // The blend is between tangents, not angles: 0 to 45 degrees is tangents 0 to 1, so at
            // 0.5 the skew is 0.5, about 26.6 degrees rather than 22.5.
            sx = sx + ((ex - sx) * interpolatedTime);
            sy = sy + ((ey - sy) * interpolatedTime);

            matrix.postSkew(sx, sy, pivotX, pivotY);

            // Only on the last frame do the flip flags add a second skew of tan(PI/2), a very
            // large factor, on the flagged axes.
            if (interpolatedTime == 1f)
            {
                if (flipX && flipY)
                {
                    // PI/2
                    matrix.postSkew((float) Math.tan(Math.PI / 2), (float) Math.tan(Math.PI / 2),
                            pivotX, pivotY);
                }
                else if (flipX)
                {
                    matrix.postSkew((float) Math.tan(Math.PI / 2),
                            (float) Math.tan(toSkewY * Math.PI / 180), pivotX, pivotY);
                }
                else if (flipY)
                {
                    matrix.postSkew((float) Math.tan(toSkewX * Math.PI / 180),
                            (float) Math.tan(Math.PI / 2), pivotX, pivotY);
                }
            }
        }
        if (toMatrix != null)
        {
            float newMatrix[] = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

            for (int i = 0, l = toMatrix.length; i < l; i++)
            {

                // toMatrix may have at most nine entries and fromMatrix at least as many; unlisted
                // entries keep identity values.
                newMatrix[i] = fromMatrix[i] + ((toMatrix[i] - fromMatrix[i]) * interpolatedTime);
            }

            // setValues discards the skew posted above before the pivot translation is wrapped
            // around the blended matrix.
            matrix.setValues(newMatrix);
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }
    }
}
