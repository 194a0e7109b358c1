package com.melvalin.util;

import android.content.Intent;
import android.net.Uri;

import com.melvalin.menu.CategoryProductHolder;

import java.util.List;

/**
 * Opens the links that the AppIndexService builds, {@code <deep_link_scheme>://menu/<Category_Name>} and
 * {@code <deep_link_scheme>://showroom/<Category_Name>/<Product_Name>}, and plain web pages.
 */
public class DeepLinkUtil {

    private static final String MENU = "menu";
    private static final String SHOWROOM = "showroom";

    /**
     * @return true when the intent held a link that was handled
     */
    public static boolean tryDeepLink(Intent intent, CategoryProductHolder holder) {
        Uri uri = intent != null ? intent.getData() : null;
        if (uri == null) {
            return false;
        }
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            return holder.loadGenericWebPage(uri);
        }

        List<String> path = uri.getPathSegments();
        if (MENU.equals(uri.getHost()) && path.size() == 1) {
            return holder.selectCategory(toName(path.get(0)));
        }
        if (SHOWROOM.equals(uri.getHost()) && path.size() == 2) {
            return holder.selectCategory(toName(path.get(0))) && holder.selectProduct(toName(path.get(1)));
        }
        return false;
    }

    private static String toName(String pathSegment) {
        return pathSegment.replace('_', ' ');
    }
}
