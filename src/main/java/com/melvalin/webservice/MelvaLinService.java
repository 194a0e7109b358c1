package com.melvalin.webservice;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.melvalin.R;
import com.melvalin.dealer.Category;
import com.melvalin.dealer.Dealer;
import com.melvalin.dealer.Product;
import com.melvalin.notification.Notification;
import com.melvalin.notification.NotificationProvider;
import com.melvalin.util.MelvaLinException;
import com.melvalin.util.IOUtils;
import com.melvalin.util.ImageCacher;
import com.melvalin.util.Logger;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Builds request URLs from the apiRoot string resource and turns server responses into dealers,
 * categories, products, notifications and images. All network access goes through one WebService,
 * and all parsing goes through one ResponseParser.
 */
public class MelvaLinService implements NotificationProvider {

	private static final String TAG = MelvaLinService.class.getSimpleName();

	private ResponseParser mParser;

	private String mApiRoot;

	private WebService mWebService;

	private static MelvaLinService sAmtvService = null;

	private MelvaLinService(Context context) {

		mApiRoot = context.getString(R.string.apiRoot);

		mParser = ResponseParser.create();

		mWebService = WebService.create(context);
	}

	/**
	 * Always returns a new instance.
	 */
	public static MelvaLinService create(Context context) {
		return new MelvaLinService(context);
	}

	public static MelvaLinService getInstance(Context context) {

		if (sAmtvService == null) {
			return new MelvaLinService(context);
		}

		return sAmtvService;
	}

	public List<Dealer> getDealers(Context context) throws MelvaLinException {

		try {
			// Get the URL for the dealer data.
			String url = getDealersUrl(context);

			// Extract the dealer data from the response.
			String responseData = mWebService.getResponseData(url);

			// Parse the dealer data.
			List<Dealer> dealers = mParser.parseDealers(context, mWebService, responseData);

			// Sort the dealers.
			Collections.sort(dealers);

			return dealers;
		} catch (Exception e) {
			// Every failure, including runtime exceptions, becomes a MelvaLinException with a
			// localized message. The original exception is kept as the cause.
			String errorMessage = context.getString(R.string.error_loading_dealers);
			throw new MelvaLinException(errorMessage, e);
		}
	}

	public String getDealerApiKey(Context context, Dealer dealer) throws MelvaLinException {

		try {
			// Get the URL for the dealer API key.
			String url = getDealerApiKeyUrl(context, dealer);

			// Extract the dealer API data from the response.
			String responseData = mWebService.getResponseData(url);

			// Parse the API key.
			String apiKey = mParser.parseFlurryApiKey(context, mWebService, responseData);

			return apiKey;
		} catch (Exception e) {
			String errorMessage = context.getString(R.string.error_loading_flurry_api_key);
			throw new MelvaLinException(errorMessage, e);
		}

	}

	public BitmapDrawable getBackground(Context context, Dealer dealer)
			throws MelvaLinException {

		try {
			ImageCacher imageCacher = new ImageCacher();

			String url = getBackgroundUrl(context, dealer);

			BitmapDrawable image = imageCacher.load(context, url);

			// The network is used only on a cache miss. If getImage throws, nothing is cached.
			if (image == null) {

				// Load the bitmap drawable from the URL.
				image = getImage(context, url);

				// Cache the dealr background.
				imageCacher.cacheDealerBackground(context, url, image);
			}

			return image;
		} catch (Exception e) {
			String errorMessage = context.getString(R.string.error_loading_background);
			throw new MelvaLinException(errorMessage, e);
		}
	}

	public Category[] getCategories(Context context, Dealer dealer) throws MelvaLinException {

		try {
			// Get the URL for the category data.
			String url = getCategoriesUrl(context, dealer);

			// Extract the category data from the response.
			String responseData = mWebService.getResponseData(url);

			// Parse the category data.
			Category[] categories = mParser.parseCategories(context, mWebService, responseData);

			return categories;
		} catch (Exception e) {
			String errorMessage = context.getString(R.string.error_loading_categories);
			throw new MelvaLinException(errorMessage, e);
		}
	}

	public Product[] getProducts(Context context, Dealer dealer, int categoryId) throws MelvaLinException {

		try {
			// Get the URL for the product data.
			String url = getProductsUrl(context, dealer, categoryId);

			// Extract the product data from the response.
			String responseData = mWebService.getResponseData(url);

			// Parse the product data.
			Product[] products = mParser.parseProducts(context, mWebService, responseData);

			return products;
		} catch (Exception e) {
			String errorMessage = context.getString(R.string.error_loading_products);
			throw new MelvaLinException(errorMessage, e);
		}
	}

	@Override
	public Collection<Notification> getNotifications(Context context, Dealer dealer) {

		Collection<Notification> notifications = null;

		try {
			// Get the URL for the notification data.
			String url = getNotificationsUrl(context, dealer);

			// Extract the notification data from the response.
			String responseData = mWebService.getResponseData(url);

			// Parse the notification data.
			notifications = mParser.parseNotifications(context, mWebService, responseData);
		} catch (Exception e) {
			String errorMessage = "Error loading notifications: " + e.getLocalizedMessage();
			Logger.logError(TAG, errorMessage);
		}

		// Any failure is logged and yields null, never an exception, so callers must check for
		// null.
		return notifications;
	}

	@Override
	public Collection<Notification> getGeoNotification(Context context, Dealer dealer) {

		Collection<Notification> notifications = null;

		try {
			// Get the URL for the geo notification data.
			String url = getNotificationsUrl(context, dealer, true);

			// Extract the notification data from the response.
			String responseData = mWebService.getResponseData(url);

			// Parse the notification data.
			notifications = mParser.parseNotifications(context, mWebService, responseData);
		} catch (Exception e) {
			String errorMessage = "Error loading notifications: " + e.getLocalizedMessage();
			Logger.logError(TAG, errorMessage);
		}

		// Same as getNotifications: null on any failure.
		return notifications;
	}

	private BitmapDrawable getImage(Context context, String url) throws MelvaLinException {

		InputStream is = mWebService.getResponseStream(url);

		BitmapDrawable image = null;

		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			// RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha, so a 1000x800 picture
			// needs about 1.6 MB rather than 3.2 MB. Purgeable pixels may be reclaimed by the
			// system under memory pressure.
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			// decodeStream returns null instead of throwing when the data cannot be decoded, so
			// that case does not reach the catch block.
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);

			image = new BitmapDrawable(Resources.getSystem(), bitmap);

			is.close();
		} catch (Exception e) {
			String detailedMessage = (context.getResources()
					.getString(R.string.error_creating_image_from_url));
			Logger.logAndReportException(TAG, detailedMessage, e);
			String errorMessage = context.getString(R.string.error_loading_image);
			throw new MelvaLinException(errorMessage, e);
		} finally {
			// Closes the stream also when decoding or drawable creation throws, so no failure path
			// leaves the connection open.
			IOUtils.close(is);
		}

		return image;
	}

	/**
	 * This method gets an array of Drawable objects representing the product
	 * pictures.
	 * 
	 * @param context
	 * @param product
	 * @return An array of Drawable objects representing the product pictures.
	 * @throws MelvaLinException
	 */
	public Drawable[] getPics(Context context, Product product) throws MelvaLinException {

		try {
			// Get the gallery count.
			int galleryCount = product.getGalleryCount();

			// Declare the picture pictures array.
			Drawable[] drawables = new Drawable[galleryCount];

			// Iterate the pictures.
			for (int i = 0; i < galleryCount; i++) {

				// Generate the image URL.
				String url = getProductImageUrl(context, product, i + 1);

				// Load the bitmap drawable from the URL.
				BitmapDrawable image = getImage(context, url);

				// Add the image to our drawables array.
				drawables[i] = image;
			}

			// One failed picture fails the whole call and discards pictures already loaded.
			return drawables;
		} catch (Exception e) {
			String errorMessage = context.getString(R.string.error_loading_product_pics);
			throw new MelvaLinException(errorMessage, e);
		}

	}

	public String getDealersUrl(Context context) {
		return mApiRoot + context.getString(R.string.flashDataPath) + "?"
				+ getParameterString("mode", "get_all_accounts");
	}

	private String getDealerApiKeyUrl(Context context, Dealer dealer) {

		// Only this builder checks for null. In the others a null dealer fails with
		// NullPointerException, which the public methods wrap like any other error.
		if (dealer == null) {
			throw new IllegalArgumentException("dealer=null");
		}

		return mApiRoot + context.getString(R.string.flashDataPath) + "?"
				+ getParameterString("mode", "get_flurry_code1") + "&"
				+ getParameterString("id", dealer.getId()) + "&"
				+ getParameterString("code", dealer.getCode());
	}

	private String getBackgroundUrl(Context context, Dealer dealer) {
		return mApiRoot + context.getString(R.string.assetPath) + "/" + dealer.getId()
				+ context.getString(R.string.background);
	}

	private String getProductImageUrl(Context context, Product product, int picIndex) {
		// For product id 42 and index 1 this yields root + assetPath + "/42" + gallery +
		// "/42_1.jpg".
		return mApiRoot + context.getString(R.string.assetPath) + "/" + product.getId()
				+ context.getString(R.string.gallery) + "/" + product.getId() + "_"
				+ Integer.toString(picIndex) + ".jpg";
	}

	/**
	 * This method generates the URL for the product 360 view.
	 */
	public String getProduct360Url(Context context, Product product) {

		StringBuilder buf = new StringBuilder();

		buf.append(mApiRoot).append(context.getString(R.string.product360Path));
		// The product id is appended as is, without escaping.
		buf.append("?id=").append(product.getId());

		return buf.toString();
	}

	/**
	 * This method generates the URL for the product video.
	 * 
	 * @param context
	 * @param product
	 * @return The generated url.
	 */
	public String getProductVideoUrl(Context context, Product product) {

		StringBuilder buf = new StringBuilder();

		buf.append(mApiRoot).append(context.getString(R.string.assetPath)).append("/");
		buf.append(product.getId()).append(context.getString(R.string.product_video_suffix));

		return buf.toString();
	}

	private String getCategoriesUrl(Context context, Dealer dealer) {
		return mApiRoot + context.getString(R.string.flashDataPath) + "?"
				+ getParameterString("id", dealer.getId()) + "&"
				+ getParameterString("code", dealer.getCode()) + "&"
				+ getParameterString("mode", "get_template_list_iphone");
	}

	private String getProductsUrl(Context context, Dealer dealer, int categoryid) {
		return mApiRoot + context.getString(R.string.flashDataPath) + "?"
				+ getParameterString("id", dealer.getId()) + "&"
				+ getParameterString("code", dealer.getCode()) + "&"
				+ getParameterString("mode", "get_display_data_iphone") + "&"
				+ getParameterString("template_compid", Integer.toString(categoryid));
	}

	private String getNotificationsUrl(Context context, Dealer dealer, boolean geo) {

		StringBuilder buf = new StringBuilder();

		buf.append(mApiRoot).append(context.getString(R.string.flashDataPath)).append("?")
				.append(getParameterString("id", dealer.getId())).append("&")
				.append(getParameterString("code", dealer.getCode())).append("&")
				.append(getParameterString("mode", "get_notifications"));

		// A plain request omits the geo parameter instead of sending geo=false.
		if (geo) {
			buf.append("&").append(getParameterString("geo", "true"));
		}

		return buf.toString();
	}

	private String getNotificationsUrl(Context context, Dealer dealer) {
		// Plain notification URL, without the geo parameter.
		return getNotificationsUrl(context, dealer, false);
	}

	private String getParameterString(String name, String value) {
		// Name and value are joined as given, with no escaping, so a value containing & or =
		// changes the query.
		return name + "=" + value;
	}
}
