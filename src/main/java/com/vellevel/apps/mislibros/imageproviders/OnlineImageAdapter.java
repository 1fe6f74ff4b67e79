/*
 * Shows a list of ImageDTO results in a RecyclerView, one cell per item sized from its aspect
 * ratio. Binding shows a bitmap already cached in the DTO, or starts an ImageResolver whose
 * callback stores the bitmap back into the DTO so later binds skip the download. Each holder keeps
 * the DTO it currently shows, which lets the callback drop results meant for recycled holders. A
 * tap passes the cached bitmap to the listener set with SetOnImageClickListener.
 */
package com.vellevel.apps.mislibros.imageproviders;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.bookproviders.IBitmapAsync;

import java.util.ArrayList;

public class OnlineImageAdapter  extends RecyclerView.Adapter<OnlineImageAdapter.BookViewHolder>  {
    private OnImageClickListener mImageClickListener;

    /**
     * Held by reference, so the items and their cached bitmaps are shared with the caller.
     */
    ArrayList<ImageDTO> images;

    /**
     * Cell width in pixels, passed straight into the layout params.
     */
    private int colSize;

    public OnlineImageAdapter(ArrayList<ImageDTO> images, int colSize) {
        this.images = images;
        this.colSize = colSize;
    }

    public void SetOnImageClickListener(OnImageClickListener listener) {
        this.mImageClickListener = listener;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.layout_item_online_image, parent, false);
        return new BookViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final BookViewHolder holder, int position) {
        // Stored before any download starts, because the callback compares the result against this
        // holder's current link.
        holder.image = images.get(position);
        if (holder.image != null) {
            // Hidden first so a recycled view never shows the previous item's bitmap while the new
            // one loads.
            holder.imgImage.setVisibility(View.GONE);

            if (holder.image.AspectRatio != -1) {
                // Height is the ratio times the width. For example, a 400x600 image has a ratio of
                // 1.5, so in a 300-pixel column it gets 300x450.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.colSize,
                        (int) (holder.image.AspectRatio * this.colSize));
                holder.layImage.setLayoutParams(layoutParams);
            }

            if (holder.image.Image != null) {
                holder.pbrLoadingImage.setVisibility(View.GONE);
                holder.imgImage.setImageBitmap(holder.image.Image);
                holder.imgImage.setVisibility(View.VISIBLE);
            } else if (holder.image.Link != null && !holder.image.Link.isEmpty()) {
                holder.pbrLoadingImage.setVisibility(View.VISIBLE);
                // The callback runs from onPostExecute, so it updates the views on the UI thread.
                ImageResolver imageTask = new ImageResolver(new IBitmapAsync() {
                    @Override
                    public void processFinish(Bitmap output, String thumbURI) {
                        // Ignore results for a holder that has since been rebound to another image
                        if (thumbURI.equals(holder.image.Link)) {
                            if (output != null) {
                                // Cached in the shared DTO so that rebinding this position shows
                                // the image without another request.
                                holder.image.Image = output;
                                holder.imgImage.setImageBitmap(output);
                                holder.imgImage.setVisibility(View.VISIBLE);
                                holder.pbrLoadingImage.setVisibility(View.GONE);
                            } else {
                                holder.imgImage.setVisibility(View.GONE);
                                holder.pbrLoadingImage.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                imageTask.execute(holder.image);
            } else {
                // Without a link there is nothing to fetch, so the cell stays empty with no
                // spinner.
                holder.pbrLoadingImage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageDTO image;
        ImageView imgImage;
        ProgressBar pbrLoadingImage;
        FrameLayout layImage;

        BookViewHolder(View itemView) {
            super(itemView);
            imgImage = (ImageView)itemView.findViewById(R.id.imgImage);
            pbrLoadingImage = (ProgressBar)itemView.findViewById(R.id.pbrLoadingImage);
            layImage = (FrameLayout) itemView.findViewById(R.id.layImage);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps before the bitmap has loaded, or after a failed load, are ignored.
            if (image != null && image.Image != null)
                mImageClickListener.onImageClick(image.Image);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
