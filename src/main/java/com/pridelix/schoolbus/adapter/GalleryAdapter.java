/*
 * Shows a list of Bitmaps in a RecyclerView, one child_card_item image per bitmap, and reports
 * taps through an optional OnImageItemClickListener with the row view and position.
 */
package com.pridelix.schoolbus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pridelix.schoolbus.R;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder>{

    private LayoutInflater mInflater;
    /**
     * The caller's list is kept by reference, so the adapter shows whatever that list currently
     * holds, read through getItemCount and onBindViewHolder.
     */
    private List<Bitmap> mDatas;

    private OnImageItemClickListener onImageItemClickListener;

    public void setOnImageItemClickListener(OnImageItemClickListener onImageItemClickListener) {
        this.onImageItemClickListener = onImageItemClickListener;
    }

    /**
     * 初始化数据集
     */
    public GalleryAdapter(Context context, List<Bitmap> mDatas)
    {
        mInflater = LayoutInflater.from(context);
        this.mDatas = mDatas;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mInflater.inflate(R.layout.child_card_item,
                parent, false);
        GalleryAdapter.ViewHolder  viewHolder = new GalleryAdapter.ViewHolder(view);
        // The image view is looked up once per created holder and reused each time the holder is
        // rebound.
        viewHolder.mImg = view
                .findViewById(R.id.id_index_gallery_item_image);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i)
    {
        viewHolder.mImg.setImageBitmap(mDatas.get(i));
        // The click listener is attached only if it was set before binding, and it reports the
        // position i from bind time. A listener set later reaches a row only once that row is
        // rebound.
        if (onImageItemClickListener != null){
            viewHolder.itemView.setOnClickListener(v -> onImageItemClickListener.onItemClick(viewHolder.itemView, i));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView mImg;

        public ViewHolder(View view){
            super(view);
        }
    }

    public interface OnImageItemClickListener{
        void onItemClick(View view, int position);
    }
}
