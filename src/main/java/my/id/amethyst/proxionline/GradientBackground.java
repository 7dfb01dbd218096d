package my.id.amethyst.proxionline;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Dark violet page background, lighter at the top.
 */
public final class GradientBackground extends Drawable {
    public final Paint paint = new Paint();

    @Override protected final void onBoundsChange(Rect bounds) {
        paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, 0xFF1C1436, 0xFF090C1B, Shader.TileMode.CLAMP));
    }

    @Override public final void draw(Canvas canvas) { canvas.drawRect(getBounds(), paint); }
    @Override public final void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public final void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public final int getOpacity() { return PixelFormat.OPAQUE; }
}
