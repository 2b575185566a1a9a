/*
 * Feeds the navigation drawer list with one row per NavItem, showing its title, an optional icon
 * and a background color that marks the selected item. Rows handed back by the list are reused, so
 * every field a row shows is set again on each call.
 */
package de.pelnevan.comunio2018.content;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelnevan.comunio2018.R;

import java.util.List;

public class NavDrawerAdapter extends BaseAdapter {
    private Activity activity = null;
    /**
     * Static, so every new adapter replaces the inflater that all instances share.
     */
    private static LayoutInflater inflater = null;

    private final List<NavItem> items;

    public NavDrawerAdapter(Activity a, List<NavItem> items) {
        activity = a;
        this.items = items;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item's own id, which getView also sets as the row's view id.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        View v = cv;

        if (v == null) {
            v = inflater.inflate(R.layout.navdraweritem, null);
        }

        // Both branches set a color, since a recycled row may still carry the other one.
        if( items.get(position).selected )
        {
            v.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.menuselectgreen));
        }
        else {
            v.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.menubackgroundgreen));
        }

        TextView text = (TextView) v.findViewById(R.id.itemtext);
        ImageView image = (ImageView) v.findViewById(R.id.itemimage);

        text.setText(items.get(position).title);
        // -1 means no icon, and the image of a recycled row is cleared.
        if( items.get(position).iconResource != -1 )
            image.setImageResource(items.get(position).iconResource);
        else
            image.setImageDrawable(null);

        v.setId(items.get(position).id);

        return v;
    }
}
