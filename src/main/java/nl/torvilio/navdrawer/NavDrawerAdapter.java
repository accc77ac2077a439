package nl.torvilio.navdrawer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Each item inflates its own row, so the resource passed in does not shape the rows.
 */
public class NavDrawerAdapter extends ArrayAdapter<NavDrawerItem> {

    private LayoutInflater inflater;

    public NavDrawerAdapter(Context context, int resource) {
        super(context, resource);

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavDrawerItem item = getItem(position);
        return item.getView(convertView, parent, item, inflater);
    }

    /**
     * One more than the highest type among the rows, and at least 2 for sections (0) and items (1).
     * ListView reads this when the adapter is set, and needs every type a row may have counted,
     * also when the menu holds only one kind of row or none.
     */
    @Override
    public int getViewTypeCount() {
        int count = 2;
        for(int i = 0; i < getCount(); ++i) {
            count = Math.max(count, getItemViewType(i) + 1);
        }
        return count;
    }

    /**
     * Only checkable rows are enabled, so section headers and non-checkable items get no click.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isCheckable();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }


    /**
     * Replaces all contents. A null array leaves the adapter empty. addAll only exists from
     * Honeycomb, so older versions add one item at a time.
     */
    public void setData(NavDrawerItem[] items) {
        clear();
        if(items != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                addAllHoneyComb(items);
            } else {
                for (NavDrawerItem item : items) {
                    super.add(item);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void addAllHoneyComb(NavDrawerItem... items) {
        super.addAll(items);
    }
}
