package nl.valvovo.core;

import java.util.Map;

/**
 * Contract for fragments that receive the node they display and a map of string parameters.
 */
public interface IBoxFragment {
	
	public void setNode(IBoxNode node);
	
	public void setParams(Map<String, String> params);
}
