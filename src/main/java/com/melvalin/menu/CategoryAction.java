/*
 * Holds a category's action: a kind (product, hyperlink, phone or menu), a target string and an
 * optional user agent, and sends it between Android components as a Parcel. writeToParcel writes
 * the target, then the kind's ordinal, then the user agent's ordinal, with -1 for null, and the
 * Parcel constructor reads them back in that same order.
 */
package com.melvalin.menu;

import android.os.Parcel;
import android.os.Parcelable;

public class CategoryAction implements Action, Parcelable
{
	public enum Type implements ActionType
	{
		/**
		 * Each constant prints as its lowercase name, so PHONE prints as "phone".
		 */
		PRODUCT("product"), HYPERLINK("hyperlink"), PHONE("phone"), MENU("menu");
		
		private String mName;
		
		private Type(String name)
		{
			mName = name;
		}
		
		@Override
		public String toString()
		{
			return mName;
		}
		
	};
	
	private Type mType;
	private String mTarget;
	private UserAgent mUserAgent;
	
	
	/**
	 * Leaves the user agent null, which is parcelled as -1.
	 */
	public CategoryAction(Type type, String target)
	{
		mType = type;
		mTarget = target;
	}
	
	public CategoryAction(Type type, String target, UserAgent userAgent)
	{
		mType = type;
		mTarget = target;
		mUserAgent = userAgent;
	}

	@Override
	public Type getType()
	{
		return mType;
	}

	public String getTarget()
	{
		return mTarget;
	}
	
	public UserAgent getUserAgent()
	{
		return mUserAgent;
	}

	@Override
	public String toString()
	{	
		return "Type=" + mType.toString() + ", Target=" + mTarget;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mTarget);
		// Ordinals tie parcelled data to declaration order, so reordering Type constants changes
		// what a parcel decodes to.
		dest.writeInt(mType == null ? -1 : mType.ordinal());
		dest.writeInt(mUserAgent != null ? mUserAgent.ordinal() : -1);
	}

	public static final Parcelable.Creator<CategoryAction> CREATOR = new Parcelable.Creator<CategoryAction>()
	{
		@Override
		public CategoryAction createFromParcel(Parcel source)
		{
			return new CategoryAction(source);
		}

		@Override
		public CategoryAction[] newArray(int size)
		{
			return new CategoryAction[size];
		}
	};

	protected CategoryAction(Parcel in)
	{
		mTarget = in.readString();
		int tmpMType = in.readInt();
		// -1 gives back null, and any other value indexes Type, so 2 becomes PHONE.
		mType = tmpMType == -1 ? null : Type.values()[tmpMType];
		int tmpMUserAgent = in.readInt();
		mUserAgent = tmpMUserAgent == -1 ? null : UserAgent.values()[tmpMUserAgent];
	}
}
