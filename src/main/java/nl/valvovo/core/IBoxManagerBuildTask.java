/*
 * Walks the cached index tree in the background and collects the nodes and resources that are not
 * yet cached, then hands the list to a callback on the main thread. The links and resources lists
 * record every ID already seen, so each node or resource appears at most once, and only uncached
 * ones become items. With resourcesOnly set, only the root's own resources are checked, because
 * links and child nodes are not visited.
 */
package nl.valvovo.core;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class IBoxManagerBuildTask extends AsyncTask<Void, Long, Void> {
	
	public interface Callback {
		
		public void onBuildCompletion(List<IBoxManagerItem> result);
	}
	
	private final Callback callback;
	private final boolean resourcesOnly;
	
	private IBoxApp app;
	
	private IBoxIndex index;
	private IBoxNode root;
	
	/**
	 * Each entry has kind 1 for a resource or 0 for a node, together with its ID and size.
	 */
	private List<IBoxManagerItem> items;
	
	private List<Integer> links;
	private List<Integer> resources;
	
	public IBoxManagerBuildTask(Callback callback, boolean resourcesOnly) {
		
		this.callback = callback;
		this.resourcesOnly = resourcesOnly;
		
		app = IBoxApp.Instance();
		
		items = new ArrayList<IBoxManagerItem>();
		index = app.getIndex(null);
		
		links = new ArrayList<Integer>();
		resources = new ArrayList<Integer>();
		
		if (index != null) {
			
			root = index.getRoot();
			// The root's ID is recorded up front, so the root itself is never listed as an item.
			links.add(root.getId());
		}
	}
	
	private void recurse(IBoxNode groupNode) {
		
		int position;
		
		for (Integer resourceId : groupNode.resources) {
			
			// Seen IDs are kept in lists and searched linearly. For example, root resources [5, 5,
			// 7] with 7 cached give one item for 5; the second 5 is skipped and 7 is recorded
			// without an item.
			position = resources.indexOf(resourceId);
			
			if (position == -1) {
				
				resources.add(resourceId);
				
				IBoxResource resource = this.index.resourceById(resourceId);
				
				if (resource != null) {
					
					if (!app.getResourceManager().isCached(resource)) {
						
						IBoxManagerItem item = new IBoxManagerItem();
						
						item.kind = 1;
						item.id = resource.getId();
						item.size = resource.getSize();
						
						items.add(item);
					}
				}
			}
		}
		
		if (!resourcesOnly) {
			
			for (Integer linkId : groupNode.links) {
				
				position = links.indexOf(linkId);
				
				if (position == -1) {
					
					links.add(linkId);
					
					// A link ID that cannot be found in the tree is still marked as seen but
					// produces no item.
					IBoxNode node = root.byId(linkId);
					
					if (node != null) {
						
						if (!app.getNodeManager().isCached(node)) {
							
							IBoxManagerItem item = new IBoxManagerItem();
							
							item.kind = 0;
							item.id = node.getId();
							item.size = node.getSize();
							
							items.add(item);
						}
					}
				}
			}
			
			// Each child is checked against the same seen list as the links, so a node already
			// reached as a link is not listed twice.
			IBoxNode node = groupNode.firstChild();
			
			while (node != null) {
				
				position = links.indexOf(node.getId());
				
				if (position == -1) {
					
					links.add(node.getId());
					
					if (!app.getNodeManager().isCached(node)) {
						
						IBoxManagerItem item = new IBoxManagerItem();
						
						item.kind = 0;
						item.id = node.getId();
						item.size = node.getSize();
						
						items.add(item);
					}
				}
				
				// Recursion runs for every child even when it was seen before, and the seen lists
				// keep its items from repeating.
				this.recurse(node);
				node = node.nextSibling();
			}
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		// Without a cached index, root is null and the callback receives an empty list.
		if (root != null) {
			
			this.recurse(root);
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		if (callback != null) {
			
			callback.onBuildCompletion(items);
		}
	}
}
