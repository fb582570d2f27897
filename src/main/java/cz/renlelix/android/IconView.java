/*
 * Draws one of a set of named, stroked icons on a 24-unit grid, scaled to the largest centered
 * square that fits the view; an unknown name gets a circle with a dot and a vertical line. The
 * paint set up in the constructor strokes every shape, and line turns coordinate pairs into open
 * polylines. The view is excluded from accessibility, which leaves any description to the views
 * around it.
 */
package cz.renlelix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Minimal line icons drawn on a canvas. */
final class IconView extends View {
    /**
     * Shared by all shapes. The STROKE style makes rectangles and circles draw as outlines only.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String icon;

    IconView(Context context, String icon, int color) {
        super(context);
        this.icon = icon;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Width is in grid units and scales with the canvas, so a 48-pixel view (scale 2) draws
        // 3.4-pixel strokes.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 100×60 view, for example, gives size 60 and a 20-pixel horizontal shift that centers
        // the square.
        float size = Math.min(getWidth(), getHeight());
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        float scale = size / 24f;
        canvas.scale(scale, scale);
        // The coordinates below are in the 24×24 grid set up by the scale.
        switch (icon) {
            case "article" -> { canvas.drawRoundRect(3,4,21,20,2,2,paint); canvas.drawRect(6.5f,8,11,13,paint); line(canvas,14,8,17.5f,8); line(canvas,14,12,17.5f,12); line(canvas,6.5f,16,17.5f,16); }
            case "home" -> { line(canvas, 3,11, 12,3, 21,11); line(canvas, 5,10, 5,21, 10,21, 10,15, 14,15, 14,21, 19,21, 19,10); }
            case "document" -> { line(canvas, 5,3, 14,3, 19,8, 19,21, 5,21, 5,3); line(canvas, 14,3, 14,8, 19,8); line(canvas, 8,12, 16,12); line(canvas, 8,16, 16,16); }
            case "calendar" -> { canvas.drawRoundRect(3,5,21,21,2,2,paint); line(canvas,3,10,21,10); line(canvas,8,3,8,7); line(canvas,16,3,16,7); canvas.drawCircle(8,15,.55f,paint); canvas.drawCircle(13,15,.55f,paint); }
            case "chat" -> { line(canvas,4,5,20,5,20,16,11,16,6,20,6,16,4,16,4,5); line(canvas,8,9,16,9); line(canvas,8,12,13,12); }
            case "vote" -> { canvas.drawRoundRect(4,4,20,20,2,2,paint); line(canvas,8,12,11,15,16,9); }
            case "image" -> { canvas.drawRoundRect(3,5,21,19,2,2,paint); canvas.drawCircle(8,9,1.2f,paint); line(canvas,4,17,9,13,12,16,16,11,20,15); }
            case "tool" -> line(canvas,19,4,15,8,16,11,19,12,22,8,21,14,17,15,15,14,8,21,5,21,3,19,3,16,10,9,9,7,11,4,15,3);
            case "user" -> { canvas.drawCircle(12,12,9.2f,paint); canvas.drawCircle(12,9,2.8f,paint); canvas.drawArc(6,14,18,23,205,130,false,paint); }
            case "admin" -> { line(canvas,12,3,20,6,20,12,18,17,12,21,6,17,4,12,4,6,12,3); line(canvas,8.5f,12,11,14.5f,15.5f,9.5f); }
            case "more" -> { canvas.drawCircle(5,12,1,paint); canvas.drawCircle(12,12,1,paint); canvas.drawCircle(19,12,1,paint); }
            case "back" -> line(canvas,14,6,8,12,14,18);
            case "next" -> line(canvas,9,6,15,12,9,18);
            case "down" -> line(canvas,6,9,12,15,18,9);
            case "plus" -> { line(canvas,12,5,12,19); line(canvas,5,12,19,12); }
            default -> { canvas.drawCircle(12,12,9,paint); canvas.drawCircle(12,7.7f,.45f,paint); line(canvas,12,11,12,16.5f); }
        }
    }
    /**
     * Points come as x, y pairs: the first pair starts the path and each later pair adds a
     * segment. Paths are left open, so closed outlines repeat their first point, as in document
     * and admin.
     */
    private void line(Canvas canvas, float... points) {
        Path path = new Path(); path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        canvas.drawPath(path, paint);
    }
}
