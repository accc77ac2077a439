/*
 * Shows photos one per page in a swipeable pager, covering the fragment's node and all its
 * siblings. onCreateView inflates the layout and finds the pager by its "viewpager" tag;
 * onActivityCreated then builds the sibling list from the parent, attaches the adapter and opens
 * the page of the current node. The adapter makes an ImageView for each page from the node's image
 * file in the app cache.
 */
package nl.valvovo.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxNode;
import nl.valvovo.core.IBoxNodeList;

public class IBoxFragPhoto extends IBoxCustomFragment {

	private ViewPager viewPager;
	private NodePagerAdapter viewPagerAdapter;
	private IBoxNodeList nodes;
	private int position;
	private Context ctx;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(config.fragPhotoAlbumLayoutId, container, false);
		viewPager = rootView.findViewWithTag("viewpager");
		return rootView;
	}
	
	private class NodePagerAdapter extends PagerAdapter {
		@Override
	    public int getCount() {
	        // nodes is filled in onActivityCreated before the adapter is attached, so this reads a
	        // filled list.
	        return nodes.size();
	    }
		@Override
	    public Object instantiateItem(final View collection, final int pos) {
	        // ctx is the activity captured in onActivityCreated.
	        ImageView imageView = new ImageView(ctx);
	        imageView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        IBoxNode node = nodes.getItem(pos);
	        File fotoFile = IBoxApp.Instance().cache().file(node.image);
	        // createFromPath gives null when the file cannot be decoded, which leaves the page
	        // blank.
	        Drawable drawable = Drawable.createFromPath(fotoFile.getAbsolutePath());
	        imageView.setImageDrawable(drawable);
	        ((ViewPager)collection).addView(imageView,0);
	        // The view itself is the page key; isViewFromObject matches it by identity.
	        return imageView;
	    }

		@Override
		public void destroyItem(final View collection, final int pos, final Object object) {
	        ((ViewPager) collection).removeView((ImageView) object);
	    }

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			return view == ((ImageView) object);
		}

		@Override
		public void restoreState(final Parcelable state, final ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is kept; the pages are rebuilt from the node on recreation.
			return null;
		}

		@Override
		public void startUpdate(final View container) {
		}

		@Override
		public void finishUpdate(final View container) {
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ctx = getActivity();
		if (node != null) {
			// page through all siblings, starting at this node
			nodes = new IBoxNodeList(node.parentNode());
			// The pager opens on this node's place among its siblings; for example, the third
			// child of the parent opens at page 2.
			this.position = nodes.indexOf(node);
			viewPagerAdapter = new NodePagerAdapter();
			viewPager.setAdapter(viewPagerAdapter);
			viewPager.setCurrentItem(this.position);
		}
	}
}
