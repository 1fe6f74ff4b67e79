package com.vellevel.apps.mislibros.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Header laid over the top of a RecyclerView (both in the same FrameLayout). attachTo makes the
 * first row of the list start below the header and moves the header up as the list scrolls, with
 * a linear or a grid layout manager; detach undoes both.
 */
public class RecyclerViewHeader extends FrameLayout {

    private RecyclerView recyclerView;

    /**
     * Offsets only the first row by the header's height. With a grid every item in that row gets
     * it: with span count 3, positions 0, 1 and 2 each get a top offset, and position 3 gets none.
     */
    private final RecyclerView.ItemDecoration headerSpace = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            int firstRow = layoutManager instanceof GridLayoutManager
                    ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
            // NO_POSITION is returned for views the adapter no longer holds, such as ones being
            // removed; they get no offset.
            int position = parent.getChildAdapterPosition(view);
            outRect.top = position != RecyclerView.NO_POSITION && position < firstRow ? getHeight() : 0;
        }
    };

    private final RecyclerView.OnScrollListener followScroll = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Clamped to the header's height, so once the list has scrolled past the header it
            // stays fully hidden. With a height of 120 and an offset of 300, the translation is
            // -120, not -300.
            setTranslationY(-Math.min(recyclerView.computeVerticalScrollOffset(), getHeight()));
        }
    };

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachTo(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addItemDecoration(headerSpace);
        recyclerView.addOnScrollListener(followScroll);
        // Starts in place even if a list this header followed before had moved it up.
        setTranslationY(0);
    }

    public void detach() {
        if (recyclerView != null) {
            recyclerView.removeItemDecoration(headerSpace);
            recyclerView.removeOnScrollListener(followScroll);
            recyclerView = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The space left above the first row follows the header's measured height.
        if (changed && recyclerView != null) {
            // Copied so the posted runnable still reaches this list if detach clears the field
            // before it runs.
            final RecyclerView list = recyclerView;
            list.post(new Runnable() {
                @Override
                public void run() {
                    list.invalidateItemDecorations();
                }
            });
        }
    }
}
