/*
 * Draws the grid and turns touches into an ordered list of cells. A down event starts a new
 * pattern, each move adds every cell the finger passes near, including historical points batched
 * into the event, and the up event reports the pattern to the listener. cells, drawing and the
 * last touch point are shared between onTouchEvent and onDraw. onDraw joins the chosen cells with
 * lines and adds a trailing line to the finger.
 */
package app.lock.app.patternlockactivities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

// A 3x3 grid of dots that the finger joins in order. Cells are numbered 0-8, row by row, and the
// pattern is reported as their numbers joined by "-", e.g. "0-4-8".
public class PatternView extends View {

    public interface OnPatternListener {
        void onPatternDrawn(String pattern);
    }

    /**
     * Cell numbers in the order they were joined. addCellAt keeps each cell to at most one entry.
     */
    ArrayList<Integer> cells = new ArrayList<>();
    boolean drawing = false;
    Paint dotPaint;
    Paint linePaint;
    OnPatternListener listener;
    Paint selectedDotPaint;
    float touchX;
    float touchY;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(Color.GRAY);
        selectedDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedDotPaint.setColor(0xFF2196F3);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(0xFF2196F3);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        listener = onPatternListener;
    }

    public void clearPattern() {
        cells.clear();
        drawing = false;
        invalidate();
    }

    private float centerX(int cell) {
        // Each column is a third of the width, with its centre at 1/6, 3/6 or 5/6. For example,
        // cell 5 is in column 2, so on a 600-px-wide view its centre x is 500.
        return getWidth() * (cell % 3 * 2 + 1) / 6f;
    }

    private float centerY(int cell) {
        // Integer division gives the row. Cell 5 is in row 1, so on a 600-px-high view its centre
        // y is 300.
        return getHeight() * (cell / 3 * 2 + 1) / 6f;
    }

    private void addCellAt(float x, float y) {
        // The hit radius is one eighth of the shorter side. That is 75 px on a 600-px view, less
        // than half the 200-px spacing between centres, so one point can fall inside at most one
        // cell.
        float radius = Math.min(getWidth(), getHeight()) / 8f;
        for (int i = 0; i < 9; i++) {
            if (!cells.contains(i) && Math.hypot(x - centerX(i), y - centerY(i)) < radius) {
                cells.add(i);
            }
        }
    }

    private String getPattern() {
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) {
                pattern.append("-");
            }
            pattern.append(cells.get(i));
        }
        return pattern.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        touchX = motionEvent.getX();
        touchY = motionEvent.getY();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cells.clear();
                drawing = true;
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                // The batched intermediate points are checked too, so a fast swipe does not skip a
                // cell that lies between two delivered positions.
                for (int i = 0; i < motionEvent.getHistorySize(); i++) {
                    addCellAt(motionEvent.getHistoricalX(i), motionEvent.getHistoricalY(i));
                }
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                addCellAt(touchX, touchY);
                drawing = false;
                invalidate();
                // A lift with no cell touched reports nothing. A single cell is still reported,
                // e.g. "4".
                if (cells.size() > 0 && listener != null) {
                    listener.onPatternDrawn(getPattern());
                }
                // Returns early because invalidate has already been called.
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the partial pattern without reporting it.
                cells.clear();
                drawing = false;
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // Stroke and dot sizes scale with the shorter side: 600 px gives 15-px lines and 25-px
        // dots.
        linePaint.setStrokeWidth(size / 40f);
        for (int i = 1; i < cells.size(); i++) {
            canvas.drawLine(centerX(cells.get(i - 1)), centerY(cells.get(i - 1)), centerX(cells.get(i)), centerY(cells.get(i)), linePaint);
        }
        if (drawing && cells.size() > 0) {
            int last = cells.get(cells.size() - 1);
            // The trailing line to the finger is drawn only while a gesture is in progress.
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
        }
        for (int i = 0; i < 9; i++) {
            canvas.drawCircle(centerX(i), centerY(i), size / 24f, cells.contains(i) ? selectedDotPaint : dotPaint);
        }
    }
}
