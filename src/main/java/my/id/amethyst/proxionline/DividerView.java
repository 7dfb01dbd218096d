package my.id.amethyst.proxionline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A thin violet rule across the middle of its height, drawn shorter than the view.
 */
public final class DividerView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DividerView(Context context) {
        super(context);
        paint.setColor(0xFF5B3F9E);
        paint.setStrokeWidth(Math.max(1, context.getResources().getDisplayMetrics().density));
    }

    @Override protected final void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f, inset = getWidth() * 0.2f;
        canvas.drawLine(inset, middle, getWidth() - inset, middle, paint);
    }
}
