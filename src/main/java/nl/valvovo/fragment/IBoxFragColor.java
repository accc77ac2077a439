/*
 * Shows the node and its siblings as full-screen colour pages in a ViewPager, with one page for
 * each child of the node's parent, filled with that child's bgcolor. onCreateView finds the pager
 * by its "viewpager" tag. onActivityCreated then builds the sibling list, installs the adapter and
 * jumps to the current node's page, so swiping moves between siblings.
 */
package nl.valvovo.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import nl.valvovo.core.IBoxNodeList;

public class IBoxFragColor extends IBoxCustomFragment
{
    private Context ctx;
    /**
     * The children of the current node's parent, which the adapter uses for both page count and
     * colours.
     */
    private IBoxNodeList nodes;
    private NodePagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    /**
     * The index of the current node among its siblings, selected as the first page.
     */
    private int position;

    // ================================================================================
    //
    // Override methods
    //
    // ================================================================================

    //----------------------------------------------------------
    // OnCreateView
    //----------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Layout

        View view = inflater.inflate(config.fragColorLayoutId, container, false);
        viewPager = view.findViewWithTag("viewpager");

        // Return

        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);

        // Kept so that the adapter can build its page views from this context.
        ctx = getActivity();

        // Work

        if (node != null) {
            // Runs only when a node was set; otherwise the pager has no adapter and shows nothing.
            nodes = new IBoxNodeList(node.parentNode());
            position = nodes.indexOf(node);
            viewPagerAdapter = new NodePagerAdapter();
            viewPager.setAdapter(viewPagerAdapter);
            viewPager.setCurrentItem(position);
        }
    }

    private class NodePagerAdapter extends PagerAdapter
    {
        @Override
        public Object instantiateItem(View collection, int position) {
            LinearLayout view = new LinearLayout(ctx);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Color.parseColor throws IllegalArgumentException for a bgcolor it cannot parse; a
            // value such as "#FF0000" works.
            view.setBackgroundColor(Color.parseColor(nodes.getItem(position).bgcolor));
            ((ViewPager) collection).addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object object) {
            ((ViewPager) collection).removeView((LinearLayout) object);
        }

        @Override
        public int getCount() {
            return nodes.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself serves as the key object, so an identity comparison links each
            // page to its view.
            return view == ((LinearLayout) object);
        }

        @Override public void restoreState(Parcelable state, ClassLoader loader) {}
        @Override public void startUpdate(View container) {}
        @Override public void finishUpdate(View container) {}
        /**
         * No state is saved or restored, so pages are always rebuilt from the node list.
         */
        @Override public Parcelable saveState() { return null; }
    }
}
