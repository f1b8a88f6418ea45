package com.talneria.logcat.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.talneria.logcat.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A half-copy of ArrayAdapter, but one that is also Filterable and sorts 
 * its output by string value, ignoring case.
 *
 */
public class SortedFilterArrayAdapter<T> extends BaseAdapter implements Filterable  {

	/**
	 * Contains the list of objects that represent the data of this
	 * ArrayAdapter. The content of this list is referred to as "the array" in
	 * the documentation.
	 */
	private List<T> mObjects;
	
	/**
	 * Context which inflates TextViews
	 */
	private Context mContext;
	
	/**
	 * A copy of the original mObjects array, initialized from and then used
	 * instead as soon as the mFilter ArrayFilter is used. mObjects will then
	 * only contain the filtered values.
	 */
	private ArrayList<T> mOriginalValues;
	private ArrayFilter mFilter;
	private final Object mLock = new Object();
	private boolean mNotifyOnChange = true;
	
	/**
	 * Orders by toString() ignoring case, so items must be non-null and give non-null strings;
	 * "apple" sorts before "Banana".
	 */
	private Comparator<T> stringComparator = new Comparator<T>() {

		@Override
		public int compare(T first, T second) {
			return first.toString().compareToIgnoreCase(second.toString());
		}
	};
	
	
	/**
	 * Items keep the given order until a filter runs; only filter results are sorted.
	 */
	public SortedFilterArrayAdapter(Context context, List<T> objects) {
		init(context, objects);
	}
	
    /**
     * Adds the specified object at the end of the array.
     *
     * @param object The object to add at the end of the array.
     */
    public void add(T object) {
    	// Once filtering has begun, mObjects holds only the filtered items, so new items go to the
    	// full list and appear after the next filter run.
    	// The check and the add hold the lock, so a first filter run can't snapshot in between.
    	synchronized (mLock) {
    		if (mOriginalValues != null) {
    			mOriginalValues.add(object);
    			if (mNotifyOnChange) 
    				notifyDataSetChanged();
    		} else {
    			mObjects.add(object);
    			if (mNotifyOnChange) 
    				notifyDataSetChanged();
    		}
    	}
    }

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
        // Resets the flag so later add calls notify again.
        mNotifyOnChange = true;
	}

	private void init(Context context, List<T> objects) {
		mContext = context;
		// The caller's list is kept, not copied, so adds before the first filter change that list.
		mObjects = objects;
	}
	
	/**
	 * 
	 * @return The context
	 */
	public Context getContext() {
		return mContext;
	}
	
	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public T getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever filtering or sorting reorders items.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView);
	}

    private View createViewFromResource(int position, View convertView) {
        TextView text;

        // Styling is applied only to new views; recycled views keep theirs and only get new text.
        if (convertView == null) {
            text = new TextView(mContext);
            
            int dipPadding = Utils.dipToPx(mContext, 4);
            text.setPadding(0, dipPadding, 0, dipPadding);
            text.setTextSize(18);
            text.setSingleLine();
            text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            text.setLayoutParams(new AbsListView.LayoutParams(
            		android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            		android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            text = (TextView) convertView;
        }

        T item = getItem(position);
        text.setText(item.toString());

        return text;
    }
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView);
	}
	
    @Override
	public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
	}

    /**
     * <p>An array filter constrains the content of the array adapter with
     * a prefix. Each item that does not start with the supplied prefix
     * is removed from the list.</p>
     */
    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first filter run snapshots the unfiltered items; from then on mObjects only
            // receives filter results.
            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<T>(mObjects);
                }
            }

            // A null or empty prefix shows every item, sorted on a copy so the full list keeps its
            // order.
            if (prefix == null || prefix.length() == 0) {
                synchronized (mLock) {
                    ArrayList<T> list = new ArrayList<T>(mOriginalValues);
                    Collections.sort(list, stringComparator);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Case-insensitive prefix match: "Ab" keeps "abc" and "ABD" but not "cab".
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<T> values = mOriginalValues;
                final int count = values.size();

                ArrayList<T> newValues = new ArrayList<T>(count);

                for (int i = 0; i < count; i++) {
                    T value = values.get(i);
                    String valueText = value.toString().toLowerCase();

                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);	
                    } 

                }

                Collections.sort(newValues, stringComparator);
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	mObjects = (List<T>) results.values;
            // An empty result invalidates the data set instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }


}
