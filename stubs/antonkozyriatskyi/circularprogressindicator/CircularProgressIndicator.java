// Stand-in for CircularProgressIndicator (antonkozyriatskyi.circularprogressindicator), which no
// registry serves: a ring whose arc, from the top clockwise, shows the progress out of 100.
package antonkozyriatskyi.circularprogressindicator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressIndicator extends View {
    /**
     * The maximum is fixed at 100 here, while the library's view lets it be set. That view also
     * draws the progress as text in the middle, which this onDraw does not.
     */
    private static final double MAX_PROGRESS = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progressColor = 0xFF3F51B5;
    private double progress;
    /** The progress drawn: it follows progress, over an animation when animation is enabled. */
    private double shownProgress;
    private boolean animationEnabled = true;
    private ValueAnimator animator;

    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public double getProgress() {
        return progress;
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    public void setCurrentProgress(double currentProgress) {
        progress = currentProgress;
        if (animator != null) {
            animator.cancel();
        }
        if (!animationEnabled) {
            shownProgress = currentProgress;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat((float) shownProgress, (float) currentProgress);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth() / 2;
        ring.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        paint.setColor(progressColor);
        paint.setAlpha(60);
        canvas.drawOval(ring, paint);
        paint.setColor(progressColor);
        canvas.drawArc(ring, -90, (float) (360 * shownProgress / MAX_PROGRESS), false, paint);
    }
}
