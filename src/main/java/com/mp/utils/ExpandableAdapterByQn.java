/*
 * Expandable list adapter that reads group and child data straight from a LifeQnCityListActivity
 * on every call, so it keeps no copy and reflects that activity's current lists. Child list i of
 * getChildArray belongs to group i of getGroupArray. Each row is inflated fresh from the
 * group_city or group_child layout. Group rows swap an arrow icon by expansion state.
 */
package com.mp.utils;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.life.LifeQnCityListActivity;
import com.mp.maoguo.R;

import java.util.List;

public class ExpandableAdapterByQn extends BaseExpandableListAdapter {

	private LifeQnCityListActivity expandable;
	
	
	public ExpandableAdapterByQn(LifeQnCityListActivity expandable) {
		this.expandable = expandable;
	}
	
	
	@Override
	public int getGroupCount() {
		return expandable.getGroupArray().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each element of the child array is expected to be a List; the raw cast fails otherwise.
		return ((List) expandable.getChildArray().get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return expandable.getGroupArray().get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((List) expandable.getChildArray().get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups because they are only positions, which fits hasStableIds
		// returning false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		 // convertView is ignored, so every call inflates a new row.
		 View view = expandable.getLayoutInflater()
	               .inflate(R.layout.group_city, null);

		 String s=(String)expandable.getGroupArray().get(groupPosition).toString();
		 
		 
		 TextView tv = (TextView) view.findViewById(R.id.groupLabel);
		 ImageView iv= (ImageView) view.findViewById(R.id.groupiv);
		 
		  // Group entries are expected to be Strings for this cast.
		  String ss = (String)expandable.getGroupArray().get(groupPosition);
		    tv.setText(ss);
		  
		  // Shows the down arrow for an expanded group and the right arrow for a collapsed one.
		  if(isExpanded){//true is Expanded or false is not isExpanded  
			  iv.setImageDrawable(expandable.getResources().getDrawable(R.drawable.icon_down1));  
		    }else{  
		    	iv.setImageDrawable(expandable.getResources().getDrawable(R.drawable.icon_right1));  
		    }
 	  
	 	return view;
	}                  

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		
		View view = expandable.getLayoutInflater()
		        	.inflate(R.layout.group_child, null);
		
		TextView tv = (TextView) view.findViewById(R.id.childLabel);
		// Uses the same group-then-child indexing as getChild and casts the entry to String.
		String ss = (String)((List)expandable.getChildArray().get(groupPosition)).get(childPosition);
    	tv.setText(ss);
    	return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Builds a plain TextView row 64 pixels high, vertically centred and left-aligned, with 36
	 * pixels of left padding.
	 */
	public TextView getGenericView(String string) {
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 64);
		TextView text = new TextView(expandable);
		text.setLayoutParams(layoutParams);
		text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		text.setPadding(36, 0, 0, 0);
		text.setText(string);
		return text;
	}
	
}
