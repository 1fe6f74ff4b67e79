/*
 * Stand-in for the endless RecyclerView adapter library, which no package registry serves. Written
 * from what Mis Libros calls: it wraps an adapter, adds a loading row after the last item while
 * more items may come, asks its listener once for more when that row is shown, and is told by
 * onDataReady whether more may still come. The loading row is built in code.
 */
package com.rockerhieu.rvadapter.endless;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class EndlessRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface RequestToLoadMoreListener {
        void onLoadMoreRequested();
    }

    static final int TYPE_LOADING = Integer.MAX_VALUE;

    private final Context context;
    private final RecyclerView.Adapter wrapped;
    private final RequestToLoadMoreListener listener;
    private boolean keepLoading = true;
    private boolean requested = false;

    public EndlessRecyclerViewAdapter(Context context, RecyclerView.Adapter wrapped, RequestToLoadMoreListener listener) {
        this.context = context;
        // Changes notified by the wrapped adapter are not passed on in this stub, unlike the
        // library's wrapper; only onDataReady refreshes the list.
        this.wrapped = wrapped;
        this.listener = listener;
    }

    /**
     * Called once the requested items are in the wrapped adapter: true keeps the loading row for
     * another request, false drops it for good.
     */
    public void onDataReady(boolean loadMore) {
        keepLoading = loadMore;
        requested = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return wrapped.getItemCount() + (keepLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == wrapped.getItemCount() ? TYPE_LOADING : wrapped.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_LOADING) {
            return wrapped.onCreateViewHolder(parent, viewType);
        }
        FrameLayout row = new FrameLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return new RecyclerView.ViewHolder(row) { };
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != TYPE_LOADING) {
            wrapped.onBindViewHolder(holder, position);
        } else if (!requested) {
            requested = true;
            listener.onLoadMoreRequested();
        }
    }
}
