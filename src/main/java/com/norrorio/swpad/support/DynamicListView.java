package com.norrorio.swpad.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.norrorio.swpad.dao.SongBlock;

import java.util.Collections;
import java.util.List;

/**
 * ListView whose rows can be rearranged by dragging while it is draggable: a long press on a row
 * picks it up, and as the finger moves over other rows the picked row moves along, one
 * neighbour swap at a time, in the list given to setArrayList. After each swap the adapter is
 * told to redraw and the swap listener, if any, is told. Lifting the finger drops the row.
 */
public class DynamicListView extends ListView {
    private List<SongBlock> mItems;
    private boolean mDraggable;
    private OnDynamicListViewItemSwapListener mSwapListener;
    /**
     * Position of the row being dragged, or INVALID_POSITION when no drag is going on.
     */
    private int mDragPosition = INVALID_POSITION;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mDraggable || mItems == null || position < 0 || position >= mItems.size()) {
                    return false;
                }
                mDragPosition = position;
                return true;
            }
        });
    }

    public void setArrayList(List<SongBlock> items) {
        mItems = items;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
        if (!draggable) {
            mDragPosition = INVALID_POSITION;
        }
    }

    public void setSwapListener(OnDynamicListViewItemSwapListener listener) {
        mSwapListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While a row is held, every event belongs to the drag rather than to a row's views. An
        // event taken over here does not reach onTouchEvent, so it is handled here.
        if (mDragPosition != INVALID_POSITION && handleDragEvent(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragPosition != INVALID_POSITION && handleDragEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns false when the event ends the drag, so the list can also finish its own touch. A
     * new touch going down also ends a drag left over from an earlier one.
     */
    private boolean handleDragEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveDraggedRowTo(pointToPosition((int) event.getX(), (int) event.getY()));
                return true;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragPosition = INVALID_POSITION;
                return false;
            default:
                return true;
        }
    }

    /**
     * Moves the held row step by step to the target position, swapping it with each neighbour on
     * the way. A position outside the list (between or past the rows) changes nothing.
     */
    private void moveDraggedRowTo(int target) {
        if (mItems == null || target == INVALID_POSITION || target >= mItems.size() || target == mDragPosition) {
            return;
        }
        while (mDragPosition != target) {
            int next = mDragPosition < target ? mDragPosition + 1 : mDragPosition - 1;
            Collections.swap(mItems, mDragPosition, next);
            mDragPosition = next;
            if (mSwapListener != null) {
                mSwapListener.dynamicListViewItemSwapped();
            }
        }
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    public interface OnDynamicListViewItemSwapListener {
        void dynamicListViewItemSwapped();
    }
}
