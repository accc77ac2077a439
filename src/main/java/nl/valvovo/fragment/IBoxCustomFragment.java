/*
 * The base for the node fragments. setNode and setParams store the node and its parameters, which
 * subclasses read in onActivityCreated together with the shared app config. onCreateView returns
 * null, so each subclass supplies its own layout.
 */
package nl.valvovo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxConfig;
import nl.valvovo.core.IBoxFragment;
import nl.valvovo.core.IBoxNode;

public class IBoxCustomFragment extends Fragment implements IBoxFragment
{
    protected IBoxNode node;
    protected Map<String, String> params;
    protected IBoxConfig config = IBoxApp.Instance().config();

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
    }

    @Override
    public void setNode(IBoxNode node)
    {
        this.node = node;
    }

    @Override
    public void setParams(Map<String, String> params)
    {
        this.params = params;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return null;
    }
}
