/*
 * Describes the drawer's entries and turns them into a NavDrawerAdapter. Builder appends or
 * inserts entries into one ordered list, using its default section or item layout when given
 * layout 0, and createAdaptor copies that list into a new adapter. MenuSection rows have view type
 * 0 and are never checkable, so the adapter disables them; MenuItem rows have type 1 and carry an
 * icon and their own flags. Both build their views with a holder kept in the view's tag, finding
 * children by the tags "label" and "icon".
 */
package nl.torvilio.navdrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NavDrawerMenu {
    //region Private fields
    private List<NavDrawerItem> mItems = new ArrayList<NavDrawerItem>();

    /**
     * Copies the entries at call time, so entries added later do not appear in this adapter; each
     * call builds a new adapter. resId is handed to the ArrayAdapter constructor.
     */
    public NavDrawerAdapter createAdaptor(Context context, int resId) {
        NavDrawerItem[] items = mItems.toArray(new NavDrawerItem[mItems.size()]);
        NavDrawerAdapter adaptor = new NavDrawerAdapter(context, resId);
        adaptor.setData(items);
        return adaptor;
    }
    // endregion

    //region NavDrawerSection
    public static class MenuSection implements NavDrawerItem {
        /**
         * View type returned by getType; NavDrawerAdapter counts at least two types, covering this
         * one and ITEM_TYPE.
         */
        public static final int SECTION_TYPE = 0;

        private int mId;
        private int mLabel;
        private int mLayout;

        public static MenuSection createMenuItem(int id, int label, int layout) {
            return new MenuSection(id, label, layout);
        }

        public MenuSection(int id, int label, int layout) {
            mId = id;
            mLabel = label;
            mLayout = layout;
        }

        @Override
        public boolean updateActionBarTitle() {
            // Sections never change the title and are never checkable, which also makes
            // NavDrawerAdapter report them as disabled.
            return false;
        }

        @Override
        public boolean isCheckable() {
            return false;
        }

        @Override
        public int getLabel() {
            return mLabel;
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public int getType() {
            return SECTION_TYPE;
        }

        /**
         * The adapter passes the item itself, so item and this are the same section. A new view is
         * inflated from mLayout and gets a holder stored as its tag; a recycled view gets its
         * holder back from that tag. The layout must contain a TextView tagged "label".
         */
        @Override
        public View getView(View convertView, ViewGroup parent, NavDrawerItem item, LayoutInflater inflater) {
            MenuSection menuSection = (MenuSection)item;

            MenuSectionHolder holder = null;
            if(convertView == null) {
                convertView = inflater.inflate(mLayout, parent, false);
                holder = new MenuSectionHolder();
                holder.labelView = convertView.findViewWithTag("label");
                convertView.setTag(holder);
            }

            if(holder == null) {
                holder = (MenuSectionHolder)convertView.getTag();
            }

            holder.labelView.setText(menuSection.getLabel());
            return convertView;
        }

        private class MenuSectionHolder {
            private TextView labelView;
        }
    }

    //endregion

    //region NavDrawerItem
    public static class MenuItem implements NavDrawerItem {
        /**
         * View type 1 is kept separate from sections, so ListView hands item rows only recycled
         * item views.
         */
        public static final int ITEM_TYPE = 1;

        private int mId;
        private int mLabel;
        private int mLayout;
        private int mIcon;

        /**
         * Read by selectItem: whether an accepted tap sets the title, and whether the row stays
         * checked.
         */
        private boolean mUpdateActionBarTitle;
        private boolean mCheckable;

        public static MenuItem createMenuItem(int id, int label, int layout, int icon, boolean updateActionBarTitle, boolean checkable) {
            return new MenuItem(id, label, layout, icon, updateActionBarTitle, checkable);
        }

        public MenuItem(int id, int label, int layout, int icon, boolean updateActionBarTitle, boolean checkable) {
            mId = id;
            mLabel = label;
            mLayout = layout;
            mIcon = icon;
            mUpdateActionBarTitle = updateActionBarTitle;
            mCheckable = checkable;
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public int getLabel() {
            return mLabel;
        }

        public int getIcon() {
            return mIcon;
        }

        @Override
        public boolean updateActionBarTitle() {
            return mUpdateActionBarTitle;
        }

        @Override
        public boolean isCheckable() {
            return mCheckable;
        }

        /**
         * Uses the same holder pattern as MenuSection.getView. The layout needs a TextView tagged
         * "label" and an ImageView tagged "icon", and mIcon is a drawable resource id.
         */
        @Override
        public View getView(View convertView, ViewGroup parent, NavDrawerItem item, LayoutInflater inflater) {
            MenuItem menuItem = (MenuItem)item;
            MenuItemHolder holder = null;
            if(convertView == null) {
                convertView = inflater.inflate(mLayout, parent, false);

                holder = new MenuItemHolder();
                holder.labelView = convertView.findViewWithTag("label");
                holder.iconView = convertView.findViewWithTag("icon");
                convertView.setTag(holder);
            }

            if(holder == null) {
                holder = (MenuItemHolder)convertView.getTag();
            }

            holder.labelView.setText(menuItem.getLabel());
            holder.iconView.setImageResource(menuItem.getIcon());
            return convertView;
        }

        @Override
        public int getType() {
            return ITEM_TYPE;
        }

        private class MenuItemHolder {
            private TextView labelView;
            private ImageView iconView;
        }
    }
    //endregion

    //region NavDrawerMenu.Builder
    public static class Builder {
        /**
         * Layouts used when addSection or addItem get 0, a value that no Android resource id uses.
         */
        private int sectionLayout;
        private int itemLayout;
        private NavDrawerMenu menu = new NavDrawerMenu();

        public Builder(int sectionLayout, int itemLayout) {

            this.sectionLayout = sectionLayout;
            this.itemLayout = itemLayout;
        }

        /**
         * Returns the menu being built, not a copy; later add calls still change it but do not
         * reach adapters already created.
         */
        public NavDrawerMenu build() {
            return menu;
        }

        public Builder addSection(int id, int label, int layout) {
            if(layout == 0) {
                layout = sectionLayout;
            }
            menu.mItems.add(MenuSection.createMenuItem(id, label, layout));
            return this;
        }

        /**
         * Inserts with List.add(index): on a list of 3 entries, index 1 puts the section second
         * and shifts the old entries at 1 and 2 to 2 and 3. An index below 0 or above the size
         * throws.
         */
        public Builder addSectionAtIndex(int id, int label, int layout, int index) {
            if(layout == 0) {
                layout = sectionLayout;
            }
            menu.mItems.add(index, MenuSection.createMenuItem(id, label, layout));
            return this;
        }

        public Builder addItem(int id, int label, int layout, int icon, boolean updateActionBarTitle, boolean checkable) {
            if(layout == 0) {
                layout = itemLayout;
            }
            menu.mItems.add(MenuItem.createMenuItem(id, label, layout, icon, updateActionBarTitle, checkable));
            return this;
        }

        public Builder addItemAtIndex(int id, int label, int layout, int icon, boolean updateActionBarTitle, boolean checkable, int index) {
            if(layout == 0) {
                layout = itemLayout;
            }
            menu.mItems.add(index, MenuItem.createMenuItem(id, label, layout, icon, updateActionBarTitle, checkable));
            return this;
        }

        /**
         * Adds a caller-made entry as it is; no default layout is applied.
         */
        public Builder addDrawerItem(NavDrawerItem item) {
            menu.mItems.add(item);
            return this;
        }

        public Builder addDrawerItemAtIndex(NavDrawerItem item, int index) {
            menu.mItems.add(index, item);
            return this;
        }
    }
    //endregion
}
