/*
 * Feeds a list view with one row per ProductButton, in the order of the array given at
 * construction, and uses the row position as the item id. Each row is inflated from the button
 * layout once and then reused. Its label and icon views are looked up once and kept in a holder
 * stored as the view's tag.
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
import com.melvalin.menu.ProductButton;

public class RightNavAdapter extends BaseAdapter {

    private ProductButton[] mButtons;

    private LayoutInflater mInflater;

    public RightNavAdapter(Context context, ProductButton[] buttons) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LeftNavAdapter.ViewHolder holder;

        // Without a recycled row, a new one is inflated and its child views are cached in the tag;
        // a recycled row gets its holder back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.button, null);

            holder = new LeftNavAdapter.ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.button_text_id);
            holder.icon = (ImageView) convertView.findViewById(R.id.button_icon_id);

            convertView.setTag(holder);
        } else {
            holder = (LeftNavAdapter.ViewHolder) convertView.getTag();
        }

        holder.text.setText(mButtons[position].getLabel());
        holder.icon.setImageDrawable(mButtons[position].getIcon());

        // The background is set in both branches because a recycled row may still carry the colour
        // of the button it showed before.
        if (mButtons[position].isSelected()) {
            convertView.setBackgroundColor(ProductButton.getSelectedBackgroundColor());
        } else {
            convertView.setBackgroundColor(ProductButton.getDefaultBackgroundColor());
        }

        holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return convertView;
    }
}
