/*
 * Contract for handling a row's link data and returning a string result.
 */
package com.lorsavio.lib.form.link;

import com.lorsavio.lib.form.FormRow;

import java.io.Serializable;

public interface ILink extends Serializable {
	String handleLinkMessage(FormRow row, LinkData linkData);
}
