/*
 * Contract for choosing a category or product by name and loading web pages.
 */
package com.melvalin.menu;

import android.net.Uri;

public interface CategoryProductHolder
{
	public boolean selectCategory(String name);
	
	public boolean selectProduct(String name);
	
	boolean loadGenericWebPage(Uri uri);
}
