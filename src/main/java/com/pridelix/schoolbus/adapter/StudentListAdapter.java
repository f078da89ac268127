/*
 * Backs a list of students with one checkbox per row, sorting the entity's list by name as soon as
 * the adapter is built. getView binds each recycled row to its DataBean. When the box changes, it
 * writes the new state into the bean's checked flag and forwards it to the registered
 * OnItemCheckChangeListener, and getCheckedId later collects card ids from those flags. A set of
 * card ids passed to the constructor makes matching rows show as checked.
 */
package com.pridelix.schoolbus.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridelix.schoolbus.R;
import com.pridelix.schoolbus.entity.StudentEntity;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StudentListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Card ids whose rows are forced to show checked; may be null, in which case no row is forced
	 * on.
	 */
	private Set<String> mSet;
	private StudentEntity mData;
	private OnItemCheckChangeListener onItemCheckChangeListener;
	public void setOnItemCheckChangeListener(OnItemCheckChangeListener onItemCheckChangeListener) {
		this.onItemCheckChangeListener = onItemCheckChangeListener;
	}
	public StudentListAdapter(Context mContext,StudentEntity data,Set<String> set) {
		this.mContext = mContext;
		mData = data;
		mSet=set;
		// The sort works in place on the entity's own list, so every position used by getItem and
		// getView refers to the sorted order.
		bubbleSort(mData.getData());

	}

	@SuppressWarnings("unchecked")
	public static void bubbleSort(List<StudentEntity.DataBean> list) {
		// Sorts in place with Collections.sort rather than by hand, using the comparator below.
		Collections.sort(list, new NameComparator());
	}

	@SuppressWarnings("rawtypes")
	static class NameComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			StudentEntity.DataBean s1 = (StudentEntity.DataBean) o1;
			StudentEntity.DataBean s2 = (StudentEntity.DataBean) o2;
			// Case-insensitive, so "bob" sorts before "Carl" although 'b' is greater than 'C' in
			// plain string order.
			return s1.getName().compareToIgnoreCase(s2.getName());
		}
	}

	@Override
	public int getCount() {
		return mData.getData().size();
	}

	@Override
	public Object getItem(int position) {
		return mData.getData().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public interface OnItemCheckChangeListener {
		void onCheckChanged(boolean isChecked, StudentEntity.DataBean studentEntity);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.main_student_listview_item, null);
			holder.checkBox = convertView.findViewById(R.id.student_listview_item_checkbox);
			holder.userIcon = convertView.findViewById(R.id.student_listview_item_icon);
			holder.studentName = convertView.findViewById(R.id.student_listview_item_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.studentName.setText(mData.getData().get(position).getName());
		// The listener is attached before the checked state is applied below, so those setChecked
		// calls fire it whenever they change the state, updating the bean and notifying the
		// outside listener. Without a registered listener nothing is written back to the bean, so
		// getCheckedId sees no toggles.
		holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (onItemCheckChangeListener != null) {
				mData.getData().get(position).setChecked(isChecked);
				onItemCheckChangeListener.onCheckChanged(isChecked, mData.getData().get(position));
			}
		});
		// A reused row first shows this student's own flag, not the previous student's check.
		holder.checkBox.setChecked(mData.getData().get(position).isChecked());
		// Any id in the set equal to this student's card id turns the box on, which through the
		// listener above also marks the bean checked; ids not found in the list have no effect.
		if (mSet!=null) {
			for (String id : mSet) {
				if (mData.getData().get(position).getCardid().toString().equals(id.toString())){
					holder.checkBox.setChecked(true);
				}
			}
		}

		return convertView;
	}

	/**
	 * Builds a new set on each call from the beans' flags; equal card ids collapse into one entry,
	 * and an empty list gives an empty set.
	 */
	public Set<String> getCheckedId() {
		Set<String> ids = new HashSet<>();
		for (StudentEntity.DataBean data : mData.getData()) {
			if (data.isChecked()) {
				ids.add(data.getCardid());
			}
		}
		return ids;
	}

	/**
	 * Stored as the row's tag so a recycled row reuses its child views instead of looking them up
	 * again.
	 */
	class ViewHolder {
		CheckBox checkBox;
		ImageView userIcon;
		TextView studentName;
	}

}
