/*
 * Base activity for a left navigation drawer: the subclass supplies a NavDrawerActivityConf and
 * decides in onNavItemSelected what a tapped entry does. onCreate wires the toolbar, drawer and
 * list from the conf, and the drawer toggle swaps the action bar between title and drawerTitle as
 * the drawer opens and closes. Until the user has opened the drawer once, as recorded in the
 * default shared preferences, it opens by itself on a fresh start. While the fragment back stack
 * is non-empty the drawer indicator is hidden and the home button pops the stack.
 */
package nl.torvilio.navdrawer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public abstract class NavDrawerActivity extends AppCompatActivity {
    //region NavDrawer constants
    private static final String STATE_TITLE = "title";
    private static final String STATE_DRAWER_TITLE = "drawerTitle";
    private static final String STATE_SELECTED_POSITION = "lastItemChecked";
    private static final String PREF_USER_LEARNED_DRAWER = "navdrawer_learned";
    //endregion

    //region Private field
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;

    private NavDrawerActivityConf conf;

    private boolean userLearnedDrawer;
    private CharSequence title;
    private CharSequence drawerTitle;
    /**
     * Position of the last accepted checkable entry; it stays -1 until one is accepted, and
     * selectItem treats -1 as nothing to re-check.
     */
    private int selectedIndex = -1;
    //endregion

    //region Override & Abstracts
    protected abstract boolean onNavItemSelected(NavDrawerItem item);
    /**
     * Called once at the start of onCreate. The conf's ids must exist in its main layout, and its
     * adapter must be set, since the list and selectItem read entries from it.
     */
    protected abstract NavDrawerActivityConf onCreateNavDrawerActivityConf();
    //endregion

    //region LifeCycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The conf has to come first, because every later step reads a layout, a view id or the
        // adapter from it.
        conf = onCreateNavDrawerActivityConf();
        setContentView(conf.getMainLayout());

        Toolbar toolbar = findViewById(conf.getToolbarId());
        setSupportActionBar(toolbar);

        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_USER_LEARNED_DRAWER, false);


        // On a fresh start both titles are the activity title. After recreation they and the
        // selection come from the bundle, and setTitle puts the title back on the action bar.
        if (savedInstanceState == null) {
            title = drawerTitle = getTitle();
        } else {
            title = savedInstanceState.getCharSequence(STATE_TITLE);
            drawerTitle = savedInstanceState.getCharSequence(STATE_DRAWER_TITLE);
            selectedIndex = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            setTitle(title);
        }

        drawerLayout = findViewById(conf.getDrawerLayoutId());
        drawerList = findViewById(conf.getLeftDrawerId());
        drawerList.setAdapter(conf.getAdapter());
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        drawerLayout.setDrawerShadow(conf.getDrawerShadow(), GravityCompat.START);

        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                conf.getDrawerOpenStringRes(), conf.getDrawerCloseStringRes()) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(drawerTitle);
                }

                // Only the first opening writes the flag; apply saves it without blocking.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    PreferenceManager.getDefaultSharedPreferences(NavDrawerActivity.this)
                            .edit()
                            .putBoolean(PREF_USER_LEARNED_DRAWER, true)
                            .apply();
                }

                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Sets the indicator for the current back stack now, then again on each change. Both calls
        // use drawerToggle, so this must stay after the toggle is created.
        updateFromBackstack();
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateFromBackstack();
            }
        });

        // Auto-opening happens only on a fresh start, so a recreated activity does not open the
        // drawer again.
        if(!userLearnedDrawer && savedInstanceState == null) {
            drawerLayout.openDrawer(drawerList);
        }
    }

    /**
     * With the indicator off, the toggle stops handling the home button, which then falls through
     * to the popBackStack branch of onOptionsItemSelected.
     */
    protected void updateFromBackstack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    protected NavDrawerActivityConf getNavDrawerActivityConf() {
        return conf;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle goes first; it consumes home presses while its indicator is shown.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if(item.getItemId() == android.R.id.home) {
            getSupportFragmentManager().popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawer(drawerList);
            } else {
                drawerLayout.openDrawer(drawerList);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(STATE_TITLE, title);
        outState.putCharSequence(STATE_DRAWER_TITLE, drawerTitle);
        outState.putInt(STATE_SELECTED_POSITION, selectedIndex);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(this.title);
        }
    }

    /**
     * The drawer title also becomes the stored title, so it stays after the drawer closes.
     */
    public void setTitleWithDrawerTitle() {
        setTitle(drawerTitle);
    }

    /**
     * Runs for taps and can also be called directly. For example, accepting checkable entry 3
     * checks row 3 and sets selectedIndex to 3; a later accepted non-checkable entry 5 unchecks
     * row 5 and re-checks row 3.
     */
    public void selectItem(int position) {
        NavDrawerItem item = conf.getAdapter().getItem(position);
        if (onNavItemSelected(item)) {
            if (item.isCheckable()) {
                drawerList.setItemChecked(position, true);
                selectedIndex = position;
            } else {
                drawerList.setItemChecked(position, false);

                if(selectedIndex != -1) {
                    // restore the previously checked item
                    drawerList.setItemChecked(selectedIndex, true);
                }
            }

            if (item.updateActionBarTitle()) {
                // getLabel is a string resource id, so this goes through Activity.setTitle(int),
                // which resolves the text and calls the setTitle override above.
                setTitle(item.getLabel());
            }
        }

        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
    //endregion

    //region Inner class
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    //endregion
}
