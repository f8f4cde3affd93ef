/*
 * Lists variant names, coloring orange those whose position is true in a parallel boolean array.
 * changeSelection swaps the array and redraws.
 */
package com.pellalia.petzl.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pellalia.petzl.R;

import java.util.ArrayList;

public class RedAdapter extends BaseAdapter {

	private final ArrayList<String> allVariant;

	/**
	 * Indexed by list position, so it must be at least as long as allVariant, or getView throws.
	 */
	private boolean[] isChecked;
	
	private final LayoutInflater inflater;
	
	private final int COULEUR_SI_SELECTIONNEE;


	public RedAdapter(ArrayList<String> allvariant, boolean[] isChecked, Context context) {
		super();
		this.allVariant = allvariant;
		this.isChecked = isChecked;
		
		this.inflater = LayoutInflater.from(context);

		// Resolved once at construction and reused for every checked row.
		COULEUR_SI_SELECTIONNEE = context.getResources().getColor(R.color.petzl_orange);
	}

	@Override
	public int getCount() {
		return allVariant.size();
	}

	@Override
	public Object getItem(int position) {
		return allVariant.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		// A fresh view per call means unchecked rows keep the layout's default color without an
		// explicit reset.
		View itemView = inflater.inflate(R.layout.red_list_item, null);

		TextView mTextView = (TextView) itemView.findViewById(R.id.tv_red_mode);	
		mTextView.setText((String)getItem(position));

		// si actif , on colore en orange
		if(isChecked[position]){
			mTextView.setTextColor(COULEUR_SI_SELECTIONNEE);			
		}
		
		return itemView;
	}
	
	public void changeSelection(boolean[] listeSelected) {
		// The array is stored as given, not copied, so later writes by the caller show at the next
		// redraw.
		this.isChecked = listeSelected;
		
		// on change notre selection puis on notifie tout
		notifyDataSetChanged();
		
		
	}



}
