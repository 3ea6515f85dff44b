package com.quarevik.businessontapp.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

/**
 * Builds view animations. flipAnimation turns a card around its vertical axis in two halves: the
 * first turns fromView edge-on, the second turns toView back from edge-on to flat. The caller
 * starts the second half when the first ends and swaps the faces in between, while the card is
 * edge-on.
 */
public class AnimationFactory {

    /**
     * The way the card turns: LEFT_RIGHT moves its front towards the right, RIGHT_LEFT towards
     * the left.
     */
    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT;

        float firstHalfEnd() {
            return this == LEFT_RIGHT ? 90f : -90f;
        }
    }

    /**
     * Returns the two halves of a flip, each lasting half of duration. With a null interpolator
     * the first half accelerates and the second decelerates. Each half turns around the centre
     * of the view it runs on (fromView, then toView; both may be the same view).
     */
    public static Animation[] flipAnimation(View fromView, View toView, FlipDirection dir, long duration, Interpolator interpolator) {
        float edge = dir.firstHalfEnd();
        Animation out = new FlipAnimation(0f, edge);
        Animation in = new FlipAnimation(-edge, 0f);
        out.setDuration(duration / 2);
        in.setDuration(duration / 2);
        out.setInterpolator(interpolator != null ? interpolator : new AccelerateInterpolator());
        in.setInterpolator(interpolator != null ? interpolator : new DecelerateInterpolator());
        return new Animation[]{out, in};
    }

    /**
     * Rotates a view around its vertical centre line from one angle to another (in degrees).
     */
    private static class FlipAnimation extends Animation {
        private final float fromDegrees;
        private final float toDegrees;
        private Camera camera;
        private float centerX;
        private float centerY;
        private float cameraDepth;

        FlipAnimation(float fromDegrees, float toDegrees) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
            setFillAfter(false);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            camera = new Camera();
            centerX = width / 2f;
            centerY = height / 2f;
            // The camera sits three view widths away (in its 72-per-inch units), so the near edge
            // of a wide card does not blow up while it is edge-on.
            cameraDepth = Math.max(8f, width * 3f / 72f);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
            Matrix matrix = t.getMatrix();
            camera.save();
            camera.setLocation(0, 0, -cameraDepth);
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
