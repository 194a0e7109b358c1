/*
 * Tests for DeepLinkUtil, which is expected to route an intent's URI to a CategoryProductHolder,
 * and for ImageCacher's record of cached product pictures. The Holder test double logs each call
 * it gets. deepLink returns the routing result, a space and that log, so one string shows both
 * what was decided and what was asked.
 */
package com.melvalin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.melvalin.AppTestBase;
import com.melvalin.dealer.Product;
import com.melvalin.menu.CategoryProductHolder;

import org.junit.Test;

public class UtilTest extends AppTestBase {

    /** Records what a deep link asks of the activity. */
    private static class Holder implements CategoryProductHolder {
        final StringBuilder mCalls = new StringBuilder();

        @Override
        public boolean selectCategory(String name) {
            mCalls.append("category ").append(name).append(";");
            // Every name except "Gone" selects, so a link to "Gone" can show that a failed
            // category stops the product step.
            return !name.equals("Gone");
        }

        @Override
        public boolean selectProduct(String name) {
            mCalls.append("product ").append(name).append(";");
            return true;
        }

        @Override
        public boolean loadGenericWebPage(Uri uri) {
            mCalls.append("page ").append(uri).append(";");
            return true;
        }
    }

    private static String deepLink(String link) {
        Holder holder = new Holder();
        // A null link gives a MAIN intent with no data URI, which is expected to give false and
        // make no calls.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return DeepLinkUtil.tryDeepLink(intent, holder) + " " + holder.mCalls;
    }

    @Test
    public void deepLinksSelectCategoryProductOrWebPage() {
        // Underscores in path segments are expected to become spaces. The menu host selects a
        // category, and the showroom host selects a category and then a product. A web link loads
        // as a page, and an unknown host such as garage gives false with no calls.
        assertEquals("true category New Cars;", deepLink("mydealerapp://menu/New_Cars"));
        assertEquals("true category New Cars;product Roadster GT;",
                deepLink("mydealerapp://showroom/New_Cars/Roadster_GT"));
        assertEquals("false category Gone;", deepLink("mydealerapp://showroom/Gone/Roadster_GT"));
        assertEquals("true page https://example.com/a;", deepLink("https://example.com/a"));
        assertEquals("false ", deepLink("mydealerapp://garage/New_Cars"));
        assertEquals("false ", deepLink(null));
    }

    @Test
    public void imageCacherKnowsWhichPicsAreCached() throws Exception {
        Product product = new Product(42, "Coupe", "Coupe");
        ImageCacher cacher = new ImageCacher();
        assertFalse(cacher.picsCached(42));
        // Loading an image that was never cached gives null.
        assertNull(cacher.load(mContext, "http://localhost/background.png"));

        Drawable picture = new BitmapDrawable(mContext.getResources(), Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        // Storing pictures through Product with id 42 is expected to show up in this separate
        // ImageCacher. clearImageCache is then expected to make picsCached(42) false again.
        assertTrue(product.setPics(mContext, new Drawable[] {picture}));
        assertTrue(cacher.picsCached(42));

        ImageCacher.clearImageCache(mContext);
        assertFalse(cacher.picsCached(42));
    }
}
