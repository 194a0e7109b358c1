/*
 * Contract for a menu action, which reports its ActionType.
 */
package com.melvalin.menu;

public interface Action
{
	public ActionType getType();
}
