/*
 * Feeds a spinner from a caller-supplied List. Every row, closed or dropped down, is built by
 * inflating R.layout.spinner_item and putting the item's toString() into R.id.spinner_textView.
 * The superclass is given no items, so getCount and getItem must read the held list for anything
 * to show. Dropdown rows reuse the same view with larger padding and text.
 */
package com.wellera.vehiclescanner.resources;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rapidevac.nfc.R;

import java.util.List;

public class SpinAdapter<T> extends ArrayAdapter<T> {
	
	private Context context;
	private List<T> values;

	/**
	 * The list is kept by reference and never handed to ArrayAdapter, so ArrayAdapter's add and
	 * remove do not change what is shown.
	 */
	public SpinAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId);
		
		this.context = context;
		values = objects;
	}

	public SpinAdapter(Context context, int resource,
			int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId);
		
		this.context = context;
		values = objects;
	}
	
	public int getCount(){
		return values.size();
	}
	
	public T getItem(int position){
		return values.get(position);
	}
	
	public long getItemId(int position){
		return position;
	}

	
	  @Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	       View mySpinner = getCustomView(position, convertView, parent);
	       TextView main_text = mySpinner .findViewById(R.id.spinner_textView);
	        
	        main_text.setPadding(20, 30, 20, 30);
	        main_text.setTextSize(24);

	        return mySpinner;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        return getCustomView(position, convertView, parent);
	    }

	    /**
	     * Inflates a fresh view on every call and ignores convertView; the cast requires the
	     * context to be an Activity.
	     */
	    public View getCustomView(final int position, View convertView, ViewGroup parent)
	    {
	        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

	        View mySpinner = inflater.inflate(R.layout.spinner_item, parent,
	                false);
	        TextView main_text = mySpinner.findViewById(R.id.spinner_textView);
	        main_text.setText(values.get(position).toString());

	        return mySpinner;
	    }

}
