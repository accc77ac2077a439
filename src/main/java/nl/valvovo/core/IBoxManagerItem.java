/*
 * Plain record of one download item; ok marks success.
 */
package nl.valvovo.core;

public class IBoxManagerItem {
	public int id;
	public int kind;
	public long size;
	public boolean ok;
}
