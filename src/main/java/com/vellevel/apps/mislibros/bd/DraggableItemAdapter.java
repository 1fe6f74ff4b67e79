package com.vellevel.apps.mislibros.bd;

import android.graphics.Color;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevel.apps.mislibros.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

public class DraggableItemAdapter extends DragItemAdapter<Pair<Long, String>, DraggableItemAdapter.ViewHolder>{

    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;

    private boolean editMode;

    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;

    private DraggableItemAdapter.ViewHolder lastSelected;

    private int manuallySelectedItemPosition = -1;

    private long selectedItemId = -1;

    public DraggableItemAdapter(ArrayList<Pair<Long, String>> itemList, int layoutId, int grabHandleId, boolean dragOnLongPress){

        this.mLayoutId = layoutId;
        this.mGrabHandleId = grabHandleId;
        this.mDragOnLongPress = dragOnLongPress;
        // Permite pintar el grabber o no dependiendo del modo de edición o no (de mover o no).
        this.editMode = false;

        // Stable ids come from the first field of each pair, so every item needs a distinct id for
        // drag and drop to keep track of rows.
        setHasStableIds(true);
        setItemList(itemList);
    }

    @Override
    public DraggableItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DraggableItemAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final String text = mItemList.get(position).second;

        holder.txtFolderName.setText(text);
        // The folder name is stored as the tag, so other code can read it from the view.
        holder.itemView.setTag(text);

        // Cuando la lista está en modo edición se muestra el "draggable handle" si no se oculta.
        if(editMode){
            holder.imgGrab.setVisibility(View.VISIBLE);
        }else{
            holder.imgGrab.setVisibility(View.GONE);
        }

        // A pending selection is applied once, when its row is bound, and then cleared with -1 so
        // later binds of that row do not select it again.
        if(manuallySelectedItemPosition != -1 && manuallySelectedItemPosition == position){
            manuallySelectedItemPosition = -1;

            holder.changeSelection();
        }else{
            // A recycled holder shows the highlight of the row it is bound to now, not of the
            // row it showed before.
            holder.setSelectedItem(holder, getItemId(position) == selectedItemId);
        }
    }

    @Override
    public long getItemId(int position) {
        return mItemList.get(position).first;
    }

    public void setOnItemClickListener(final OnItemClickListener itemClickLister){
        mItemClickListener = itemClickLister;
    }

    public void setOnItemLongClickListener(final OnItemLongClickListener itemLongClickListener){
        mItemLongClickListener = itemLongClickListener;
    }

    public void setEditMode(final boolean newState){
        editMode = newState;
    }

    public boolean getEditMode(){
        return editMode;
    }

    public void setSelectedItemPosition(int selectedItemPosition){
        // Selection is deferred to the next bind, because the holder for this position may not
        // exist yet.
        manuallySelectedItemPosition = selectedItemPosition;

        notifyItemChanged(selectedItemPosition);
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder {
        public View view;
        public TextView txtFolderName;
        public ImageView imgFolder;
        public ImageView imgGrab;

        public ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            txtFolderName = (TextView) itemView.findViewById(R.id.txtFolderName);
            imgFolder = (ImageView) itemView.findViewById(R.id.imgFolder);
            imgGrab = (ImageView) itemView.findViewById(R.id.imgGrab);
            view = itemView;
        }

        @Override
        public void onItemClicked(View view) {
            // Cambiar el estilo del elemento seleccionado de la lista siempre que no se esté en modo edición.
            if(!editMode) changeSelection();
            // The click is always reported, even in edit mode, where the highlight is not changed;
            // the listener must not be null.
            mItemClickListener.onItemClick(view, getLayoutPosition(), getItemId());
        }

        public void changeSelection() {
            // Only one holder is marked at a time; the old one is reset first. If lastSelected
            // has since been recycled for another row, its bind has already reset it.
            if(lastSelected != null) setSelectedItem(lastSelected, false);
            setSelectedItem(ViewHolder.this, true);
        }

        private void setSelectedItem(DraggableItemAdapter.ViewHolder holder, boolean value){
            holder.view.setSelected(value);
            if(value){
                holder.imgFolder.setImageResource(R.drawable.folder_red_24dp);
                holder.txtFolderName.setTextColor(Color.parseColor("#F44336"));
            }else{
                holder.imgFolder.setImageResource(R.drawable.ic_folder_grey600_24dp);
                holder.txtFolderName.setTextColor(Color.parseColor("#000000"));
            }

            // Only the newly selected holder and its folder's id are kept, so binds know which
            // row to mark.
            if(value){
                lastSelected = holder;
                selectedItemId = holder.getItemId();
            }
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // The selected state is passed on so the listener knows whether the long-pressed
            // folder is the current one.
            return mItemLongClickListener.onItemLongClick(view, getLayoutPosition(), getItemId(), txtFolderName.getText().toString(), view.isSelected());
        }
    }
}
