/*
 * Category holds one menu entry: an id, a name, an optional icon, where the entry sits in the
 * navigation, and the action it triggers. The public constructor works out the nav bar from the
 * bottom-nav position and builds a CategoryAction from the action type. Instances can also be sent
 * through a Parcel. writeToParcel and the Parcel constructor must read and write the fields in the
 * same order.
 */
package com.melvalin.dealer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvalin.menu.CategoryAction;
import com.melvalin.menu.CategoryButton;
import com.melvalin.menu.UserAgent;
import com.melvalin.util.MelvaLinException;

import java.io.ByteArrayOutputStream;

/**
 * Category represents a section like Mercedes-Benz:Inventory in the menu
 * system. It can be rendered by the {@link CategoryButton}.
 */
public class Category implements Parcelable {
	/**
	 * Logging Tag
	 */
	private static final String TAG = Category.class.getSimpleName();

	/**
	 * The id passed to the constructor; it is copied to and from the Parcel unchanged.
	 */
	private int mId;
	private String mName;
	private BitmapDrawable mIcon;
	/**
	 * BOTTOMNAV or LEFTNAV. It is derived in the public constructor and is never taken directly
	 * from a caller.
	 */
	private CategoryButton.NavBar mNavBar;
	/**
	 * Only set when mNavBar is BOTTOMNAV. For left-nav entries it stays null and is written to the
	 * Parcel as -1.
	 */
	private CategoryButton.BottomNavPosition mBottomNavPosition;
	private CategoryAction mAction;

	public Category(int id, String name, CategoryAction.Type type,
			BitmapDrawable icon,
			CategoryButton.BottomNavPosition bottomNavPosition,
			String actionUrl,
			UserAgent userAgent,
			String phoneNumber) throws MelvaLinException {

		// A null position keeps the LEFTNAV default. ZERO through FOUR choose BOTTOMNAV. Any other
		// position falls back to LEFTNAV.
		CategoryButton.NavBar navBar = CategoryButton.NavBar.LEFTNAV;
		if (bottomNavPosition != null) {
			switch (bottomNavPosition) {
			case ZERO:
			case ONE:
			case TWO:
			case THREE:
			case FOUR:
				navBar = CategoryButton.NavBar.BOTTOMNAV;
				break;
			default:
				navBar = CategoryButton.NavBar.LEFTNAV;
				break;
			}
		}

		mId = id;
		mName = name;
		mIcon = icon;
		mNavBar = navBar;

		if (mNavBar == CategoryButton.NavBar.BOTTOMNAV) {
			mBottomNavPosition = bottomNavPosition;
		}


		// Switching on an enum throws NullPointerException when type is null. A type not listed
		// here leaves mAction null.
		switch (type) {
		case HYPERLINK:
			mAction = new CategoryAction(CategoryAction.Type.HYPERLINK, actionUrl, userAgent);
			break;
		case PHONE:
			// PHONE actions carry the phone number; actionUrl and userAgent are ignored for them.
			mAction = new CategoryAction(CategoryAction.Type.PHONE, phoneNumber);
			break;
		case MENU:
			mAction = new CategoryAction(CategoryAction.Type.MENU, null);
			break;
		case PRODUCT:
			mAction = new CategoryAction(CategoryAction.Type.PRODUCT, null);
			break;
		}
	}

	public String getName() {
		return mName;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public int getId() {
		return mId;
	}

	public CategoryButton.NavBar getNavBar() {
		return mNavBar;
	}

	public CategoryButton.BottomNavPosition getBottomNavBarPosition() {
		return mBottomNavPosition;
	}

	public CategoryAction getAction() {
		return mAction;
	}

	@Override
	public String toString() {
		return mName;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);

        // The icon goes into the Parcel as PNG bytes. With no icon the array is empty, and the
        // reader treats length 0 as a null icon.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (mIcon != null) {
            mIcon.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
        }
        byte[] b = baos.toByteArray();
        // The length goes first so the reader can allocate a matching array before readByteArray.
        dest.writeInt(b.length);
        dest.writeByteArray(b);
        // Enums are stored by ordinal, with -1 meaning null. Reordering enum constants changes
        // what stored values decode to.
        dest.writeInt(mNavBar == null ? -1 : mNavBar.ordinal());
        dest.writeInt(mBottomNavPosition != null ?mBottomNavPosition.ordinal() : -1);
        dest.writeParcelable(mAction,0);
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    protected Category(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        int len = in.readInt();
        byte[] b = new byte[len];
        in.readByteArray(b);
        // The bitmap is wrapped using system resources, not the app's resources.
        mIcon = len == 0 ? null : new BitmapDrawable(Resources.getSystem(), BitmapFactory.decodeByteArray(b, 0, b.length));

        int tmpMNavBar = in.readInt();
        mNavBar = tmpMNavBar == -1 ? null : CategoryButton.NavBar.values()[tmpMNavBar];

        int tmpMBottomNavPosition = in.readInt();
        mBottomNavPosition = tmpMBottomNavPosition == -1 ? null : CategoryButton.BottomNavPosition.values()[tmpMBottomNavPosition];

        mAction = in.readParcelable(CategoryAction.class.getClassLoader());
    }
}
