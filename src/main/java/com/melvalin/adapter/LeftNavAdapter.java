/*
 * Supplies rows for a navigation list from a fixed array of category buttons, each row showing the
 * button's label and icon on a background colour that marks whether it is selected. Row views are
 * reused, with their child views cached in a ViewHolder stored as the view's tag, and getPosition
 * maps a button back to its index by category id.
 */
package com.melvalin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalin.R;
import com.melvalin.menu.CategoryButton;

public class LeftNavAdapter extends BaseAdapter {

    private CategoryButton[] mButtons;

    private LayoutInflater mInflater;

    public LeftNavAdapter(Context context, CategoryButton[] buttons) {
        mInflater = LayoutInflater.from(context);
        mButtons = buttons;
    }

    @Override
    public int getCount() {
        return mButtons.length;
    }

    @Override
    public Object getItem(int position) {
        return mButtons[position];
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the button itself rather than from the position.
        return mButtons[position].getId();
    }

    static class ViewHolder {
        TextView text;
        ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated once and its child views looked up and cached in the tag; recycled
        // rows reuse that holder and skip the lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.button, null);

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.button_text_id);
            holder.icon = (ImageView) convertView.findViewById(R.id.button_icon_id);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(mButtons[position].getLabel());
        holder.icon.setImageDrawable(mButtons[position].getIcon());

        // Both branches set the colour because a recycled view may still carry the previous row's
        // background.
        if (mButtons[position].isSelected()) {
            convertView.setBackgroundColor(CategoryButton.getSelectedBackgroundColor());
        } else {
            convertView.setBackgroundColor(CategoryButton.getDefaultBackgroundColor());
        }

        holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return convertView;
    }

    public CategoryButton getButton(int position) {
        return mButtons[position];
    }

    public int getPosition(CategoryButton button) {
        int id = button.getCategory().getId();

        // Compares category ids, not button identity, so it returns the first index whose button
        // has the same category id, or -1 when none matches.
        for (int i = 0; i < mButtons.length; i++) {
            CategoryButton b = mButtons[i];
            if (b.getCategory().getId() == id) {
                return i;
            }
        }

        return -1;
    }
}
