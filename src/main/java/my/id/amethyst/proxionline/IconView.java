package my.id.amethyst.proxionline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A small drawn icon, one plain shape per name: "eye" (filled while checked), "paste", "login",
 * "logout", "download", "launch", "trash". Dimmed while disabled.
 */
public final class IconView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public String name;
    public boolean checked;

    public IconView(Context context, String name) {
        super(context);
        this.name = name;
    }

    @Override protected final void onDraw(Canvas canvas) {
        drawIcon(canvas, paint, name, checked, isEnabled() ? 0xFFCDB8FF : 0xFF6B6185, getWidth() / 2f, getHeight() / 2f,
                getResources().getDisplayMetrics().density * 9);
    }

    public static void drawIcon(Canvas canvas, Paint paint, String name, boolean checked, int color, float x, float y, float r) {
        if (name == null) return;
        paint.setColor(color);
        paint.setStrokeWidth(r / 4);
        paint.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        switch (name) {
            case "eye" -> { paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE); canvas.drawOval(x - r, y - r / 2, x + r, y + r / 2, paint); }
            case "paste" -> canvas.drawRect(x - r * 0.7f, y - r, x + r * 0.7f, y + r, paint);
            case "login", "launch" -> { paint.setStyle(Paint.Style.FILL); path.moveTo(x - r * 0.6f, y - r); path.lineTo(x + r, y); path.lineTo(x - r * 0.6f, y + r); path.close(); canvas.drawPath(path, paint); }
            case "logout" -> { paint.setStyle(Paint.Style.FILL); path.moveTo(x + r * 0.6f, y - r); path.lineTo(x - r, y); path.lineTo(x + r * 0.6f, y + r); path.close(); canvas.drawPath(path, paint); }
            case "download" -> { paint.setStyle(Paint.Style.FILL); path.moveTo(x - r, y - r * 0.6f); path.lineTo(x + r, y - r * 0.6f); path.lineTo(x, y + r); path.close(); canvas.drawPath(path, paint); }
            default -> { paint.setStyle(Paint.Style.FILL); canvas.drawRect(x - r * 0.7f, y - r * 0.8f, x + r * 0.7f, y + r, paint); }
        }
    }
}
