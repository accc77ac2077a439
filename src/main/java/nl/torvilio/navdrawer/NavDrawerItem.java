/*
 * One drawer row: selection flags, label string resource, id, adapter view type, and how it builds
 * its view.
 */
package nl.torvilio.navdrawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface NavDrawerItem {
    boolean updateActionBarTitle();
    boolean isCheckable();
    int getLabel();
    int getId();

    int getType();

    View getView(View convertView, ViewGroup parent, NavDrawerItem item, LayoutInflater inflater);
}
