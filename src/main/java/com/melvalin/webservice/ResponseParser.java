package com.melvalin.webservice;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.melvalin.R;
import com.melvalin.Service;
import com.melvalin.ServiceManager;
import com.melvalin.dealer.Category;
import com.melvalin.dealer.Dealer;
import com.melvalin.dealer.Product;
import com.melvalin.location.Location;
import com.melvalin.location.LocationManager;
import com.melvalin.location.LocationManagerFactory;
import com.melvalin.menu.CategoryAction;
import com.melvalin.menu.CategoryButton;
import com.melvalin.menu.UserAgent;
import com.melvalin.notification.Notification;
import com.melvalin.util.MelvaLinException;
import com.melvalin.util.Logger;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state, so one instance can parse any number of responses. Responses are
 * "{&}"-separated name{=}value pairs whose values are URL-decoded and may hold "|"-separated
 * lists.
 */
public class ResponseParser {

    private static final String TAG = ResponseParser.class.getSimpleName();

    /** NavBarOrder values */
    private static final String NO = "No";
    private static final String ONE = "1";
    private static final String TWO = "2";
    private static final String THREE = "3";
    private static final String FOUR = "4";

    /** Button type values */
    private static final String HYPERLINK = "Hyperlink";
    private static final String PRODUCT = "Product";
    private static final String PHONE = "Phone";

    /** Web Service Account Service key */
    private static final String ACCOUNT_LIST = "account_list";

    /** Web Service Account ID key */
    private static final String ACCOUNT_ID_LIST = "account_id_list";

    /** Web Service Account Code key */
    private static final String ACCOUNT_CODE_LIST = "account_code_list";

    /** Web Service ID List */
    private static final String ID_ICON_LIST = "icon_id_list";

    /** Web Service Label List */
    private static final String ICON_LABEL_LIST = "icon_label_list";

    /** Web Service Image List */
    private static final String ICON_IMAGE_LIST = "icon_image_list";

    /** Web Service Button Type List */
    private static final String ICON_BUTTONTYPE_LIST = "icon_buttontype_list";

    /** Web Service Nav Bar Order List */
    private static final String ICON_NAVBARORDER_LIST = "icon_navbarorder_list";

    /** Web Service Actionurl List */
    private static final String ICON_ACTIONURL_LIST = "icon_actionurl_list";

    /** Web Service Actionurl UA List */
    private static final String ICON_ACTIONURL_USERAGENT_LIST = "icon_actionurl_useragent_list";

    /** Web Service Phone Number List */
    private static final String ICON_PHONENUM_LIST = "icon_phonenum_list";

    /** Web Serice Gallery Counts */
    private static final String ICON_GALLERY_COUNTS = "icon_gallery_counts";

    /** Web Service URL List */
    private static final String ICON_URL_LIST = "icon_url_list";

    /** Web Service Description List */
    private static final String ICON_DESCRIPTION_LIST = "icon_description_list";

    /** Web Service has 360 spin */
    private static final String ICON_HAS_SPIN = "icon_has_spin";

    /** Web Service has video */
    private static final String ICON_HAS_VIDEO = "icon_has_video";

    /** Regular Expressions */
    private static final String REGEX_EQUAL = "\\{\\=\\}";
    /**
     * The braces are escaped because "{" is a regex metacharacter; the pattern matches the literal
     * three characters.
     */
    private static final String REGEX_AMPERSAND = "\\{\\&\\}";
    private static final String REGEX_PIPE = "\\|";

    /** Value to represent unknown */
    private static final int UNKNOWN = -1;

    /**
     * Each call returns a new instance, though any instance works equally well.
     */
    public static ResponseParser create() {
        return new ResponseParser();
    }

    /**
     * Parse the raw dealer data.
     * 
     * @param context The program context
     * @param webService The web serivice object to use
     * @param responseData The response data to parse
     * @return List of Dealer
     */
    public List<Dealer> parseDealers(Context context, WebService webService, String responseData)
            throws MelvaLinException {
        // The id list sets the item count. Every other list is read to exactly that length, padded
        // with empty strings when shorter and cut off when longer. The id key must be present, and
        // so must the other keys when there is at least one id.
        Map<String, String> valueMap = getMap(responseData, REGEX_AMPERSAND);
        String[] accountIdList = getArray(context, ACCOUNT_ID_LIST, valueMap, UNKNOWN);
        int numberOfDealers = accountIdList.length;
        String[] accountCodeList = getArray(context, ACCOUNT_CODE_LIST, valueMap, numberOfDealers);
        String[] accountList = getArray(context, ACCOUNT_LIST, valueMap, numberOfDealers);
        List<Dealer> dealers = new ArrayList<Dealer>();
        for (int i = 0; i < numberOfDealers; i++) {
            String accountId = accountIdList[i];
            String accountCode = accountCodeList[i];
            String account = accountList[i];
            Dealer dealer = new Dealer(accountId, accountCode, account);
            dealers.add(dealer);
        }
        return dealers;
    }
    
    public String parseFlurryApiKey(Context context, WebService webService, String responseData) {
        Logger.logDebug(TAG, "> parseFlurryApiKey(Context, WebService, String)");
        // Returns everything after the first "="; with no "=", indexOf gives -1 and the whole
        // response is returned.
        return responseData.substring(responseData.indexOf("=") + 1);
    }

    /**
     * Parse the raw catagory data.
     * 
     * @param context The program context
     * @param webService The web service object to use
     * @param responseData The response data to parse
     * @return Array of Category
     */
    public Category[] parseCategories(Context context, WebService webService, String responseData)
            throws MelvaLinException {
        // Same length rules as dealers. Images are fetched one by one while building categories,
        // so a failed fetch throws and aborts the whole parse before any locations are saved.
        Map<String, String> valueMap = getMap(responseData, REGEX_AMPERSAND);
        String[] idList = getArray(context, ID_ICON_LIST, valueMap, UNKNOWN);
        int numberOfCategories = idList.length;
        String[] labelList = getArray(context, ICON_LABEL_LIST, valueMap, numberOfCategories);
        String[] imageList = getArray(context, ICON_IMAGE_LIST, valueMap, numberOfCategories);
        String[] buttonTypeList = getArray(context, ICON_BUTTONTYPE_LIST, valueMap, numberOfCategories);
        String[] bottomNavPositionList = getArray(context, ICON_NAVBARORDER_LIST, valueMap, numberOfCategories);
        String[] actionurlList = getArray(context, ICON_ACTIONURL_LIST, valueMap, numberOfCategories);
        String[] actionurlUaList = getArray(context, ICON_ACTIONURL_USERAGENT_LIST, valueMap, numberOfCategories);
        String[] phoneNumberList = getArray(context, ICON_PHONENUM_LIST, valueMap, numberOfCategories);

        Category[] categories = new Category[idList.length];

        for (int i = 0; i < idList.length; i++) {
            int id = Integer.parseInt(idList[i]);
            String label = labelList[i];
            CategoryAction.Type type = toCategoryActionType(buttonTypeList[i]);
            BitmapDrawable drawable = toBitmapDrawable(context, webService, imageList[i]);
            CategoryButton.BottomNavPosition bottomNavPosition = getBottomNavPosition(bottomNavPositionList[i]);
            String url = actionurlList[i];
            UserAgent userAgent = null;
            // The user agent list is the only optional one here; without it every category gets a
            // null user agent.
            if (actionurlUaList != null) {
                userAgent = parseUserAgent(actionurlUaList[i]);
            }
            String phoneNumber = phoneNumberList[i];
            categories[i] = new Category(id, label, type, drawable, bottomNavPosition, url, userAgent, phoneNumber);
        }
        // Locations are saved only after every category has been built; an empty list is passed on
        // when no location parses.
        List<Location> locations = parseLocations(valueMap);
        LocationManagerFactory locationManagerFactory = (LocationManagerFactory) ServiceManager
                .getService(Service.LOCATION_MANAGER_FACTORY);
        LocationManager locationManager = locationManagerFactory.newLocationManager();
        locationManager.saveLocations(context, locations);
        return categories;

    }

    /**
     * Reads at most five fixed keys, location1 to location5, in that order. Missing or malformed
     * entries are logged and skipped, so the result may be empty.
     */
    protected List<Location> parseLocations(Map<String, String> valueMap) {
        String[] locationKeys = { "location1", "location2", "location3", "location4", "location5" };
        List<Location> locations = new ArrayList<Location>();
        for (String locationKey : locationKeys) {
            String rawLocationValue = valueMap.get(locationKey);
            if (rawLocationValue == null) {
                Logger.logDebug(TAG, "rawLocationValue is null; skipping");
                continue;
            }
            // Expects "lat,long": "12.5,-3.25" gives latitude 12.5 and longitude -3.25. Tokens
            // past the second are ignored, and an empty value fails parseDouble and is skipped.
            String[] latLongTokens = rawLocationValue.split(",");
            double latitude;
            double longitude;
            try {
                latitude = Double.parseDouble(latLongTokens[0]);
                longitude = Double.parseDouble(latLongTokens[1]);
            } catch (NumberFormatException e) {
                Logger.logException(TAG, "Error parsing double from " + Arrays.toString(latLongTokens), e);
                continue;
            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.logException(TAG, "Error parsing double from " + Arrays.toString(latLongTokens), e);
                continue;
            }
            Location location = Location.create(latitude, longitude);
            locations.add(location);
        }
        return locations;
    }

    /**
     * Accepts "d" or "m" in either case; anything else, including an empty padded entry, gives
     * null.
     */
    private UserAgent parseUserAgent(String rawUserAgent) {
        UserAgent userAgent;
        if (rawUserAgent.equalsIgnoreCase("d")) {
            userAgent = UserAgent.DESKTOP;
        } else if (rawUserAgent.equalsIgnoreCase("m")) {
            userAgent = UserAgent.MOBILE;
        } else {
            userAgent = null;
        }
        return userAgent;
    }

    /**
     * Get a BitmapDrawable for the given path.
     * 
     * @param context The program context
     * @param webService The web service to use
     * @param path The path referencing the bitmap
     * @return The BitmapDrawable object
     * @throws MelvaLinException
     */
    private BitmapDrawable toBitmapDrawable(Context context, WebService webService, String path)
            throws MelvaLinException {
        // An empty or missing path means no image and no request.
        if (path == null || path.length() == 0) {
            return null;
        }
        // Drops the first eight characters and requests the rest relative to the asset path. A
        // non-empty path shorter than eight characters throws StringIndexOutOfBoundsException.
        String relativePath = path.substring(8);
        return webService.getImage(context, relativePath);
    }

    /**
     * Get an instance of BottomNavPosition for the given BottomNavPosition string.
     * 
     * @param bottomNavPositionString The BottomNavPosition string ("No", "1", "2", "3", "4")
     * @return BottomNavPosition may be null
     */
    private CategoryButton.BottomNavPosition getBottomNavPosition(String bottomNavPositionString) {
        // Exact, case-sensitive match; unknown or empty strings give null rather than an error.
        CategoryButton.BottomNavPosition bottomNavPosition;
        if (bottomNavPositionString.equals(NO)) {
            bottomNavPosition = CategoryButton.BottomNavPosition.NO;
        } else if (bottomNavPositionString.equals(ONE)) {
            bottomNavPosition = CategoryButton.BottomNavPosition.ONE;
        } else if (bottomNavPositionString.equals(TWO)) {
            bottomNavPosition = CategoryButton.BottomNavPosition.TWO;
        } else if (bottomNavPositionString.equals(THREE)) {
            bottomNavPosition = CategoryButton.BottomNavPosition.THREE;
        } else if (bottomNavPositionString.equals(FOUR)) {
            bottomNavPosition = CategoryButton.BottomNavPosition.FOUR;
        } else {
            bottomNavPosition = null;
        }
        return bottomNavPosition;
    }

    /**
     * Get an instance of CategoryActionType for the given CategoryActionType string.
     * 
     * @param categoryTypeString The category action type string ("Hyperlink", "Product", "Phone")
     * @return CategoryActionType
     */
    private CategoryAction.Type toCategoryActionType(String categoryTypeString) {
        // Exact, case-sensitive match; unknown or empty strings give null.
        CategoryAction.Type categoryType;
        if (categoryTypeString.equals(HYPERLINK)) {
            categoryType = CategoryAction.Type.HYPERLINK;
        } else if (categoryTypeString.equals(PRODUCT)) {
            categoryType = CategoryAction.Type.PRODUCT;
        } else if (categoryTypeString.equals(PHONE)) {
            categoryType = CategoryAction.Type.PHONE;
        } else {
            categoryType = null;
        }
        return categoryType;
    }

    /**
     * Get a String array of values for the supplied key from the map.
     * 
     * @param context The program context
     * @param key The key of the pipe separated value
     * @param valueMap The map holding the values
     * @param length The number of values to extract, or UNKNOWN for all
     * @return String[]
     * @throws MelvaLinException
     */
    private String[] getArray(Context context, String key, Map<String, String> valueMap, int length)
            throws MelvaLinException {
        String value = valueMap.get(key);
        return getArray(context, value, length);
    }

    /**
     * A missing key yields null, not an empty array, so callers must check before indexing.
     */
    private String[] getArray(Context context, String value, int length) throws MelvaLinException {
        String[] array;
        if (value == null) {
            array = null;
        } else {
            List<String> list = new ArrayList<String>();
            String str = value;
            try {
                // With UNKNOWN, "a|b|" gives ["a", "b"] because a trailing pipe adds nothing.
                // "a||b" gives ["a", "", "b"], and "" gives an empty array.
                if (length == UNKNOWN) {
                    while (str.length() > 0) {
                        str = extractNextString(list, str);
                    }
                } else {
                    // Only the size check ends this loop. Once the string is used up, each pass
                    // adds "", so "x" with length 3 gives ["x", "", ""], and values past the
                    // length are dropped.
                    while (str.length() >= 0 && list.size() < length) {
                        str = extractNextString(list, str);
                    }
                }
            } catch (NullPointerException e) {
                String msg = context.getResources().getString(R.string.error_parsing_api_response);
                Logger.logAndReportException(TAG, msg + "(" + value + ")", e);
                throw new MelvaLinException(msg, e);
            }
            array = list.toArray(new String[list.size()]);
        }
        return array;
    }

    /**
     * Extract the string that preceeds the next pipe character and add it to the supplied list.
     * 
     * @param list The list to receive the extracted string
     * @param str The source string
     * @return String
     */
    private String extractNextString(List<String> list, String str) {
        // Splits off one element per call; with no pipe left, the whole rest is the last element
        // and "" is returned.
        String remainingStr;
        int index = str.indexOf('|');
        if (index >= 0) {
            String s = str.substring(0, index);
            list.add(s);
            remainingStr = str.substring(index + 1);
        } else {
            list.add(str);
            remainingStr = "";
        }
        return remainingStr;
    }

    /**
     * Parse the supplied data into the map.
     * 
     * @param str The string to parse
     */
    private Map<String, String> getMap(String str, String regex) {
        // Duplicate names keep the last value. A pair without exactly one "{=}" separator, such as
        // "a{=}" or "a{=}b{=}c", maps to "".
        Map<String, String> map = new HashMap<String, String>();
        String[] values = getNameValuePairs(str, regex);
        for (String value : values) {
            String[] s = value.split(REGEX_EQUAL);
            String name = s[0];
            String dataValue = "";
            if (s.length == 2) {
                // Decoding happens before list splitting, so an encoded pipe in a value becomes a
                // list separator.
                dataValue = decode(s[1]);
            }
            map.put(name, dataValue);
        }
        return map;
    }
    
    private String[] getNameValuePairs(String str, String regex) {
        return str.split(regex);
    }

    private String decode(String str) {
        // Single-argument decode uses the platform default charset and throws
        // IllegalArgumentException on malformed "%" escapes; "+" becomes a space.
        return URLDecoder.decode(str);
    }

    /**
     * Parse the products raw data.
     * 
     * @param context The program context
     * @param webService The web service object to use
     * @param responseData The response data to parse
     * @return Array of Product
     */
    public Product[] parseProducts(Context context, WebService webService, String responseData)
            throws MelvaLinException {
        // Same length rules as categories. Here too only the user agent list is optional. Image
        // URLs are kept as given and not fetched.
        Map<String, String> valueMap = getMap(responseData, REGEX_AMPERSAND);
        String[] idList = getArray(context, ID_ICON_LIST, valueMap, UNKNOWN);
        int numberOfProducts = idList.length;
        String[] labelList = getArray(context, ICON_LABEL_LIST, valueMap, numberOfProducts);
        String[] imageList = getArray(context, ICON_IMAGE_LIST, valueMap, numberOfProducts);
        String[] galleryCountList = getArray(context, ICON_GALLERY_COUNTS, valueMap, numberOfProducts);
        String[] urlList = getArray(context, ICON_URL_LIST, valueMap, numberOfProducts);
        String[] actionurlUaList = getArray(context, ICON_ACTIONURL_USERAGENT_LIST, valueMap, numberOfProducts);
        String[] descriptionList = getArray(context, ICON_DESCRIPTION_LIST, valueMap, numberOfProducts);
        String[] hasSpinList = getArray(context, ICON_HAS_SPIN, valueMap, numberOfProducts);
        String[] hasVideoList = getArray(context, ICON_HAS_VIDEO, valueMap, numberOfProducts);

        Product[] products = new Product[idList.length];

        for (int i = 0; i < idList.length; i++) {
            int id = Integer.parseInt(idList[i]);
            String label = labelList[i];
            String imageUrl = imageList[i];
            // The id, the gallery count and both flags must be integers; an empty padded entry
            // throws NumberFormatException.
            int galleryCount = Integer.parseInt(galleryCountList[i]);
            String url = urlList[i];
            UserAgent userAgent = null;
            if (actionurlUaList != null) {
                userAgent = parseUserAgent(actionurlUaList[i]);
            }
            String description = descriptionList[i];
            boolean hasSpin = parseValue(hasSpinList[i]);
            boolean hasVideo = parseValue(hasVideoList[i]);
            Product product = new Product(webService, id, label, imageUrl, galleryCount, url, userAgent, description,
                    hasSpin, hasVideo);
            products[i] = product;
        }
        return products;
    }

    /**
     * Any positive integer is true; zero and negatives are false.
     */
    private boolean parseValue(String value) {
        return Integer.parseInt(value) > 0;
    }

    /**
     * Parse the update response data into a collection of notifications.
     * 
     * @param context The program context
     * @param webService The web service object to use
     * @param responseData The response data
     * @return Collection of Notifications
     * @throws MelvaLinException
     */
    public Collection<Notification> parseNotifications(Context context, WebService webService, String responseData)
            throws MelvaLinException {
        // Splits on a plain "&", not the "{&}" separator used elsewhere. Only the first two fields
        // are read, and exactly one notification is returned.
        String[] values = responseData.split("\\&");
        // Skips a fixed 16-character prefix; the id is not URL-decoded.
        String id = values[0].substring(16);
        // Skips a fixed 19-character prefix before decoding the title.
        String title = decode(values[1].substring(19));
        Collection<Notification> notifications = new ArrayList<Notification>();
        notifications.add(new Notification(Integer.parseInt(id), title));
        return notifications;
    }
}
