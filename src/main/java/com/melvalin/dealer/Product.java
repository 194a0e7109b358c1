/*
 * Product describes one car entry. It has a name, a description, a gallery size, spin/video flags,
 * an action URI with its user agent, and an optional category. The full constructor asks the
 * WebService for the icon and writes it to disk through ImageCacher, stored under the product id
 * and the key "icon". getIcon, getPics, setPics and picsCached each create a new ImageCacher and
 * go through it by id, so images are never kept in this object. writeToParcel and the Parcel
 * constructor copy the fields in the same order; the icon itself is left out.
 */
package com.melvalin.dealer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvalin.BaseApplication;
import com.melvalin.menu.UserAgent;
import com.melvalin.util.MelvaLinException;
import com.melvalin.util.ImageCacher;
import com.melvalin.webservice.WebService;

import java.io.File;

/**
 * A product represents a car in the Auto Motion system.
 */
public class Product implements Parcelable {
    /**
     * Logging Tag
     */
    private static final String TAG = Product.class.getSimpleName();

    /**
     * No constructor sets this, so it starts false unless setActive is called or a Parcel restores
     * it.
     */
    private boolean mIsActive;
    private int mId;
    private String mName;
    private String mDisplayName;
    private String mIconPath;
    private String mDescription;
    private int mGalleryCount;
    private Category mCategory;
    private Uri mAction;
    private UserAgent mActionUserAgent;
    private boolean mHasSpin;
    private boolean mHasVideo;

    /**
     * This constructor caches no icon and leaves the action, description, gallery count and flags
     * at null, zero or false.
     */
    public Product(int id, String name, String displayName){
        mId = id;
        mName = name;
        mDisplayName = displayName;
    }

    public Product(WebService webService,
                   int id,
                   String name,
                   String iconPath,
                   int pictureCount,
                   String actionUrl,
                   UserAgent agent,
                   String description,
                   boolean hasSpin,
                   boolean hasVideo
    )
            throws MelvaLinException {

        mId = id;
        mName = name;
        mIconPath = iconPath;
        // cacheDrawable reads mId and mIconPath, so it must run after both are assigned. If
        // fetching or caching fails, the MelvaLinException stops construction.
        cacheDrawable(webService);
        mGalleryCount = pictureCount;
        // The action URL string is parsed into a Uri once here.
        mAction = Uri.parse(actionUrl);
        mActionUserAgent = agent;
        mDescription = description;
        mHasSpin = hasSpin;
        mHasVideo = hasVideo;
    }

    private void cacheDrawable(WebService s) throws MelvaLinException {
        Context context = BaseApplication.getContext();
        // Strips the assets folder segment before asking the WebService. For example,
        // "/assets/icons/car.png" becomes "icons/car.png" when the separator is "/".
        String removeSubStr = File.separator + "assets" + File.separator;
        // Uses the application context from BaseApplication, since no context is passed in.
        Drawable icon = s.getImage(context, mIconPath.replace(removeSubStr, ""));
        ImageCacher cacher = new ImageCacher();
        cacher.cache(
                context,
                mId,
                icon,
                "icon");
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setActive(boolean isActive) {
        mIsActive = isActive;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category) {
        mCategory = category;
    }

    public Uri getAction() {
        return mAction;
    }

    public void setAction(Uri action) {
        mAction = action;
    }

    public UserAgent getUserAgent() {
        return mActionUserAgent;
    }

    /**
     * Reads the icon from the cache on every call, using the same id and "icon" key that
     * cacheDrawable wrote. It gives back whatever the cache returns for that key.
     */
    public Drawable getIcon() {
        ImageCacher cacher = new ImageCacher();
        return cacher.load(
                mId,
                "icon");
    }

    public int getId() {
        return mId;
    }

    public int getGalleryCount() {
        return mGalleryCount;
    }

    /**
     * The whole Product is handed to ImageCacher, which can then use its id and gallery count to
     * find the images.
     */
    public Drawable[] getPics(Context context) {
        ImageCacher imageCacher = new ImageCacher();
        return imageCacher.load(context, this);
    }

    /**
     * Stores the gallery images under this product's id and returns ImageCacher's success flag.
     */
    public boolean setPics(Context context, Drawable[] images) throws MelvaLinException {
        ImageCacher imageCacher = new ImageCacher();
        return imageCacher.cache(context, mId, images);
    }


    public boolean hasVideo(){
        return mHasVideo;
    }


    public boolean has360() {
        return mHasSpin;
    }

    /**
     * Only checks the cache for this id; nothing is downloaded.
     */
    public boolean picsCached() {
        ImageCacher cacher = new ImageCacher();
        return cacher.picsCached(mId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        // Booleans are written as single bytes, 1 for true and 0 for false, and read back as "not
        // zero".
        dest.writeByte(mIsActive ? (byte) 1 : (byte) 0);
        dest.writeString(mName);
        dest.writeString(mDisplayName);
        dest.writeString(mIconPath);
        // The category is nested using its own parcel format and read back with Category's class
        // loader.
        dest.writeParcelable(mCategory, 0);
        dest.writeParcelable(mAction, 0);
        dest.writeInt(mGalleryCount);
        dest.writeString(mDescription);
        dest.writeByte(mHasSpin ? (byte) 1 : (byte) 0);
        dest.writeByte(mHasVideo ? (byte) 1 : (byte) 0);
        // The user agent is stored by ordinal, with -1 standing for null. Reordering UserAgent
        // constants changes how stored values decode.
        dest.writeInt(mActionUserAgent == null ? -1 : mActionUserAgent.ordinal());
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    protected Product(Parcel in) {
        mId = in.readInt();
        mIsActive = in.readByte() != 0;
        mName = in.readString();
        mDisplayName = in.readString();
        mIconPath = in.readString();
        mCategory = in.readParcelable(Category.class.getClassLoader());
        // Uri's class loader is passed so the nested Uri can be rebuilt.
        mAction = in.readParcelable(Uri.class.getClassLoader());
        mGalleryCount = in.readInt();
        mDescription = in.readString();
        mHasSpin = in.readByte() != 0;
        mHasVideo = in.readByte() != 0;
        int tmpMActionUserAgent = in.readInt();
        mActionUserAgent = tmpMActionUserAgent == -1 ? null : UserAgent.values()[tmpMActionUserAgent];
    }
}
