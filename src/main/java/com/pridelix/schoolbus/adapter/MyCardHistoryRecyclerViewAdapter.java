/*
 * Lists card history records in a RecyclerView, with each row showing a CardItem's time, car_name,
 * student and position fields. It forwards a tap on the whole row to an optional listener together
 * with the tapped item. The item list is kept as passed in, and its current size is the item
 * count.
 */
package com.pridelix.schoolbus.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridelix.schoolbus.R;
import com.pridelix.schoolbus.entity.StudentCardHistoryContent.CardItem;

import java.util.List;

public class MyCardHistoryRecyclerViewAdapter extends RecyclerView.Adapter<MyCardHistoryRecyclerViewAdapter.ViewHolder> {

    private final List<CardItem> mValues;
    private OnListFragmentInteractionListener mListener;

    public void setOnListFragmentInteractionListener(OnListFragmentInteractionListener onListFragmentInteractionListener) {
        this.mListener = onListFragmentInteractionListener;
    }

    public MyCardHistoryRecyclerViewAdapter(List<CardItem> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_card_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The item is kept on the holder, so a click reports the item most recently bound to this
        // holder even after it is recycled.
        holder.mItem = mValues.get(position);
        holder.mTimeView.setText(mValues.get(position).time);
        holder.mCarNameView.setText(mValues.get(position).car_name);
        holder.mStudentView.setText(mValues.get(position).student);
        holder.mPositionView.setText(mValues.get(position).position);

        // The listener is checked when the click happens, so a listener set after binding still
        // receives clicks.
        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                // Notify the listener that an item has been selected.
                mListener.onListFragmentInteraction(holder.mItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTimeView;
        public final TextView mCarNameView;
        public final TextView mStudentView;
        public final TextView mPositionView;
        public CardItem mItem;

        /**
         * The views are looked up once when the holder is created and reused on every rebind.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTimeView = view.findViewById(R.id.card_history_item_time);
            mCarNameView = view.findViewById(R.id.card_history_item_car_name);
            mStudentView = view.findViewById(R.id.card_history_item_student);
            mPositionView = view.findViewById(R.id.card_history_item_position);
        }

        @Override
        public String toString() {
            // Appends the student text in quotes to the default holder description, for example
            // ending with " 'Ann'".
            return super.toString() + " '" + mStudentView.getText() + "'";
        }
    }

    public interface OnListFragmentInteractionListener{
        void onListFragmentInteraction(CardItem item);
    }
}
