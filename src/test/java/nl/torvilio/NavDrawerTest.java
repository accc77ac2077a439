/*
 * Builds a small drawer activity from a menu of one section and two items. The first test checks
 * the adapter's rows and view types, and how selecting a checkable and a non-checkable item moves
 * the index and title. Further tests check that an empty menu gives an empty list, and that a row
 * type defined by the caller lays out beside the built-in ones. ShopActivity records every id
 * reported to onNavItemSelected so tests can see which selections got through.
 */
package nl.torvilio;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennenia.fourso.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import nl.torvilio.navdrawer.NavDrawerActivity;
import nl.torvilio.navdrawer.NavDrawerActivityConf;
import nl.torvilio.navdrawer.NavDrawerItem;
import nl.torvilio.navdrawer.NavDrawerMenu;

/** L11: a NavDrawerActivity subclass with a section and two items. */
@RunWith(RobolectricTestRunner.class)
public class NavDrawerTest {
    public static class ShopActivity extends NavDrawerActivity {
        /**
         * Ids passed to onNavItemSelected, in the order they arrived.
         */
        final List<Integer> selected = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it is in force when the drawer layout is
            // inflated; the NoActionBar theme leaves the toolbar named in the configuration to act
            // as the action bar.
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        /**
         * Rows appear in the order added: section 1, then items 2 and 3; a subclass adds rows by
         * overriding this and extending the returned builder.
         */
        protected NavDrawerMenu.Builder menu() {
            return new NavDrawerMenu.Builder(R.layout.nav_test_section, R.layout.nav_test_item)
                    .addSection(1, R.string.nav_test_section, 0)
                    .addItem(2, R.string.nav_test_products, 0, R.drawable.std_icon, true, true)
                    .addItem(3, R.string.nav_test_help, 0, R.drawable.map_icon, false, false);
        }

        @Override
        protected NavDrawerActivityConf onCreateNavDrawerActivityConf() {
            // The activity's list gets this menu's adapter, and the tests find that list by
            // nav_test_list.
            NavDrawerMenu menu = menu().build();
            return new NavDrawerActivityConf.Builder()
                    .mainLayout(R.layout.nav_test_drawer)
                    .toolbarId(R.id.nav_test_toolbar)
                    .drawerLayoutId(R.id.nav_test_drawer)
                    .leftDrawerId(R.id.nav_test_list)
                    .adapter(menu.createAdaptor(this, 0))
                    .build();
        }

        @Override
        protected boolean onNavItemSelected(NavDrawerItem item) {
            selected.add(item.getId());
            return true;
        }
    }

    /** A caller's own footer row, of type 2, after the shop's section and items. */
    public static class ShopWithFooterActivity extends ShopActivity {
        @Override
        protected NavDrawerMenu.Builder menu() {
            return super.menu().addDrawerItem(new NavDrawerMenu.MenuSection(4, R.string.nav_test_help, R.layout.nav_test_section) {
                @Override
                public int getType() {
                    // A row type other than those of the section and the items, supplied by the
                    // subclass itself.
                    return 2;
                }
            });
        }
    }

    private static String label(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Builds a fresh row for the position and reads the view tagged label, so every row layout
        // must carry that tag.
        return ((TextView) row.findViewWithTag("label")).getText().toString();
    }

    @Test
    public void drawerShowsSectionsAndItemsAndHandlesASelection() {
        ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.nav_test_list);
        // One section plus two items; position 0 is the section, labelled Shop.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Shop", label(list, 0));
        assertEquals("Products", label(list, 1));
        // Sections and items use two row layouts, hence two view types.
        assertEquals(2, list.getAdapter().getViewTypeCount());

        // selectItem takes list positions: position 1 is item id 2, and position 2 is item id 3.
        activity.selectItem(1);
        assertEquals(1, activity.getSelectedIndex());
        assertEquals("Products", activity.getSupportActionBar().getTitle().toString());
        // A non-checkable item is reported but keeps the selection and the title.
        activity.selectItem(2);
        // Both selections reached onNavItemSelected, in order, even though only the first changed
        // the selection.
        assertEquals(List.of(2, 3), activity.selected);
        assertEquals(1, activity.getSelectedIndex());
        assertEquals("Products", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void anEmptyMenuCanBeSetOnAList() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // With no rows, the adapter must still report a count of zero rather than fail.
        list.setAdapter(new NavDrawerMenu.Builder(R.layout.nav_test_section, R.layout.nav_test_item).build()
                .createAdaptor(RuntimeEnvironment.getApplication(), 0));
        assertEquals(0, list.getCount());
    }

    @Test
    public void aCallersOwnRowTypeLaysOutBesideSectionsAndItems() {
        ShopWithFooterActivity activity = Robolectric.buildActivity(ShopWithFooterActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.nav_test_list);
        // Measuring and laying out at 240 by 800 makes the ListView create real child views, which
        // getChildCount counts; without a layout pass it would report none.
        list.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 240, 800);
        assertEquals(4, list.getChildCount());
        // Child 3 is the footer, inflated from the section layout, so it too has a view tagged
        // label.
        assertEquals("Help", ((TextView) list.getChildAt(3).findViewWithTag("label")).getText().toString());
    }
}
