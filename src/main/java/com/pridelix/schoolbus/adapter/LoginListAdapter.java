/*
 * Backs a login drop-down in one of two modes chosen by the constructor: server name strings, or
 * LoginEntity entries shown by phone number. The type field decides which list getCount, getItem,
 * getView and the delete callback read. Only the list for the chosen mode is assigned, and the
 * other stays null. Each row shows an icon, a text and a delete image that reports its row through
 * OnItemDeleteClickListener.
 */
package com.pridelix.schoolbus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridelix.schoolbus.R;
import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.entity.LoginEntity;

import java.util.List;

public class LoginListAdapter extends BaseAdapter{

    private Context mContext;
    private List<String> mListServer = null;
    private List<LoginEntity> mList;
    private int type;
    private OnItemDeleteClickListener onItemDeleteClickListener;

    public LoginListAdapter(Context context, List<String> list){
        this.mContext = context;
        this.mListServer = list;
        this.type = Contant.ADAPTER_TYPE_SERVER;
    }

    /**
     * getCount and getItem read mList for any type other than ADAPTER_TYPE_SERVER. getView fills
     * the icon and text only for ADAPTER_TYPE_PHONE.
     */
    public LoginListAdapter(Context context, List<LoginEntity> list, int type){
        this.mContext = context;
        this.mList = list;
        this.type = type;
    }

    public void setOnItemDeleteClickListener(OnItemDeleteClickListener onItemDeleteClickListener) {
        this.onItemDeleteClickListener = onItemDeleteClickListener;
    }

    @Override
    public int getCount() {
        if (type == Contant.ADAPTER_TYPE_SERVER)
            return mListServer.size();
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        if (type == Contant.ADAPTER_TYPE_SERVER)
            return mListServer.get(position);
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View rowView;

        // The holder is stored as the row's tag, so a recycled row skips inflation and the three
        // view lookups.
        if (convertView == null){
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.login_listview_item, null);

            holder.icon = rowView.findViewById(R.id.login_listview_item_icon);
            holder.content = rowView.findViewById(R.id.login_listview_item_content);
            holder.imgbtn = rowView.findViewById(R.id.login_listview_item_imgbtn);
            rowView.setTag(holder);
        }else{
            rowView = convertView;
            holder = (ViewHolder)rowView.getTag();
        }

        // The icon shows the mode: a server icon with the server name, or a user icon with the
        // entry's phone.
        if (type == Contant.ADAPTER_TYPE_SERVER) {
            holder.icon.setImageResource(R.mipmap.server);
            holder.content.setText(mListServer.get(position));
        }else if (type == Contant.ADAPTER_TYPE_PHONE){
            holder.icon.setImageResource(R.mipmap.user);
            holder.content.setText(mList.get(position).getPhone());
        }

        holder.imgbtn.setImageResource(R.mipmap.delete);
        // A new listener is set on every bind so that it captures this row's position. In server
        // mode the phone is "" and the server name is the row text; in phone mode the entry's
        // phone and server are both passed.
        holder.imgbtn.setOnClickListener(v -> {
            if(onItemDeleteClickListener != null){
                if (type == Contant.ADAPTER_TYPE_SERVER) {
                    onItemDeleteClickListener.onClick(type, "", mListServer.get(position), position);
                }else if (type == Contant.ADAPTER_TYPE_PHONE) {
                    onItemDeleteClickListener.onClick(type, mList.get(position).getPhone(), mList.get(position).getServer(), position);
                }
            }
        });

        return rowView;
    }

    class ViewHolder{
        ImageView icon;
        TextView content;
        ImageView imgbtn;
    }

    public interface OnItemDeleteClickListener{
        /**
         * type is the adapter mode, and id is the row's position in its list rather than a stored
         * key.
         */
        void onClick(int type, String phone, String servername, int id);
    }
}
