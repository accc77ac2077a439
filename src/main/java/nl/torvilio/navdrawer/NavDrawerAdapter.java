package nl.torvilio.navdrawer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.SparseIntArray;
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
     * Counts the distinct types among the current items. A list with sections (0) and items (1)
     * gives 2. ListView reads this when the adapter is set.
     */
    @Override
    public int getViewTypeCount() {
        SparseIntArray types = new SparseIntArray();
        for(int i = 0; i < getCount(); ++i) {
            int type = getItemViewType(i);
            // -1 marks a type not yet seen. The shown item types are 0 and 1.
            if(types.get(type, -1) == -1) {
                types.put(type, type);
            }
        }
        return types.size();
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
