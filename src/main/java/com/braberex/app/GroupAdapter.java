/*
 * Turns a list of groups into rows that each show only the group's name, for GroupActivity.
 * getItem returns the Groups object itself, so a tapped row can be opened with its id and owner.
 */
package com.braberex.app;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braberex.model.Groups;

import java.util.List;

public class GroupAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Groups> groups;

    public GroupAdapter(Context context, List<Groups> groups) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.groups = groups;
    }

    @Override
    public int getCount(){
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // A new row view is inflated on every call; convertView is not reused.
            final View vi = mInflater.inflate(R.layout.group_details, null);
            Groups group = groups.get(position);

            TextView txtView = vi.findViewById(R.id.group_name_TxtView);
            txtView.setText(group.getGroupName());

            return vi;

        } catch (Exception ex) {
            Log.e("GroupAdapter:", ex.getMessage());
            return null;
        }
    }
}
