/*
 * Holds one value object, set through setValue, for link handling.
 */
package com.lorsavio.lib.form.link;

import java.util.HashMap;

public class LinkData {
	private Object value;

	public LinkData() {
		new HashMap<String, String>();
	}
	public void setValue(Object value) {
		this.value = value;
	}
	public void setCode(int code) {

	}
	public void setTag(String tag) {

	}
}
