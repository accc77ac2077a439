/*
 * Holds the settings that NavDrawerActivity reads in onCreate: the main layout, the toolbar,
 * drawer layout and drawer list view ids, the menu adapter, and the drawer string and drawable
 * resources. Values are set only through Builder, whose constructor presets the open and close
 * strings, the icon and the shadow from the library's resources; fields left unset stay 0 or null.
 */
package nl.torvilio.navdrawer;

import nl.torvilio.lib.R;

public class NavDrawerActivityConf {
    //region Private field
    private int mainLayout;
    private int toolbarId;
    private int drawerLayoutId;
    private int leftDrawerId;
    private NavDrawerAdapter adapter;
    private int drawerIcon;
    private int drawerOpenStringRes;
    private int drawerCloseStringRes;
    private int drawerShadow;
    //endregion

    //region Getter
    public int getMainLayout() {
        return mainLayout;
    }

    public int getToolbarId() {
        return toolbarId;
    }

    public int getDrawerLayoutId() {
        return drawerLayoutId;
    }

    public int getLeftDrawerId() {
        return leftDrawerId;
    }

    public NavDrawerAdapter getAdapter() {
        return adapter;
    }

    public int getDrawerIcon() {
        return drawerIcon;
    }

    public int getDrawerOpenStringRes() {
        return drawerOpenStringRes;
    }

    public int getDrawerCloseStringRes() {
        return drawerCloseStringRes;
    }

    public int getDrawerShadow() {
        return drawerShadow;
    }
    //endregion

    //region Builder
    public static class Builder {
        /**
         * The builder fills this one instance directly and build returns it without a copy, so
         * setters called after build still change the returned conf, and repeated build calls
         * return the same object.
         */
        private NavDrawerActivityConf mConf = new NavDrawerActivityConf();

        /**
         * The defaults go through the ordinary setters, so a caller's later calls to the same
         * setters override them.
         */
        public Builder() {
            drawerOpenStringRes(R.string.drawer_open)
                    .drawerCloseStringRes(R.string.drawer_close)
                    .drawerIcon(R.drawable.ic_drawer)
                    .drawerShadow(R.drawable.drawer_shadow);
        }

        public NavDrawerActivityConf build() {
            return mConf;
        }

        /**
         * Passed to setContentView; the view ids below are looked up in this layout.
         */
        public Builder mainLayout(int mainLayout) {
            mConf.mainLayout = mainLayout;
            return this;
        }

        public Builder toolbarId(int toolbarId) {
            mConf.toolbarId = toolbarId;
            return this;
        }

        public Builder drawerLayoutId(int drawerLayoutId) {
            mConf.drawerLayoutId = drawerLayoutId;
            return this;
        }

        public Builder leftDrawerId(int leftDrawerId) {
            mConf.leftDrawerId = leftDrawerId;
            return this;
        }

        public Builder drawerIcon(int drawerIcon) {
            mConf.drawerIcon = drawerIcon;
            return this;
        }

        public Builder drawerOpenStringRes(int drawerOpenStringRes) {
            mConf.drawerOpenStringRes = drawerOpenStringRes;
            return this;
        }

        public Builder drawerCloseStringRes(int drawerCloseStringRes) {
            mConf.drawerCloseStringRes = drawerCloseStringRes;
            return this;
        }

        public Builder drawerShadow(int drawerShadow) {
            mConf.drawerShadow = drawerShadow;
            return this;
        }

        /**
         * Set as the drawer list's adapter; selectItem reads the tapped entry from it.
         */
        public Builder adapter(NavDrawerAdapter adaptor) {
            mConf.adapter = adaptor;
            return this;
        }
    }
    //endregion
}
