/*
 * Lists the fixed two-entry uploadServices array as rows showing a logo and a name. The row at
 * selectedPosition is drawn in bold italic. setSelected moves that mark and redraws.
 * selectedPosition starts at 0, so the first entry is bold until setSelected is called.
 */
package com.evlevan.crossdj.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.R;

public class UploadServiceAdapter extends BaseAdapter {

    private int selectedPosition;
    private LayoutInflater mInflater;

    /**
     * Pairs a remote service value with the drawable and label used to draw its row.
     */
    public static final class UploadServiceGUIObject {
        public DjMixRemoteMedia.RemoteServices uploadService;
        public int logoId;
        public String serviceName;

        public UploadServiceGUIObject(DjMixRemoteMedia.RemoteServices uploadService, int logoId, String serviceName) {
            this.uploadService = uploadService;
            this.logoId = logoId;
            this.serviceName = serviceName;
        }
    }

    /**
     * Static and shared by all instances. getCount, getItem and getView all read from it.
     */
    public static final UploadServiceGUIObject[] uploadServices = {
            new UploadServiceGUIObject(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, R.drawable.soundcloud_logo, "SoundCloud"),
            new UploadServiceGUIObject(DjMixRemoteMedia.RemoteServices.MIXCLOUD, R.drawable.mixcloud_logo_small, "Mixcloud")};

    public UploadServiceAdapter(Context context) {
        super();
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return uploadServices.length;
    }

    @Override
    public UploadServiceGUIObject getItem(int index) {
        // Out-of-range indexes return null instead of throwing. getView indexes the array
        // directly.
        if (index < 0 || index >= uploadServices.length)
            return null;
        return uploadServices[index];
    }

    @Override
    public long getItemId(int index) {
        return index;
    }


    private class ViewHolder {
        private TextView titleView;
        private ImageView logoView;
    }

    public void setSelected(int position){
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int index, View view, ViewGroup parent) {
        if (view == null || view.getTag() == null) {
            // Inflating with a null parent, hence the lint suppression, means layout parameters
            // from the row's root are not applied. Only the name and left icon of the two-icon
            // layout are used.
            view = mInflater.inflate(R.layout.list_with_two_icons,
                    null);
            ViewHolder holder = new ViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.itemName);
            holder.logoView = (ImageView) view.findViewById(R.id.leftIcon);
            view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.logoView.setImageResource(uploadServices[index].logoId);
        holder.titleView.setText(uploadServices[index].serviceName);
        // Other rows are reset to NORMAL, so a recycled view drops the bold italic of an earlier
        // selected row.
        if(selectedPosition == index){
            holder.titleView.setTypeface(null, Typeface.BOLD_ITALIC);
        }else{
            holder.titleView.setTypeface(null, Typeface.NORMAL);
        }
        return view;
    }
}
