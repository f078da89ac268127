/*
 * Fills a ListView of country codes with two row kinds: entries whose country code is "-1" are
 * section headers showing their country name, and all other entries are selectable country rows.
 * The constructor passes the entity to CountryCodeTreeHelper.sortCountryCodeData before storing
 * it, and every position computed afterwards refers to the resulting order. initPosition then
 * builds two lookups from those positions, one from header name to position and one from position
 * to country entry. getItemViewType drives the layout choice and holder recycling in getView, and
 * it drives isEnabled too.
 */
package com.pridelix.schoolbus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pridelix.schoolbus.R;
import com.pridelix.schoolbus.entity.CountryCodeEntity;
import com.pridelix.schoolbus.utils.CountryCodeTreeHelper;

import java.util.HashMap;
import java.util.Map;

public class CountryCodeAdapter extends BaseAdapter {

    private Context mContext;
    private CountryCodeEntity mData;
    private Map<String, Integer> mPositionMap;
    private Map<Integer, CountryCodeEntity.DataBean> mPositionNameMap;

    /**
     * View type ids must lie in 0 to getViewTypeCount() - 1, which is why they are 0 and 1 with a
     * count of 2.
     */
    private static final int mType = 0;
    private static final int mItem = 1;


    public CountryCodeAdapter(Context mContext, CountryCodeEntity data){
        this.mContext = mContext;
        this.mPositionMap = new HashMap<String, Integer>();
        this.mPositionNameMap = new HashMap<Integer, CountryCodeEntity.DataBean>();
        CountryCodeTreeHelper.sortCountryCodeData(data);
        this.mData = data;
        initPosition();
    }

    @Override
    public int getItemViewType(int position) {
        if (mData.getData().get(position).getCountryCode().equals("-1"))
            return mType;
        return mItem;
    }

    /**
     * Each index goes into exactly one map. Example: the sorted list [header "A", Algeria, header
     * "B"] gives mPositionMap {A=0, B=2} and mPositionNameMap {1=Algeria}. A repeated header name
     * keeps only its last position.
     */
    private void initPosition(){
        for (int i = 0;i < mData.getData().size();i ++){
            if (mData.getData().get(i).getCountryCode().equals("-1")) {
                mPositionMap.put(mData.getData().get(i).getCountryName(), i);
            }else {
                mPositionNameMap.put(i, mData.getData().get(i));
            }
        }
    }

    /**
     * Returns the live map rather than a copy. The header positions let a caller jump to a
     * section.
     */
    public Map<String, Integer> getPositionMap(){
        return this.mPositionMap;
    }

    public Map<Integer, CountryCodeEntity.DataBean> getPositionNameMap(){
        return this.mPositionNameMap;
    }

    @Override
    public int getCount() {
        return mData.getData().size();
    }

    @Override
    public Object getItem(int i) {
        return mData.getData().get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        ViewHolder holder = null;
        ViewHolder_type holder_type = null;

        // Both holders are created, but only the one matching this row's type is filled and
        // tagged. Because the view type count and type are overridden, ListView only offers a
        // convertView of the same type, so the tag cast in the else branch matches.
        if (convertView == null){
            holder = new ViewHolder();
            holder_type = new ViewHolder_type();
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (type){
                case mType:{
                    convertView = inflater.inflate(R.layout.country_code_listview_item_type, null);
                    holder_type.typeName = convertView.findViewById(R.id.country_code_item_type_tv);
                    convertView.setTag(holder_type);
                }
                break;

                case mItem:{
                    convertView = inflater.inflate(R.layout.country_code_listview_item, null);
                    holder.countryName = convertView.findViewById(R.id.countryName);
                    convertView.setTag(holder);
                }
                break;

                default:break;
            }
        }else{
            switch (type){
                case mType:{
                    holder_type = (ViewHolder_type)convertView.getTag();
                }
                break;

                case mItem:{
                    holder = (ViewHolder)convertView.getTag();
                }
                break;

                default:break;
            }
        }

        // Both kinds of row show the country name; for a header, that name is the section label.
        switch (type){
            case mType:{
                holder_type.typeName.setText(mData.getData().get(position).getCountryName());
            }
            break;

            case mItem:{
                holder.countryName.setText(mData.getData().get(position).getCountryName());
            }
            break;

            default:break;
        }

        return convertView;
    }

    class ViewHolder{
        TextView countryName;
    }

    class ViewHolder_type{
        TextView typeName;
    }

    @Override
    public boolean isEnabled(int position) {
        // Section headers cannot be selected
        if(getItemViewType(position) == mType)
        {
            return false;
        }
        // Country rows fall back to BaseAdapter, which enables every row.
        return super.isEnabled(position);
    }
}
