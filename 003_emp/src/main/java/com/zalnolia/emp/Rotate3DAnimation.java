/*
 * Rotates a view in 3D about one axis by driving an android.graphics.Camera each frame and copying
 * its matrix into the transformation, centred on a pivot given as fractions of the view's own
 * size.
 */
package com.zalnolia.emp;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3DAnimation extends Animation
{
    private float fromDegrees;
    private float toDegrees;
    private float pivotXValue;
    private float pivotYValue;
    /**
     * Fixed to RELATIVE_TO_SELF, so the pivot arguments are fractions: 0.5 on a 200-pixel-wide
     * view resolves to 100.
     */
    private int pivotType;
    private boolean reverse;
    /**
     * The constructor sets depth to 0, so the z translation below moves nothing; reverse only
     * chooses whether depth scales with t or 1 - t.
     */
    private float depth;
    private float pivotX;
    private float pivotY;
    private Axis axis;
    private Camera camera = null;

    public static enum Axis
    {
        X, Y, Z;
    };

    public Rotate3DAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY, Axis ax)
    {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        pivotXValue = pivotX;
        pivotYValue = pivotY;
        pivotType = Animation.RELATIVE_TO_SELF;
        reverse = false;
        depth = 0.0f;
        this.axis = ax;        
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // From 0 to 180 degrees at interpolatedTime 0.5 gives 90.
        float degrees = fromDegrees
                + ((toDegrees - fromDegrees) * interpolatedTime);

        final Camera camera = this.camera;
        final Matrix matrix = t.getMatrix();

        // save and restore keep each frame's rotation from accumulating in the shared camera.
        camera.save();

        if (reverse)
        {
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        }
        else
        {
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }

        // A null axis matches no branch, leaving only the translation.
        if (Axis.Y.equals(axis))
        {
            camera.rotateY(degrees);
        }
        else if (Axis.X.equals(axis))
        {
            camera.rotateX(degrees);
        }
        else if (Axis.Z.equals(axis))
        {
            camera.rotateZ(degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();

        // calculate the center of rotation.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);

    }

    @Override
    public void initialize(int width, int height, int parentWidth,
            int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
        // pivotX and pivotY stay 0 until initialize runs, so rotation before it turns about the
        // top-left corner.
        pivotX = resolveSize(pivotType, pivotXValue, width, parentWidth);
        pivotY = resolveSize(pivotType, pivotYValue, height, parentHeight);
    }
}
