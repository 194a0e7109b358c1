/*
 * Turns categories and products into arrays of navigation buttons for the left, right and bottom
 * bars, and measures the longest button label. The left and right bars keep the input order. The
 * category bottom bar adds a menu entry and is sorted by bottom position. The product bottom bar
 * has a fixed order, and the product's media and action decide which of its buttons appear.
 */
package com.melvalin.menu;

import android.content.Context;
import android.content.res.Resources;

import com.melvalin.R;
import com.melvalin.dealer.Category;
import com.melvalin.dealer.Product;
import com.melvalin.util.MelvaLinException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ButtonFactory
{
	/**
	 * Gives one button per category at the same index, so an empty array gives an empty array.
	 */
	public CategoryButton[] getLeftNavButtons(Context context, Category[] leftCategories)
	{		
		CategoryButton[] buttons = new CategoryButton[leftCategories.length];
		
		int size = buttons.length;
		for (int i = 0; i < size; i++)
		{
			Category tmpCategory = leftCategories[i]; 
			buttons[i] = new CategoryButton(context, tmpCategory);			
		}
		
		return buttons;
	}
	
	public CategoryButton[] getBottomCategoriesNavButtons(Context context, Category[] categories) throws MelvaLinException
	{
		List<CategoryButton> buttons = new ArrayList<CategoryButton>();
		
		for (Category tmpCategory : categories)
		{
			buttons.add(new CategoryButton(context, tmpCategory));			
		}
		
		// Adds a menu entry at position ZERO. Its context and resource string come from the
		// caller, and the other fields are null.
		Category bottomMenuCategory = new Category(0, context.getString(R.string.label_button_menu),
			CategoryAction.Type.MENU, null, CategoryButton.BottomNavPosition.ZERO, null, null, null);
		
		CategoryButton btnMenu = new CategoryButton(context, bottomMenuCategory);
		buttons.add(btnMenu);
		
		// Sorts by bottom position number, using CategoryButton.compareTo. The sort is stable, so
		// buttons with equal numbers keep their insertion order. For example, buttons at TWO, NO
		// and the menu at ZERO end up as NO (-1), ZERO, TWO.
		Collections.sort(buttons);
		
		return buttons.toArray(new CategoryButton[buttons.size()]);
	}

	public ProductButton[] getRightNavButtons(Context context, Product[] products, Product selectedProduct)
	{
		ProductButton[] buttons = new ProductButton[products.length];
		
		int size = buttons.length;
		for (int i = 0; i < size; i++)
		{			
			// A button is marked selected only when it holds the very same object as
			// selectedProduct (checked with ==), not an equal one, and a null selectedProduct
			// marks none.
			buttons[i] = new ProductButton(context, products[i].getName(),products[i].getIcon() , null, products[i] == selectedProduct);		
		}
		
		return buttons;
	}
	
	public ProductButton[] getBottomNavButtons(Context context ,Product product)
	{
		List<ProductButton> buttons = new ArrayList<ProductButton>();
		
		Resources res = context.getResources();
		
		
		
		// The menu button is always first. Pictures, video, 360 and more follow in that fixed
		// order, each one only if the product supports it.
		ProductButton btnMenu = new ProductButton(context, res.getString(R.string.label_button_menu), null, new ProductAction(ProductAction.Type.SHOW_MENU));
		buttons.add(btnMenu);
		if (product.getGalleryCount() > 0)
		{
			ProductButton btnPictures = new ProductButton(context, res.getString(R.string.label_button_pics), null, new ProductAction(ProductAction.Type.SHOW_PICS));
			buttons.add(btnPictures);
		}
		
		if (product.hasVideo())
		{
			ProductButton btnVideo = new ProductButton(context, res.getString(R.string.label_button_video), null, new ProductAction(ProductAction.Type.SHOW_VIDEO));
			buttons.add(btnVideo);			
		}
		
		if (product.has360())
		{
			ProductButton btn360 = new ProductButton(context, res.getString(R.string.label_button_360), null, new ProductAction(ProductAction.Type.SHOW_360));
			buttons.add(btn360);			
		}
		
		// The more button needs an action whose string form is present and not empty.
		if (product.getAction() != null && product.getAction().toString() != null && product.getAction().toString().length() > 0)
		{
			ProductButton btnMore = new ProductButton(context, res.getString(R.string.label_button_more), null, new ProductAction(ProductAction.Type.SHOW_MORE));
			buttons.add(btnMore);			
		}
			
		return buttons.toArray(new ProductButton[buttons.size()]);
	}
	
	/**
	 * Measures text in characters, not pixels. For example, "Menu" and "Video" give 5, and an
	 * empty array gives 0.
	 */
	public int getMaxButtonTextLength(ProductButton[] buttons)
	{
		int maxWidth = 0;
		for (ProductButton button: buttons)
		{			
			int currentLength = button.getText().length();			
			if (currentLength > maxWidth)
			{
				maxWidth = currentLength;
			}
		}
		
		return maxWidth;
	}
}
