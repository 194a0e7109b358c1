/*
 * Defines a button that holds a category's label, icon, action, bar and bottom position, plus its
 * own selected flag. Buttons are ordered by bottom position number so a bottom bar can be sorted.
 * Every constructor call reloads the default and selected background colors into static fields
 * that all instances share.
 */
package com.melvalin.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.melvalin.R;
import com.melvalin.dealer.Category;

import java.io.Serializable;

public class CategoryButton extends Button implements CustomButton, Comparable<CategoryButton>
{	
	public static enum NavBar
	{
		LEFTNAV, BOTTOMNAV
	};
	
	public static enum BottomNavPosition implements Serializable
	{
		/**
		 * The numbers are the sort keys used by compareTo, so NO (-1) sorts before every real
		 * position.
		 */
		NO(-1), ZERO(0), ONE(1), TWO(2), THREE(3), FOUR(4);
		private int mNumber;
		

		private BottomNavPosition(int positionNumber)
		{
			mNumber = positionNumber;			
		}
		
		public int getNumber()
		{
			return mNumber;
		}
	};
	
	private Category mCategory;
	
	private Drawable  mIcon = null;
	
	private CategoryAction mCategoryAction = null;
	
	private NavBar mNavBar = null;
	
	/**
	 * Stays NO unless the button belongs to BOTTOMNAV, so left-bar buttons all compare as equal.
	 */
	private BottomNavPosition mBottomNavPosition = BottomNavPosition.NO;
	
	private boolean mIsSelected = false;
	
	/**
	 * Both colors are zero until the first button is built, and each constructor call overwrites
	 * them for all instances.
	 */
	private static int sDefaultBackgroundColor;
	private static int sSelectedBackgroundColor;
	
	public CategoryButton(Context context, Category category)
	{
		super(context);
		Resources res = context.getResources();
		sDefaultBackgroundColor = res.getColor(R.color.nav_button_default_background);
		sSelectedBackgroundColor = res.getColor(R.color.nav_button_selected_background);
		setText(category.getName());
		mCategory = category;
		mIcon = category.getIcon();
		mCategoryAction = category.getAction();
		mNavBar = category.getNavBar();
		if (mNavBar == NavBar.BOTTOMNAV)
			mBottomNavPosition = category.getBottomNavBarPosition();
	}
	
	/**
	 * Builds a button without a category, so getCategory returns null for it.
	 */
	public CategoryButton(Context context, String label, Drawable icon, CategoryAction action, NavBar navBar,
		BottomNavPosition bottomNavPosition)
	{
		super(context);
		Resources res = context.getResources();
		sDefaultBackgroundColor = res.getColor(R.color.nav_button_default_background);
		sSelectedBackgroundColor = res.getColor(R.color.nav_button_selected_background);
		setText(label);
		mIcon = icon;
		mCategoryAction = action;
		mNavBar = navBar;
		if (navBar == NavBar.BOTTOMNAV)
			mBottomNavPosition = bottomNavPosition;
	}
	
	public static int getSelectedBackgroundColor()
	{
		return sSelectedBackgroundColor;
	}

	public static int getDefaultBackgroundColor()
	{
		return sDefaultBackgroundColor;
	}
	
	public Category getCategory()
	{	
		return mCategory;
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
	
	public BottomNavPosition getBottomNavPosition()
	{
		return mBottomNavPosition;
	}
	
	public NavBar getNavBar()
	{
		return mNavBar;
	}

	@Override
	public String toString()
	{
		return getLabel();
	}

	public CategoryAction getCategoryAction()
	{		
		return mCategoryAction;
	}

	@Override
	public int compareTo(CategoryButton another)
	{
		int thisNumber = this.mBottomNavPosition.getNumber();
		int thatNumber = another.mBottomNavPosition.getNumber();
		
		// Gives ascending order by position number, so equal positions count as equal.
		if (thisNumber == thatNumber)
		{
			return 0;
		}
		else
		{
			if (thisNumber < thatNumber)
			{
				 return -1;
			}
			else
			{
				 return 1;				 
			}
		}
	}

	@Override
	public void setIsSelected(boolean isSelected)
	{
		mIsSelected = isSelected;		
	}

	/**
	 * Reports the flag set by setIsSelected, not the state the view keeps through setSelected.
	 */
	@Override
	public boolean isSelected()
	{
		return mIsSelected;
	}

	
}
