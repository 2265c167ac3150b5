// Stand-in for MPAndroidChart's ChartAnimator: holds the drawing phases (no animation is started by the app, so both stay 1).
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public float getPhaseX() { return mPhaseX; }

    public float getPhaseY() { return mPhaseY; }
}
