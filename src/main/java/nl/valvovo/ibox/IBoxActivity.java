package nl.valvovo.ibox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import nl.torvilio.xml.XMLDocument;
import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxConfig;
import nl.valvovo.core.IBoxError;
import nl.valvovo.core.IBoxFragment;
import nl.valvovo.core.IBoxFragmentFactory;
import nl.valvovo.core.IBoxNode;
import nl.valvovo.core.IBoxNodeWork;
import nl.valvovo.fragment.IBoxFragError;

/**
 * Shows one node's screen: the node named by the "nl.valvovo.nodeID" extra, loaded through the
 * node manager, or else the root. The other string extras become the screen's params.
 */
public class IBoxActivity extends AppCompatActivity implements IBoxNodeWork.Callback {

    public static final String EXTRA_NODE_ID = "nl.valvovo.nodeID";

    protected IBoxApp app = IBoxApp.Instance();
    protected IBoxConfig config = app.config();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(config.activityLayoutId);
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey(EXTRA_NODE_ID)) {
                app.getNodeManager().getNode(extras.getInt(EXTRA_NODE_ID), this);
            } else {
                IBoxNode root = app.getRoot(null);
                if (root != null) {
                    showNode(root);
                }
            }
        }
    }

    private Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (!key.equals(EXTRA_NODE_ID)) {
                    params.put(key, extras.getString(key));
                }
            }
        }
        return params;
    }

    /**
     * The index holds only the tree, and the screens show their children's or their siblings'
     * titles, colours and images, so those are loaded before the node's screen is shown.
     */
    private void showNode(final IBoxNode node) {
        final int[] pending = {1};
        IBoxNodeWork.Callback childLoaded = new IBoxNodeWork.Callback() {
            @Override
            public void onNodeCompletion(IBoxNodeWork work, IBoxError error) {
                if (--pending[0] == 0) {
                    showFragment(IBoxFragmentFactory.createFragmentForNode(node), node);
                }
            }
        };
        for (IBoxNode parent : new IBoxNode[] {node, node.parentNode()}) {
            for (IBoxNode child = parent != null ? parent.firstChild() : null; child != null; child = child.nextSibling()) {
                pending[0]++;
                app.getNodeManager().getNode(child, childLoaded);
            }
        }
        childLoaded.onNodeCompletion(null, null);
    }

    private void showFragment(Fragment fragment, IBoxNode node) {
        ((IBoxFragment) fragment).setNode(node);
        ((IBoxFragment) fragment).setParams(params());
        getSupportFragmentManager().beginTransaction()
                .replace(config.activityFragmentContainerId, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onNodeCompletion(IBoxNodeWork work, IBoxError error) {
        if (error == null) {
            showNode(work.getNode());
        } else {
            // Without a work the id was not in the index; the error is then shown on the root.
            IBoxNode node = work != null ? work.getNode() : app.getRoot(null);
            if (node != null) {
                XMLDocument text = new XMLDocument();
                text.setAsXML("<text><p>This page could not be loaded (error " + error.getCode() + ").</p></text>");
                IBoxFragError fragment = new IBoxFragError();
                fragment.setText(text);
                showFragment(fragment, node);
            }
        }
    }
}
