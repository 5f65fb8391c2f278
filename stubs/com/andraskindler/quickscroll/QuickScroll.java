/*
 * Stand-in for the QuickScroll library's fast-scroll bar (com.andraskindler.quickscroll is not
 * served by any registry). A view laid over a ListView: dragging along its right edge scrolls the
 * list to the position the adapter's Scrollable answers, and a popup in the middle shows that
 * position's label. Touches elsewhere fall through to the list. Only the members the app calls.
 */
package com.andraskindler.quickscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class QuickScroll extends View {

    public static final int GREY_LIGHT = Color.parseColor("#FFBDBDBD");
    public static final int GREY_DARK = Color.parseColor("#FF616161");

    private ListView list;
    private Scrollable scrollable;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int fixedSize = 1;
    private String indicator;
    private boolean dragging;

    public QuickScroll(Context context) {
        this(context, null);
    }

    public QuickScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(GREY_DARK);
        popupPaint.setColor(GREY_LIGHT);
        borderPaint.setColor(GREY_DARK);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(32 * density);
        setVisibility(INVISIBLE);
    }

    /**
     * Ties the bar to a list and the adapter that labels its positions. type and style are kept
     * for the callers' signature; this bar has one look, a popup indicator.
     */
    public void init(int type, ListView list, Scrollable scrollable, int style) {
        this.list = list;
        this.scrollable = scrollable;
        // Redraw the handle as the list moves.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                invalidate();
            }
        });
        setVisibility(VISIBLE);
        invalidate();
    }

    /** The popup is sized to hold this many characters. */
    public void setFixedSize(int size) {
        fixedSize = size;
    }

    public void setPopupColor(int backgroundColor, int borderColor, int borderWidthDp, int textColor, float alpha) {
        popupPaint.setColor(backgroundColor);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidthDp * density);
        textPaint.setColor(textColor);
        int a = (int) (alpha * 255);
        popupPaint.setAlpha(a);
        borderPaint.setAlpha(a);
        textPaint.setAlpha(a);
        invalidate();
    }

    private float barWidth() {
        return 24 * density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (list == null || scrollable == null || list.getAdapter() == null)
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getX() < getWidth() - barWidth())
                    return false;
                dragging = true;
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging)
                    return false;
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                indicator = null;
                invalidate();
                return true;
            default:
                return dragging;
        }
    }

    private void scrollTo(float y) {
        int count = list.getAdapter().getCount();
        if (count == 0)
            return;
        int position = (int) (y / Math.max(1, getHeight()) * count);
        position = Math.max(0, Math.min(count - 1, position));
        list.setSelection(scrollable.getScrollPosition(position, 0));
        indicator = scrollable.getIndicatorForPosition(position, 0);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0)
            return;
        int count = list.getAdapter().getCount();
        float handle = Math.max(getHeight() / (float) count, 16 * density);
        float top = list.getFirstVisiblePosition() / (float) count * (getHeight() - handle);
        float right = getWidth() - 4 * density;
        canvas.drawRect(right - 4 * density, top, right, top + handle, barPaint);
        if (dragging && indicator != null) {
            float half = (textPaint.measureText("W") * fixedSize) / 2 + 12 * density;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            RectF box = new RectF(cx - half, cy - half, cx + half, cy + half);
            canvas.drawRoundRect(box, 8 * density, 8 * density, popupPaint);
            canvas.drawRoundRect(box, 8 * density, 8 * density, borderPaint);
            canvas.drawText(indicator, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
