/*
 * Tests for the menu package, run on the shared AppTestBase context. One test checks how UserAgent
 * builds its mobile and desktop strings from a device user agent. Two tests check which bottom
 * navigation buttons ButtonFactory builds, read back as one comma-joined string of labels.
 */
package com.melvalin.menu;

import static org.junit.Assert.assertEquals;

import com.melvalin.AppTestBase;
import com.melvalin.dealer.Category;
import com.melvalin.dealer.Product;
import com.melvalin.webservice.WebService;

import org.junit.Test;

public class MenuTest extends AppTestBase {

    /**
     * Joins the labels in array order with a comma between them and none at the ends, so buttons
     * labelled Menu and One give "Menu,One" and an empty array gives "".
     */
    private static String labels(CustomButton[] buttons) {
        StringBuilder labels = new StringBuilder();
        for (CustomButton button : buttons) {
            labels.append(labels.length() > 0 ? "," : "").append(button.getLabel());
        }
        return labels.toString();
    }

    @Test
    public void desktopUserAgentIsScrubbedOfAndroidAndMobile() {
        // The mixed case shows that "ANDROID" and "Mobile" are both expected to be cut from the
        // desktop string while the spaces around them stay. The mobile string keeps the device
        // text unchanged and only gains the app suffix.
        UserAgent.initialize("Mozilla/5.0 (Linux; ANDROID 14) Chrome Mobile Safari");
        assertEquals("Mozilla/5.0 (Linux; ANDROID 14) Chrome Mobile Safari MyDealerApp", UserAgent.MOBILE.toString());
        assertEquals("Mozilla/5.0 (Linux;  14) Chrome  Safari MyDealerApp", UserAgent.DESKTOP.toString());
    }

    @Test
    public void bottomNavStartsWithMenuThenFollowsNavBarOrder() throws Exception {
        // The categories are given in the order FOUR, ONE, THREE. The expected labels show that
        // the factory puts Menu first and then sorts by bottom nav position. Position TWO is never
        // used, so a gap adds no button.
        Category[] categories = {
                new Category(5, "Four", CategoryAction.Type.PHONE, null, CategoryButton.BottomNavPosition.FOUR, null, null, "1"),
                new Category(6, "One", CategoryAction.Type.PHONE, null, CategoryButton.BottomNavPosition.ONE, null, null, "2"),
                new Category(7, "Three", CategoryAction.Type.PHONE, null, CategoryButton.BottomNavPosition.THREE, null, null, "3")};
        assertEquals("Menu,One,Three,Four",
                labels(new ButtonFactory().getBottomCategoriesNavButtons(mContext, categories)));
    }

    @Test
    public void productNavHasButtonsForWhatTheProductHas() throws Exception {
        WebService webService = WebService.create(mContext);
        ButtonFactory factory = new ButtonFactory();
        // The first product has a gallery count, a URL and both trailing flags set, and is
        // expected to get Pics, Video, 360 and More. The second has a zero count, an empty URL and
        // both flags false, and is expected to get only Menu.
        assertEquals("Menu,Pics,Video,360,More", labels(factory.getBottomNavButtons(mContext, new Product(
                webService, 1, "Full", "/assets/icons/car.png", 2, "http://example.com", null, "", true, true))));
        assertEquals("Menu", labels(factory.getBottomNavButtons(mContext, new Product(
                webService, 2, "Bare", "/assets/icons/car.png", 0, "", null, "", false, false))));
    }
}
