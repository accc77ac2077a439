/*
 * Keeps menu items in insertion order, exposing only the count, indexed lookup and append.
 */
package nl.valvovo.menu;

import java.util.ArrayList;
import java.util.List;

public class IBoxMenuItemList {

    protected List<IBoxMenuItem> items;

    public IBoxMenuItemList() {
        items = new ArrayList<>();
    }

    public int size() {
        return items.size();
    }

    /**
     * Throws IndexOutOfBoundsException when idx is outside 0 to size()-1.
     */
    public IBoxMenuItem getItem(int idx) {
        return items.get(idx);
    }

    public boolean add(IBoxMenuItem item) {
        return items.add(item);
    }
}
