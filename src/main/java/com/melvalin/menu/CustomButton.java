/*
 * Sets the shape of a menu button: a text label, an icon and a selected flag that callers read and
 * set.
 */
package com.melvalin.menu;

import android.graphics.drawable.Drawable;

public interface CustomButton
{
	public String getLabel();
	
	public void setLabel(String label);
	
	public Drawable getIcon();
	
	public void setIcon(Drawable icon);
	
	public void setIsSelected(boolean isSelected);
	
	public boolean isSelected();
}
