package my.id.amethyst.proxionline;

import static installer.InstallerUtils.dpToPx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Rounded panel: mode 0 is a raised card, mode 1 an inset field inside a card.
 */
public final class RoundedCardDrawable extends Drawable {
    public final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float radius;

    public RoundedCardDrawable(Context context, int mode) {
        radius = dpToPx(context, mode == 0 ? 18 : 12);
        fill.setColor(mode == 0 ? 0xF0191527 : 0xFF0F0C1C);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(dpToPx(context, 1));
        stroke.setColor(mode == 0 ? 0xFF2E2745 : 0xFF3A3058);
    }

    @Override public final void draw(Canvas canvas) {
        RectF box = new RectF(getBounds());
        box.inset(stroke.getStrokeWidth() / 2, stroke.getStrokeWidth() / 2);
        canvas.drawRoundRect(box, radius, radius, fill);
        canvas.drawRoundRect(box, radius, radius, stroke);
    }

    @Override public final void setAlpha(int alpha) { fill.setAlpha(alpha); stroke.setAlpha(alpha); }
    @Override public final void setColorFilter(ColorFilter filter) { fill.setColorFilter(filter); stroke.setColorFilter(filter); }
    @Override public final int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
