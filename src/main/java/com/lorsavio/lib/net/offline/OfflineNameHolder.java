/*
 * An empty class whose constructor accepts a string and ignores it.
 */
package com.lorsavio.lib.net.offline;

public class OfflineNameHolder {
	public OfflineNameHolder(String s) {
		
	}
}
