/*
 * Backs a filterable list of dealers, one row per dealer showing its name. The adapter keeps its
 * own copy of the dealers as the source for every search, while the list passed in is the one
 * displayed; the name filter clears and refills that displayed list in place and then tells the
 * view to redraw.
 */
package com.melvalin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.melvalin.R;
import com.melvalin.dealer.Dealer;

import java.util.ArrayList;
import java.util.List;

public class DealerListAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private List<Dealer> mFilteredDealers;
    private List<Dealer> mOriginalDealers;
    private Filter mFilter;

    public DealerListAdapter(Context context, List<Dealer> dealers) {
        // The displayed list is the caller's own list object, not a copy, so publishResults
        // changes it; it must be mutable because it is cleared and refilled.
        mFilteredDealers = dealers;
        // Snapshot taken once here; filtering always searches this copy, so an empty constraint
        // matches every name and brings back all dealers.
        mOriginalDealers = new ArrayList<>();
        mOriginalDealers.addAll(dealers);
        mContext = context;
    }

    @Override
    public int getCount() {
        return mFilteredDealers != null ? mFilteredDealers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or beyond the current size return null rather than throwing.
        return mFilteredDealers != null && mFilteredDealers.size() > position
                ? mFilteredDealers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever filtering changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Dealer dealer = mFilteredDealers.get(position);

        if (dealer == null) {
            return null;
        }

        View dealerListItem =
                convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout
                        .dealer_list_item, parent, false);

        TextView name = (TextView) dealerListItem.findViewById(R.id.dealer_name);
        name.setText(dealer.getName());

        return dealerListItem;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new DealerNameFilter();
        }

        return mFilter;
    }


    private class DealerNameFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<Dealer> filteredDealers = new ArrayList<>();

            for (Dealer currentDealer : mOriginalDealers) {
                // Case-insensitive substring match; for example, the constraint "ar" keeps a
                // dealer named "Carson".
                if (currentDealer.getName().toLowerCase().contains(
                        constraint.toString().toLowerCase())) {
                    filteredDealers.add(currentDealer);
                }
            }

            results.count = filteredDealers.size();
            results.values = filteredDealers;

            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Refills the same list object the adapter reads from; when nothing matches, the list
            // is left empty and no rows are shown.
            mFilteredDealers.clear();
            mFilteredDealers.addAll((List<Dealer>) results.values);
            notifyDataSetChanged();
        }
    }
}
