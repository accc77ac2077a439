/*
 * Shows a map with a marker for each located node reachable from the fragment's node. Once the map
 * is ready, onMapReady reads the center and zoom from the node's map config, defaulting the zoom
 * to 16. It then either loads the node named by an "x:<id>" datasource (ending in
 * onNodeCompletion) or starts an AddMarkerTask on the fragment's own node. The task adds a
 * current-location marker, then asks the node manager for each child; every completed child with a
 * valid location gets a marker, and its children are requested in turn. markerNodeIds links each
 * marker to its node so that tapping an info window opens that node.
 */
package nl.valvovo.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import nl.torvilio.utils.StrUtils;
import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxConfig;
import nl.valvovo.core.IBoxError;
import nl.valvovo.core.IBoxFragment;
import nl.valvovo.core.IBoxFragmentFactory;
import nl.valvovo.core.IBoxIndex;
import nl.valvovo.core.IBoxLocation;
import nl.valvovo.core.IBoxNode;
import nl.valvovo.core.IBoxNodeWork;
import nl.valvovo.ibox.IBoxMapConfig;

public class IBoxFragMap extends SupportMapFragment implements IBoxFragment, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, IBoxNodeWork.Callback {

	/**
	 * Looked up once when the class loads and shared by all instances.
	 */
	protected static IBoxConfig config;
	private static IBoxApp app;
	static {
		IBoxFragMap.app = IBoxApp.Instance();
		IBoxFragMap.config = IBoxFragMap.app.config();
	}

	protected IBoxNode node;
	protected Map<String, String> params;
	protected GoogleMap map;
	protected LatLng centerPoint = null;
	/**
	 * Zero means no zoom was configured; onMapReady replaces it with 16.
	 */
	protected float zoomLevel;

	/**
	 * AddMarkerTask posts its marker additions here so that the map is changed on this handler's
	 * thread rather than on the task's background thread.
	 */
	private Handler handler = new Handler();
	
	// marker -> id of the node it represents (0 for the current location)
	private HashMap<Marker, Integer> markerNodeIds = new HashMap<Marker, Integer>();
	
	@Override
	public void setNode(final IBoxNode node) {
		this.node = node;
	}

	@Override
	public void setParams(final Map<String, String> params) {
		this.params = params;
	}
    @Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	final View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// The map arrives later in onMapReady; until then the map field is null.
		getMapAsync(this);
		return rootView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (config.locationEnabled) {
			// The current location is requested only when enabled; without it currentLocation can
			// be null, and then AddMarkerTask adds no current-location marker.
			IBoxApp.startGetLocation(1);
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		map.setOnInfoWindowClickListener(this);
		IBoxMapConfig mapConfig = null;
		if (node.mapConfig != null) {
			mapConfig = new IBoxMapConfig(node.mapConfig.documentElement());
		}
		if (mapConfig != null && mapConfig.isValid) {
			if (mapConfig.centerLocation != null && mapConfig.centerLocation.isValid) {
				centerPoint = mapConfig.centerLocation.getLatLng();
			}
			zoomLevel = mapConfig.zoomLevel;
		}
		// A missing or invalid config, or a config zoom of 0, leaves zoomLevel at 0, so the map
		// opens at zoom 16.
		if (zoomLevel == 0) {
			zoomLevel = 16;
		}
		// "x:<id>" points to another node that holds the map items
		if (node.datasource != null && node.datasource.startsWith("x:")) {
			// For example, "x:42" yields 42; a tail that is not an integer makes parseInt throw
			// NumberFormatException.
			int id = Integer.parseInt(StrUtils.after("x:", node.datasource));
			app.getNodeManager().getNode(id, this);
		} else {
			LatLng location = app.currentLocation();
			new AddMarkerTask(map, node, location, centerPoint).execute();
		}
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		Integer nodeId = markerNodeIds.get(marker);
		// Null means the marker is not in the map; 0 is the current-location marker, which opens
		// nothing.
		if (nodeId != null && nodeId > 0) {
			IBoxIndex index = app.getIndex(null);
			if (index != null) {
				IBoxNode node = index.getRoot().byId(nodeId);
				if (node != null) {
					IBoxFragmentFactory.launchActivityForNode(getActivity(), node, null);
				}
			}
		}
	}
	
	/**
	 * Adds markers for a node tree: the current location first, then every descendant that has a
	 * valid location, reached through node-manager callbacks to onNodeCompletion.
	 */
	class AddMarkerTask extends AsyncTask<Void, Void, Void> implements IBoxNodeWork.Callback {

		private final GoogleMap	map;
		private final IBoxNode dataSource;
		private final LatLng location;
		private LatLng centerPoint;
		
		AddMarkerTask(final GoogleMap map, final IBoxNode dataSource, final LatLng location, final LatLng centerPoint) {
			this.map = map;
			this.dataSource = dataSource;
			this.location = location;
			this.centerPoint = centerPoint;
		}

		@Override
		protected Void doInBackground(final Void... params) {
			if (this.location != null) {
				addMarker(this.location, "Huidige locatie", "", 0);
			}
			fillRecursive(this.dataSource, this.map);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Only a center known when this runs is used; a center found by a later
			// onNodeCompletion does not move the camera.
			if (centerPoint != null) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPoint, zoomLevel));
			}
		}

		
		/**
		 * Requests each direct child; the recursion goes on in onNodeCompletion, which calls this
		 * method again for the completed node.
		 */
		void fillRecursive(final IBoxNode node, final GoogleMap map) {
			IBoxNode child = node.firstChild();
			while (child != null) {
				app.getNodeManager().getNode(child, this);
				child = child.nextSibling();
			}
		}

		void addMarker(final LatLng location, final String title, final String icon, final int nodeId) {
			final MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(location);
			// Centers the marker horizontally and puts its top edge at the position.
			markerOptions.anchor(0.5f, 0);
			markerOptions.title(title);
			BitmapDescriptor marker = null;
			// Node id 0 marks the current location and gets its own pin; every other marker uses
			// the standard pin.
			if (nodeId == 0) {
				marker = BitmapDescriptorFactory.fromResource(config.currentLocationPin);
			}
			if (marker == null) {
				marker = BitmapDescriptorFactory.fromResource(config.stdPin);
			}
			markerOptions.icon(marker);
			// markers must be added on the UI thread
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Marker m = map.addMarker(markerOptions);
					markerNodeIds.put(m, nodeId);
				}
			});
		}

		@Override
		public void onNodeCompletion(IBoxNodeWork nodeWork, IBoxError error) {
			IBoxNode node = nodeWork.getNode();
			IBoxLocation locationObj = node.getLocationObj();
			if (locationObj != null && locationObj.isValid) {
				LatLng latLng = locationObj.getLatLng();
				// With no configured center, the first located node to complete becomes the
				// center.
				if (centerPoint == null) {
					centerPoint = latLng;
				}
				addMarker(latLng, node.title, node.icon, node.getId());
			}
			fillRecursive(node, map);
		}
		
		
	}

	@Override
	public void onNodeCompletion(final IBoxNodeWork nodeWork, final IBoxError error) {
		final IBoxNode node = nodeWork.getNode();
		final LatLng location = app.currentLocation();
		new AddMarkerTask(this.map, node, location, this.centerPoint).execute();
		// Moves at once when the config gave a center; otherwise onPostExecute may move it later.
		if (centerPoint != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPoint, zoomLevel));
		}
	}
}
