/*
 * Sends analytics events to Flurry, with event names built from string resources loaded once into
 * static fields. initialize reads the app dealer's Flurry key and all the labels, then starts the
 * agent; the log methods read those labels directly without initializing, so they rely on
 * initialize having run first, and getAppKey is the one method that initializes on demand. Most
 * event names take the form "<label>: <name> <id>", while a few events use fixed names.
 */
package com.melvalin.analytics;

import android.content.Context;
import android.content.res.Resources;

import com.melvalin.R;
import com.melvalin.dealer.Category;
import com.melvalin.dealer.Product;
import com.melvalin.util.DealerServiceUtil;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryEvents {

    private static String sAppKey;
    private static String sCategoryClickedLabel;
    private static String sProductClickedLabel;
    private static String sProductPicsClickedLabel;
    private static String sProductVideoClickedLabel;
    private static String sProduct360ClickedLabel;
    private static String sProductMoreClickedLabel;
    private static String sPhoneCallMadeLabel;
    private static String sWebViewUrlLoadLabel;

    public static void initialize(Context context) {
        Resources resources = context.getResources();

        // The key comes from the app's dealer record, while every label comes from string
        // resources.
        sAppKey = DealerServiceUtil.getAppDealer(context).getFlurryApiKey();
        sCategoryClickedLabel = resources.getString(R.string.category_clicked_label);
        sProductClickedLabel = resources.getString(R.string.product_clicked_label);
        sProductPicsClickedLabel = resources.getString(R.string.product_pics_clicked_label);
        sProductVideoClickedLabel = resources.getString(R.string.product_video_clicked_label);
        sProduct360ClickedLabel = resources.getString(R.string.product_360_clicked_label);
        sProductMoreClickedLabel = resources.getString(R.string.product_more_clicked_label);
        sPhoneCallMadeLabel = resources.getString(R.string.phone_call_made_label);
        sWebViewUrlLoadLabel = resources.getString(R.string.web_view_url_load_label);

        FlurryAgent.init(context, sAppKey);
    }

    public static String getAppKey(Context context) {
        // On-demand setup keyed only on sAppKey; if the dealer's key is null, every call runs
        // initialize again.
        if (sAppKey == null) {
            initialize(context);
        }

        return sAppKey;
    }

    public static void logCategoryClicked(Category category) {
        String eventName;

        // A category named "Push Notification", in any letter case, is logged under a fixed name
        // instead of the label form.
        if (category.getName().equalsIgnoreCase("Push Notification")) {
            eventName = "Push Notification Read";
        } else {
            // With label L, a category "Trucks" with id 7 is logged as "L: Trucks 7".
            eventName = getEventName(
                    sCategoryClickedLabel, category.getName() + " " + category.getId());
        }

        FlurryAgent.logEvent(eventName);
    }

    private static String getEventName(String type, String description) {
        // Joins with a colon and a space; ("Tapped", "Tent 3") gives "Tapped: Tent 3".
        return type + ": " + description;
    }

    public static void logProductClicked(Product product) {
        // The product events below share this shape and differ only in the label they use.
        String eventName = getEventName(sProductClickedLabel,
                product.getName() + " " + product.getId());
        FlurryAgent.logEvent(eventName);
    }

    public static void logProductPicsClicked(Product product) {
        String eventName = getEventName(sProductPicsClickedLabel,
                product.getName() + " " + product.getId());
        FlurryAgent.logEvent(eventName);
    }

    public static void logProductVideoClicked(Product product) {
        String eventName = getEventName(sProductVideoClickedLabel,
                product.getName() + " " + product.getId());
        FlurryAgent.logEvent(eventName);
    }

    public static void logProduct360Clicked(Product product) {
        String eventName = getEventName(sProduct360ClickedLabel,
                product.getName() + " " + product.getId());
        FlurryAgent.logEvent(eventName);
    }

    public static void logProductMoreClicked(Product product) {
        String eventName = getEventName(sProductMoreClickedLabel,
                product.getName() + " " + product.getId());
        FlurryAgent.logEvent(eventName);
    }

    public static void logPhoneCall(String name, String number) {
        // The name and phone number become part of the event name itself.
        String eventName = getEventName(sPhoneCallMadeLabel, name + " " + number);
        FlurryAgent.logEvent(eventName);
    }

    public static void logWebViewUrlLoad(String url) {
        // Unlike the other events, the URL goes into a parameter map under the key "URL", so the
        // event name stays the plain label.
        Map<String, String> urlParam = new HashMap<>();
        urlParam.put("URL", url);
        FlurryAgent.logEvent(sWebViewUrlLoadLabel, urlParam);
    }

    public static void logLocationNotificationSent() {
        // Fixed event names like these do not depend on the labels set by initialize.
        FlurryAgent.logEvent("Location Targeting Message Sent");
    }

    public static void logAppLaunchedViaNotification() {
        FlurryAgent.logEvent("Push Notification Engaged");
    }
}
