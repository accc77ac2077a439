package nl.valvovo.core;

import java.util.Map;

public class IBoxUtils {
	
	/**
	 * Replaces each "~|key|" with the value for key. An unknown key or a null map removes the
	 * placeholder. An unterminated "~|" is kept literally with the rest, for example "a~|x|b" with
	 * x=1 gives "a1b" and "a~|x" stays "a~|x".
	 */
	public static String replaceParams(String src, Map<String, String> map)
	{
		StringBuilder sb = new StringBuilder();	// New String builder
		boolean found = true;					// track whether "~|" occurs in the remaining src string
		int start = 0;							// location where to start search "~|"
		
		while(found){
			int pos = src.indexOf("~|",start);	// check if "~|" occurs in the remaining src string
			if (pos != -1){						// bracketed phrase found
				String key;
				sb.append(src.substring(start, pos));
				start = pos + 2;
				pos = src.indexOf("|", start);
				if (pos!=-1){
					key = src.substring(start, pos);
					if (map != null){
						String value = map.get(key);
						if (value != null)
							sb.append(value);
					}
					start = pos + 1;
				}else{
					sb.append("~|");
					sb.append(src.substring(start));
					found = false;
				}
			}else{
				// append rest of src
				sb.append(src.substring(start));
				found = false;
			}
		}
		
		return sb.toString();
		
	}

}
