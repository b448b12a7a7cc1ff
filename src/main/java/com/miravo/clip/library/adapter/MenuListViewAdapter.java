/*
 * Backs a menu drawer list with MenuDrawerItem objects, building each row from
 * menu_drawer_list_item with an icon glyph, a title and a chevron. setMenuDrawerItems swaps in a
 * whole list and notifies the view, and getCount and getView then read from that list. Each row's
 * colors come from strings on the item parsed by Color.parseColor. When a string can't be parsed,
 * the row falls back to colors read from app resources.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

public class MenuListViewAdapter extends BaseAdapter {
	 
    private Context context;
    private ArrayList<MenuDrawerItem> mMenuDrawerItems;
 
    public MenuListViewAdapter(Context context) {
    	try {General.Log.v();} catch(Exception ex) {}

    	this.context = context;
    	// Starting with an empty list lets getCount and getView run before any items are set.
    	setMenuDrawerItems(new ArrayList<MenuDrawerItem>());
    }
    
	public ArrayList<MenuDrawerItem> getMenuDrawerItems() {
    	try {General.Log.v();} catch(Exception ex) {}

		return mMenuDrawerItems;
	}
 
	public void setMenuDrawerItems(ArrayList<MenuDrawerItem> menuDrawerItems) {
    	try {General.Log.v();} catch(Exception ex) {}

		mMenuDrawerItems = menuDrawerItems;
		// The list is kept as passed, and notifying makes the attached view redraw with it.
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
    	try {General.Log.v();} catch(Exception ex) {}

		return mMenuDrawerItems.size();
	}
 
	@Override
	public Object getItem(int position) {
    	try {General.Log.v();} catch(Exception ex) {}

		// Out-of-range positions return null instead of throwing.
		return 0 <= position && position < mMenuDrawerItems.size() ? mMenuDrawerItems.get(position) : null;
	}
 
	@Override
	public long getItemId(int position) {
    	try {General.Log.v();} catch(Exception ex) {}

		// The id is just the position, so ids change whenever items are inserted or removed.
		return position;
	}
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	try {General.Log.v();} catch(Exception ex) {}

		// Unlike getItem, there is no range check here, so a bad position throws.
		MenuDrawerItem menuDrawerItem = mMenuDrawerItems.get(position);
 
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.menu_drawer_list_item, null);
        }

        TextView icon = (TextView) convertView.findViewById(R.id.icon);
        icon.setTypeface(LocalModel.getClipAppTypeface());
        icon.setText(menuDrawerItem.getIcon());
        icon.setTextSize(menuDrawerItem.getIconSize());
        // GONE removes the icon and its space when the item has no glyph.
        icon.setVisibility(menuDrawerItem.getIcon() != null ? View.VISIBLE : View.GONE);

        TextView title = (TextView) convertView.findViewById(R.id.title);
        // Items with a null type get the bold typeface and typed items the regular one.
        title.setTypeface(menuDrawerItem.getType() == null ? LocalModel.getTypefaceBold() : LocalModel.getTypeface());
        title.setText(menuDrawerItem.getTitle());

        TextView disclosure = (TextView) convertView.findViewById(R.id.disclosure);
        disclosure.setTypeface(LocalModel.getClipAppTypeface());
        disclosure.setText(context.getResources().getString(R.string.icon_chevron_right));
        // Only that app sets a black chevron. Otherwise the chevron keeps whatever color the
        // inflated or recycled view already has.
        if(LocalModel.getIsPulseTVApp())
        	disclosure.setTextColor(context.getResources().getColor(R.color.color_black));
        // INVISIBLE keeps the chevron's space, so titles line up whether or not it shows.
        disclosure.setVisibility(menuDrawerItem.getDisclosure() ? View.VISIBLE : View.INVISIBLE);

        try {
        	// A value such as "#FF8800" parses, while a null or malformed string throws and the
        	// resource color is used instead. The icon and title colors below follow the same
        	// pattern.
        	convertView.setBackgroundColor(Color.parseColor(menuDrawerItem.getBackgroundColor()));
        }
        catch(Exception ex) {
        	convertView.setBackgroundColor(Color.parseColor(context.getResources().getString(R.color.color_fluorescent_orange)));
        }
        try {
        	icon.setTextColor(Color.parseColor(menuDrawerItem.getIconColor()));
        }
        catch(Exception ex) {
        	icon.setTextColor(Color.parseColor(context.getResources().getString(R.color.color_fluorescent_yellow)));
        }
        try {
        	title.setTextColor(Color.parseColor(menuDrawerItem.getTextColor()));
        }
        catch(Exception ex) {
        	title.setTextColor(Color.parseColor(context.getResources().getString(R.color.color_fluorescent_yellow)));
        }
 
        return convertView;
	}
}
