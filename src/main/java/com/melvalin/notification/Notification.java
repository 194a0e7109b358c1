/*
 * Holds a notification's numeric id and title; it is Serializable so that
 * NotificationDialogFragment can put it in a Bundle.
 */
package com.melvalin.notification;

import java.io.Serializable;

/**
 * A notification sent by the dealer.
 */
public class Notification implements Serializable
{
	private int mId;
	private String mTitle;

	public Notification(int id, String title)
	{
		mId = id;
		mTitle = title;
	}

	public int getId()
	{
		return mId;
	}

	public String getTitle()
	{
		return mTitle;
	}
}
