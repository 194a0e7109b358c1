/*
 * Tests for ResponseParser and WebService, fed hand-built bodies in the service's format:
 * name{=}value pairs joined by {&}, URL-encoded values, and lists split by an encoded |. They
 * check that categories, products and locations parse, with defaults where a list is shorter than
 * the id list. They also check that a category without an icon survives a parcel, that response
 * text is read as UTF-8, and that notifications come from both a plain query-string body and
 * MelvaLinService.
 */
package com.melvalin.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.melvalin.AppTestBase;
import com.melvalin.dealer.Category;
import com.melvalin.dealer.Dealer;
import com.melvalin.dealer.Product;
import com.melvalin.location.Location;
import com.melvalin.menu.CategoryAction;
import com.melvalin.menu.CategoryButton;
import com.melvalin.menu.UserAgent;
import com.melvalin.notification.Notification;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ResponseParserTest extends AppTestBase {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own parser.
     */
    private final ResponseParser mParser = ResponseParser.create();

    @Test
    public void categoriesTakeTypeNavPositionAndUserAgentWithShortListsPadded() throws Exception {
        // There are three ids, but only two action URLs and two user agent codes. The phone
        // numbers list has three entries, the first two of them empty. %7C is the encoded |, and
        // the nav orders are "No", "2" and "7".
        String response = "icon_id_list{=}1%7C2%7C3"
                + "{&}icon_label_list{=}Inventory%7CWeb%7CCall"
                + "{&}icon_image_list{=}%2Fassets%2Ficons%2Fcar.png%7C%2Fassets%2Ficons%2Flink.png%7C%2Fassets%2Ficons%2Fphone.png"
                + "{&}icon_buttontype_list{=}Hyperlink%7CHyperlink%7CPhone"
                + "{&}icon_navbarorder_list{=}No%7C2%7C7"
                + "{&}icon_actionurl_list{=}http%3A%2F%2Fexample.com%2Fm%7Chttp%3A%2F%2Fexample.com%2F"
                + "{&}icon_actionurl_useragent_list{=}m%7Cd"
                + "{&}icon_phonenum_list{=}%7C%7C555";
        Category[] categories = mParser.parseCategories(mContext, WebService.create(mContext), response);

        assertEquals(3, categories.length);
        // A nav order of "No" puts the first category in the left nav, and user agent code "m"
        // gives MOBILE.
        assertEquals(CategoryAction.Type.HYPERLINK, categories[0].getAction().getType());
        assertEquals(CategoryButton.NavBar.LEFTNAV, categories[0].getNavBar());
        assertEquals(UserAgent.MOBILE, categories[0].getAction().getUserAgent());

        assertEquals(CategoryAction.Type.HYPERLINK, categories[1].getAction().getType());
        assertEquals("http://example.com/", categories[1].getAction().getTarget());
        // Code "d" gives DESKTOP, and nav order 2 puts the category in the bottom nav at position
        // TWO.
        assertEquals(UserAgent.DESKTOP, categories[1].getAction().getUserAgent());
        assertEquals(CategoryButton.NavBar.BOTTOMNAV, categories[1].getNavBar());
        assertEquals(CategoryButton.BottomNavPosition.TWO, categories[1].getBottomNavBarPosition());

        // an unknown nav position is the left nav; the padded action URL list gives ""
        assertEquals(CategoryAction.Type.PHONE, categories[2].getAction().getType());
        // A phone category takes its target from the phone number list, not the action URL list.
        assertEquals("555", categories[2].getAction().getTarget());
        assertEquals(CategoryButton.NavBar.LEFTNAV, categories[2].getNavBar());
        assertEquals("Call", categories[2].getName());
        // The third image path is present, so the third category is expected to have an icon.
        assertTrue(categories[2].getIcon() != null);
    }

    @Test
    public void categoryWithoutImageHasNoIconAlsoInSavedState() throws Exception {
        // Only one image is given for two ids, so the second category has no image path.
        String response = "icon_id_list{=}1%7C2"
                + "{&}icon_label_list{=}Web%7CCall"
                + "{&}icon_image_list{=}%2Fassets%2Ficons%2Flink.png"
                + "{&}icon_buttontype_list{=}Hyperlink%7CPhone"
                + "{&}icon_navbarorder_list{=}No%7CNo"
                + "{&}icon_actionurl_list{=}http%3A%2F%2Fexample.com%2F"
                + "{&}icon_phonenum_list{=}%7C555";
        Category call = mParser.parseCategories(mContext, WebService.create(mContext), response)[1];
        assertNull(call.getIcon());

        Parcel parcel = Parcel.obtain();
        call.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end of the data, so it is rewound before
        // CREATOR reads from it.
        parcel.setDataPosition(0);
        Category restored = Category.CREATOR.createFromParcel(parcel);
        assertEquals("Call", restored.getName());
        assertNull(restored.getIcon());
    }

    @Test
    public void productsTakeGalleryCountFlagsAndUserAgentWithShortListsPadded() throws Exception {
        // There are two products, but only one URL, one user agent code and one description. In
        // the has_video list, the value 2 is expected to count as having video.
        String response = "icon_id_list{=}7%7C8"
                + "{&}icon_label_list{=}Coupe%7CWagon"
                + "{&}icon_image_list{=}%2Fassets%2Ficons%2Fcar.png%7C%2Fassets%2Ficons%2Fcar.png"
                + "{&}icon_gallery_counts{=}3%7C0"
                + "{&}icon_url_list{=}http%3A%2F%2Fexample.com%2Fcoupe"
                + "{&}icon_actionurl_useragent_list{=}d"
                + "{&}icon_description_list{=}Fast"
                + "{&}icon_has_spin{=}1%7C0"
                + "{&}icon_has_video{=}0%7C2";
        Product[] products = mParser.parseProducts(mContext, WebService.create(mContext), response);

        assertEquals(2, products.length);
        assertEquals(3, products[0].getGalleryCount());
        assertTrue(products[0].has360());
        assertFalse(products[0].hasVideo());
        assertEquals(UserAgent.DESKTOP, products[0].getUserAgent());
        assertEquals("Fast", products[0].getDescription());
        assertTrue(products[0].getIcon() != null);

        // The padded values are expected to be an empty action string, an empty description and a
        // null user agent.
        assertEquals("", products[1].getAction().toString());
        assertEquals("", products[1].getDescription());
        assertNull(products[1].getUserAgent());
        assertTrue(products[1].hasVideo());
    }

    @Test
    public void locationsSkipMissingAndBadValues() {
        // Keys location2 (not numbers) and location3 (one value) are expected to be skipped.
        // location4 is absent, yet location5 is still read, so a gap does not end the scan and the
        // result holds 1 and then 5.
        Map<String, String> values = new HashMap<>();
        values.put("location1", "1.5,2.5");
        values.put("location2", "north,west");
        values.put("location3", "3.5");
        values.put("location5", "-4,5");
        List<Location> locations = mParser.parseLocations(values);

        assertEquals(2, locations.size());
        assertEquals(1.5, locations.get(0).getLatitude(), 0);
        assertEquals(2.5, locations.get(0).getLongitude(), 0);
        assertEquals(-4, locations.get(1).getLatitude(), 0);
    }

    @Test
    public void responseTextIsReadAsUtf8() throws Exception {
        // The accented text comes back unchanged only if the bytes are decoded as UTF-8.
        assertEquals("Citroën Café", WebService.create(mContext).convertInputStreamToString(
                new ByteArrayInputStream("Citroën Café".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void notificationsAreReadFromTheServiceAndNoneIsNull() throws Exception {
        // This body uses plain & and = with + for a space, not the {&} and {=} form. %26 decodes
        // to the & in the title.
        Notification notification = mParser.parseNotifications(mContext, null,
                "notification_id=12&notification_title=Tires+%26+brakes").iterator().next();
        assertEquals(12, notification.getId());
        assertEquals("Tires & brakes", notification.getTitle());

        MelvaLinService service = MelvaLinService.create(mContext);
        Dealer bayview = new Dealer("102", "BAY", "Bayview Auto");
        // Dealer 102 is expected to have an ordinary notification. For the geo notification the
        // service is expected to return null, not an empty collection.
        assertEquals("Winter tires are in", service.getNotifications(mContext, bayview).iterator().next().getTitle());
        assertNull(service.getGeoNotification(mContext, bayview));
    }
}
