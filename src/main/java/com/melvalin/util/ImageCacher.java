/*
 * Every path is built under the images folder of the cache dir. The write helper saves drawables
 * as PNG files and the read helper turns them back into BitmapDrawables; the two hold all file
 * access. clearImageCache deletes the whole tree. The overloads that take no context use the
 * context from BaseApplication, so they need that context to have been set in onCreate.
 */
package com.melvalin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.melvalin.BaseApplication;
import com.melvalin.R;
import com.melvalin.dealer.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the downloaded images as files under the app's cache dir: the dealer background by its URL,
 * a product's icon by name, and a product's gallery pictures in a folder of their own.
 */
public class ImageCacher {

    private static final String TAG = ImageCacher.class.getSimpleName();

    private static final String IMAGE_DIR = "images";

    private static File getImageDir(Context context) {
        return new File(context.getCacheDir(), IMAGE_DIR);
    }

    private static File getPicsDir(Context context, int productId) {
        return new File(getImageDir(context), "pics_" + productId);
    }

    private static File getBackgroundFile(Context context, String url) {
        // String.hashCode can be negative, and toHexString then gives its two's-complement digits,
        // so a hash of -1 names the file background_ffffffff.
        return new File(getImageDir(context), "background_" + Integer.toHexString(url.hashCode()));
    }

    private static File getImageFile(Context context, int id, String name) {
        // An id of 7 with the name icon gives images/7_icon.
        return new File(getImageDir(context), id + "_" + name);
    }

    private void write(File file, Drawable image) throws IOException {
        // Only BitmapDrawables are written; any other drawable, or one without a bitmap, is
        // skipped with no file and no error.
        Bitmap bitmap = image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
        if (bitmap == null) {
            return;
        }
        // The images folder may not exist yet, or may have been cleared.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closed in finally so that a failed compress does not leave the stream open.
            IOUtils.close(out);
        }
    }

    private BitmapDrawable read(Context context, File file) {
        // A missing file gives null instead of an exception, and so does a file that BitmapFactory
        // cannot decode.
        if (!file.isFile()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    public BitmapDrawable load(Context context, String url) {
        return read(context, getBackgroundFile(context, url));
    }

    public void cacheDealerBackground(Context context, String url, BitmapDrawable image) throws IOException {
        write(getBackgroundFile(context, url), image);
    }

    public void cache(Context context, int id, Drawable image, String name) throws MelvaLinException {
        try {
            write(getImageFile(context, id, name), image);
        } catch (IOException e) {
            throw new MelvaLinException(context.getString(R.string.error_loading_image), e);
        }
    }

    public Drawable load(int id, String name) {
        Context context = BaseApplication.getContext();
        return read(context, getImageFile(context, id, name));
    }

    public boolean cache(Context context, int productId, Drawable[] images) throws MelvaLinException {
        File dir = getPicsDir(context, productId);
        // Created before writing, so the folder exists even for an empty array; the method then
        // returns true with no files.
        dir.mkdirs();
        try {
            for (int i = 0; i < images.length; i++) {
                write(new File(dir, Integer.toString(i + 1)), images[i]);
            }
        } catch (IOException e) {
            throw new MelvaLinException(context.getString(R.string.error_loading_product_pics), e);
        }
        // True means the folder exists, not that every picture was written, since write skips
        // drawables without a bitmap.
        return dir.isDirectory();
    }

    /**
     * @return the product's gallery pictures, or null when they are not all cached
     */
    public Drawable[] load(Context context, Product product) {
        // Pictures are read as files 1 to galleryCount. The first missing one makes the whole
        // result null, and a count of zero gives an empty array.
        Drawable[] pics = new Drawable[product.getGalleryCount()];
        for (int i = 0; i < pics.length; i++) {
            pics[i] = read(context, new File(getPicsDir(context, product.getId()), Integer.toString(i + 1)));
            if (pics[i] == null) {
                return null;
            }
        }
        return pics;
    }

    public boolean picsCached(int productId) {
        // Only checks that the folder exists, as cache leaves it.
        return getPicsDir(BaseApplication.getContext(), productId).isDirectory();
    }

    public static void clearImageCache(Context context) {
        delete(getImageDir(context));
    }

    private static void delete(File file) {
        // Children are deleted before their directory because File.delete fails on a directory
        // that is not empty; listFiles returns null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // The exists check keeps a cache that is already missing from being logged as a failure.
        if (file.exists() && !file.delete()) {
            Logger.logError(TAG, "Could not delete " + file);
        }
    }
}
