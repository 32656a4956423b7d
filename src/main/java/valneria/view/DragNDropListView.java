/*
 * A drag starts in onInterceptTouchEvent, only when a drop listener is set and the ACTION_DOWN
 * lands on a visible handle of a data row; startDrag then takes a picture of the row and records
 * dragFrom. While dragFrom is set, onTouchEvent takes every event: a move updates dragY and
 * repaints, so dispatchDraw draws the picture over the rows, and an up or cancel goes to stopDrag,
 * which clears the drag state and reports a move only on up. Positions given to the drop listener
 * count data rows only, without header rows.
 */
package valneria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lib.valneria.R;

/**
 * A ListView whose rows are reordered by dragging their sort handle (the row's visible
 * layoutBtnSort or btnSort view, shown in sort mode). While a row is dragged a picture of it
 * follows the finger; on release the drop listener hears the row's old and new positions.
 */
public class DragNDropListView extends ListView {

    private ItemMoveListener dropListener = null;
    private RemoveListener removeListener = null;
    private DragListener dragListener = null;

    /**
     * INVALID_POSITION here means no drag is in progress; onTouchEvent checks it first.
     */
    private int dragFrom = INVALID_POSITION;
    private View dragRow = null;
    private Bitmap dragBitmap = null;
    private int dragY = 0;
    // Distance from the top of the dragged row to the finger.
    private int grabOffset = 0;
    private final Paint dragPaint = new Paint();

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 200 of 255 draws the dragged picture slightly see-through.
        dragPaint.setAlpha(200);
    }

    public void setDropListener(ItemMoveListener listener) {
        this.dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        this.removeListener = listener;
    }

    public void setDragListener(DragListener listener) {
        this.dragListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the gesture from the rows, so its further events come to
        // onTouchEvent.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && dropListener != null
                && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragY = y;
                if (dragListener != null) {
                    dragListener.onDrag(x, y, this);
                }
                // Near the top or bottom edge the list scrolls along.
                int edge = getHeight() / 6;
                if (y < edge) {
                    smoothScrollBy(-edge / 4, 0);
                } else if (y > getHeight() - edge) {
                    smoothScrollBy(edge / 4, 0);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                stopDrag(x, y, true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(x, y, false);
                break;
            default:
                break;
        }
        // super.onTouchEvent is skipped during a drag, so the list neither scrolls by the finger
        // nor clicks a row.
        return true;
    }

    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        // getChildAt counts from the first visible row, not from the adapter's start.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null || !touchesHandle(row, x, y)) {
            return false;
        }
        int from = position - getHeaderViewsCount();
        // Header rows give a negative from; the adapter count includes header and footer rows, so
        // positions at or past count minus footers are footers.
        if (from < 0 || getAdapter() == null || position >= getAdapter().getCount() - getFooterViewsCount()) {
            return false;
        }
        // A row without a size gets no picture; the drag still runs, with nothing drawn under the
        // finger.
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(dragBitmap));
        }
        dragFrom = from;
        dragRow = row;
        dragY = y;
        // Keeps the picture at the same place relative to the finger as the row had.
        grabOffset = y - row.getTop();
        if (dragListener != null) {
            dragListener.onStartDrag(row);
        }
        invalidate();
        return true;
    }

    private void stopDrag(int x, int y, boolean drop) {
        if (dragListener != null && dragRow != null) {
            dragListener.onStopDrag(dragRow);
        }
        // Read before the reset, because the drop report needs it.
        int from = dragFrom;
        dragFrom = INVALID_POSITION;
        dragRow = null;
        if (dragBitmap != null) {
            // Frees the pixels; dispatchDraw stops drawing once the field is null.
            dragBitmap.recycle();
            dragBitmap = null;
        }
        invalidate();
        if (drop && dropListener != null) {
            int to = dropPosition(x, y);
            // Dropping a row on its own place reports nothing.
            if (to != from) {
                dropListener.onItemMoved(from, to);
            }
        }
    }

    /**
     * The row under the finger, or the first/last row when the finger is above/below them.
     */
    private int dropPosition(int x, int y) {
        int count = getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            View first = getChildAt(0);
            // Released outside any row: above the first child counts as the first visible
            // position, anywhere else as the last, so a release below a short list drops at its
            // end.
            position = (first != null && y < first.getTop()) ? getFirstVisiblePosition()
                    : getLastVisiblePosition();
        }
        int to = position - getHeaderViewsCount();
        // With 1 header and 5 data rows, a release on a footer at position 6 gives 5, clamped to
        // 4; a release on the header gives -1, clamped to 0.
        return Math.max(0, Math.min(count - 1, to));
    }

    private boolean touchesHandle(View row, int x, int y) {
        View handle = row.findViewById(R.id.layoutBtnSort);
        if (handle == null || !handle.isShown()) {
            // Falls back to btnSort when layoutBtnSort is missing or hidden.
            handle = row.findViewById(R.id.btnSort);
        }
        if (handle == null || !handle.isShown()) {
            return false;
        }
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        // Moves the handle's own rectangle into list coordinates, those of the touch x and y.
        offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains(x, y);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            // Drawn at x 0 with its top at dragY - grabOffset, over the rows already drawn.
            canvas.drawBitmap(dragBitmap, 0, dragY - grabOffset, dragPaint);
        }
    }
}
