package my.id.amethyst.proxionline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Button;

/**
 * A button with a drawn icon (see IconView) left of its text; label names the icon, null for none.
 */
public final class IconButton extends Button {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public String label;

    public IconButton(Context context, String label) {
        super(context);
        this.label = label;
    }

    @Override protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = getResources().getDisplayMetrics().density * 7;
        float textStart = (getWidth() - getPaint().measureText(getText().toString())) / 2f;
        IconView.drawIcon(canvas, paint, label, false, getCurrentTextColor(), textStart - size * 2, getHeight() / 2f, size);
    }
}
