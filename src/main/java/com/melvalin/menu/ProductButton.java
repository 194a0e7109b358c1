/*
 * A Button that carries a label, an icon and the ProductAction it stands for, plus its own
 * selected flag. Each construction reloads two shared static background colours from the given
 * context's resources. The static getters therefore return the colours from the most recent button
 * and return 0 before any button exists. Selection is only stored here, and no background is
 * changed.
 */
package com.melvalin.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.melvalin.R;

public class ProductButton extends Button implements CustomButton
{	
	/**
	 * Only held for callers, and it is never set on the view's own drawables here.
	 */
	private Drawable mIcon = null;
	private ProductAction mAction = null;
	
	private boolean mIsSelected = false;
	
	private static int sDefaultBackgroundColor;
	private static int sSelectedBackgroundColor;
	
	public ProductButton(Context context, String label, Drawable icon, ProductAction action, boolean selected)
	{
		super(context);
		sDefaultBackgroundColor = context.getResources().getColor(R.color.nav_button_default_background);
		sSelectedBackgroundColor = context.getResources().getColor(R.color.nav_button_selected_background);
		// Only sets the flag, so calling it before mIcon and mAction are assigned is fine.
		setIsSelected(selected);		
		setText(label);
		mIcon = icon;
		mAction = action;
	}
	
	public ProductButton(Context context, String label, Drawable icon, ProductAction action)
	{
		// New buttons start unselected.
		this(context, label, icon, action, false);
	}
	
	public static int getSelectedBackgroundColor()
	{
		return sSelectedBackgroundColor;
	}

	public static int getDefaultBackgroundColor()
	{
		return sDefaultBackgroundColor;
	}
	
	@Override
	public String getLabel()
	{
		return getText().toString();
	}

	@Override
	public void setLabel(String label)
	{
		setText(label);
	}

	@Override
	public Drawable getIcon()
	{	
		return mIcon;
	}

	@Override
	public void setIcon(Drawable icon)
	{
		mIcon = icon;		
	}

	@Override
	public String toString()
	{	
		return getLabel();
	}

	public ProductAction getProductAction()
	{
		return mAction;
	}

	@Override
	public void setIsSelected(boolean isSelected)
	{
		mIsSelected = isSelected;		
	}

	@Override
	public boolean isSelected()
	{		
		// Overrides the View method, so it reports this flag rather than the view's own selected
		// state.
		return mIsSelected;
	}	
}
