// Stand-in for QBadgeView (q.rorbin.badgeview), which no registry serves: a badge drawn in the
// top right corner of the view it is bound to, through that view's overlay.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public class QBadgeView extends View implements Badge {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF badgeRect = new RectF();
    private final DisplayMetrics metrics;
    private String text;
    private float padding;
    private float offsetX;
    private float offsetY;

    public QBadgeView(Context context) {
        super(context);
        metrics = context.getResources().getDisplayMetrics();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * metrics.scaledDensity);
        backgroundPaint.setColor(0xFFE84E40);
        padding = 4 * metrics.density;
        offsetX = offsetY = metrics.density;
        setShowShadow(true);
    }

    @Override
    public Badge setBadgeText(String text) {
        this.text = text;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        textPaint.setTextSize(isSpValue ? size * metrics.scaledDensity : size);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgePadding(float padding, boolean isDpValue) {
        this.padding = isDpValue ? padding * metrics.density : padding;
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        float scale = isDpValue ? metrics.density : 1;
        this.offsetX = offsetX * scale;
        this.offsetY = offsetY * scale;
        invalidate();
        return this;
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        if (showShadow) {
            backgroundPaint.setShadowLayer(metrics.density, 0, metrics.density / 2, 0x55000000);
        } else {
            backgroundPaint.clearShadowLayer();
        }
        invalidate();
        return this;
    }

    /**
     * The target must be a ViewGroup here, or the cast throws ClassCastException, unlike the
     * library's QBadgeView, which binds to any view that has a parent.
     */
    @Override
    public Badge bindTarget(final View target) {
        ((ViewGroup) target).getOverlay().add(this);
        // A ViewGroup that draws nothing itself skips draw(), and with it its overlay.
        target.setWillNotDraw(false);
        layout(0, 0, target.getWidth(), target.getHeight());
        target.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                layout(0, 0, right - left, bottom - top);
            }
        });
        return this;
    }

    @Override
    public void hide(boolean animate) {
        // Hidden at once, with or without animate.
        setBadgeText(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (text == null) {
            return;
        }
        Paint.FontMetrics font = textPaint.getFontMetrics();
        float height = text.isEmpty() ? textPaint.getTextSize() / 2 : font.descent - font.ascent + 2 * padding;
        float width = Math.max(height, textPaint.measureText(text) + 2 * padding);
        float right = getWidth() - offsetX;
        badgeRect.set(right - width, offsetY, right, offsetY + height);
        canvas.drawRoundRect(badgeRect, height / 2, height / 2, backgroundPaint);
        canvas.drawText(text, badgeRect.centerX(), badgeRect.centerY() - (font.ascent + font.descent) / 2, textPaint);
    }
}
