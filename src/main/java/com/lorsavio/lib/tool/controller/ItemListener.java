/*
 * Declares no methods; implementing it only marks a type.
 */
package com.lorsavio.lib.tool.controller;

public interface ItemListener {
}
