/*
 * Lists label strings, each paired by position with its own click listener. While not connected
 * the first entry is dimmed.
 */
package com.pellalia.petzl.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pellalia.petzl.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PlusAdapter extends ArrayAdapter<String> {

	private Context context;
	private final LayoutInflater mInflater;
	private final ArrayList<String> mTextes = new ArrayList<>();
	private final ArrayList<View.OnClickListener> mListeners = new ArrayList<>();
	private boolean isConnected;
	
	public PlusAdapter(Context context, int resource, List<String> textes, Collection<View.OnClickListener> listeners) {
		super(context, resource, textes);
		mInflater = LayoutInflater.from(context);
		// Labels and listeners are copied into own lists; index i of one must match index i of the
		// other, and a missing listener throws.
		mTextes.addAll(textes);
		mListeners.addAll(listeners);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call, so the dimmed color never carries over to other
		// positions.
		TextView v = (TextView) mInflater.inflate(R.layout.plus_fragment_item, null);
		v.setId(position);
		v.setText(mTextes.get(position));
		v.setOnClickListener(mListeners.get(position));
		
		// Only position 0 is dimmed; when connected it keeps the layout's color.
		if (!isConnected && position == 0) {
			context = parent.getContext();
			
			v.setTextColor(context.getResources().getColor (R.color.petzl_tint_white_alpha40));
		}
		
		return v;
	}

	public void setIsConnected(boolean isConnected) {
		this.isConnected = isConnected;
		
	}

}
