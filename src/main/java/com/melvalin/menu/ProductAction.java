/*
 * Wraps one of five product-view actions, such as showing pictures or video, fixed at
 * construction.
 */
package com.melvalin.menu;

public class ProductAction implements Action
{
	public enum Type implements ActionType
	{
		SHOW_MENU, SHOW_PICS, SHOW_VIDEO, SHOW_360, SHOW_MORE
	};
	
	private Type mType;
	
	public ProductAction(Type type)
	{
		mType = type;
	}

	@Override
	public Type getType()
	{
		return mType;
	}
}
