/*
 * Lets an object report its item type as an integer.
 */
package com.lorsavio.lib.tool.controller;

public interface ItemTypeProvider {
    int getItemType();
}
