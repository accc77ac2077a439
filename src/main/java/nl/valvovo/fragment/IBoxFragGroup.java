/*
 * Lists the children of the node by title in a ListView found by its "listview" tag. The adapter
 * reuses row views through a ViewHolder kept in the row's tag and reports each child's node id as
 * the item id. A tap hands that id to the node manager, and when the node arrives onNodeCompletion
 * opens the activity for it without params.
 */
package nl.valvovo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxConfig;
import nl.valvovo.core.IBoxError;
import nl.valvovo.core.IBoxFragmentFactory;
import nl.valvovo.core.IBoxNode;
import nl.valvovo.core.IBoxNodeList;
import nl.valvovo.core.IBoxNodeWork;

public class IBoxFragGroup extends IBoxCustomFragment implements IBoxNodeWork.Callback
{
    /**
     * Gives the click listener access to the node manager.
     */
    private IBoxApp app = IBoxApp.Instance();

    protected ListView listView;

    // ================================================================================
    //
    // Private classes
    //
    // ================================================================================

    private static class NodeAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        /**
         * The children of the current node, fixed when the adapter is created.
         */
        private IBoxNodeList items;

        private static class ViewHolder {
            TextView text;
        }

        public NodeAdapter(Context context, IBoxNodeList items)
        {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.getItem(position);
        }

        /**
         * The node id becomes the row id passed to onItemClick, so a tap needs no lookup in the
         * list.
         */
        public long getItemId(int position) {
            return items.getItem(position).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // New rows are inflated from the configured group row layout and their text view is
            // found by tag once. Recycled rows read the holder back from their tag, which skips
            // the tag search.
            if (convertView == null) {
                IBoxConfig config = IBoxApp.Instance().config();
                convertView = inflater.inflate(config.fragGroupRowLayoutId, null);
                holder = new ViewHolder();
                holder.text = convertView.findViewWithTag("textview1");
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            IBoxNode item = items.getItem(position);

            // Only the title changes between rows; the rest of each row comes from the layout.
            holder.text.setText(item.title);
            return convertView;
        }
    }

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

        View view = inflater.inflate(config.fragGroupLayoutId, container, false);
        listView = view.findViewWithTag("listview");

        // Events

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The id is the node id from getItemId, narrowed to int; the fetched node arrives
                // in onNodeCompletion.
                app.getNodeManager().getNode((int) id, IBoxFragGroup.this);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);

        // Work

        if (node != null) {
            // Runs only when a node was set; otherwise the list has no adapter and stays empty.
            IBoxNodeList children = new IBoxNodeList(node);
            NodeAdapter adapter = new NodeAdapter(getActivity(), children);
            listView.setAdapter(adapter);
        }
    }

    //----------------------------------------------------------
    // Callback
    //----------------------------------------------------------

    @Override
    public void onNodeCompletion(IBoxNodeWork work, IBoxError error) {
        // Opens the tapped node's activity; this fragment's params are not passed on.
        IBoxFragmentFactory.launchActivityForNode(getContext(), work.getNode(), null);
    }
}
