/*
 * Runs the startup downloads and reports each result and the overall outcome to one listener. The
 * background image and the category list are fetched in parallel on the thread pool executor. Once
 * the categories arrive, one products download is started for each product category that is not on
 * the bottom navigation bar. Every task is recorded in mTasks, so the first failure cancels them
 * all and reports an error string that names the failing stage. Each success sets a flag or fills
 * mCategoryProducts and then calls checkComplete, which reports completion once everything
 * expected has arrived.
 */
package com.melvalin.tasks;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.melvalin.R;
import com.melvalin.dealer.Category;
import com.melvalin.dealer.Dealer;
import com.melvalin.dealer.Product;
import com.melvalin.menu.CategoryAction;
import com.melvalin.menu.CategoryButton;
import com.melvalin.util.MelvaLinException;
import com.melvalin.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class StartUpTask {
    private static final String TAG = StartUpTask.class.getSimpleName();

    public interface OnStartupListener {
        void onStartupError(MelvaLinException melvaLinException, int resStringId);
        void onCategoriesDownloaded(Category[] categories, Category[] bottomNav);
        void onBackgroundDownloaded(BitmapDrawable bitmap);
        void onProductsDownloaded(SparseArray<Product[]> categoryProducts);
        void onStartupComplete();
    }

    private Context mContext;
    private Dealer mDealer;
    private OnStartupListener mListener;
    /**
     * Downloaded products keyed by category id; its size counts finished product downloads.
     */
    private SparseArray<Product[]> mCategoryProducts;
    private List<AsyncTask> mTasks;
    /**
     * Number of product downloads expected; it grows only while the category list is processed.
     */
    private int mProductCategoriesCount;
    private boolean mCategoriesDownloaded;
    private boolean mBackgroundDownloaded;

    public StartUpTask(Context ctx, Dealer dealer, OnStartupListener listener) {
        // The application context is held so that the tasks do not keep an Activity alive.
        mContext = ctx.getApplicationContext();
        mDealer = dealer;
        mListener = listener;
        mProductCategoriesCount = 0;
        mTasks = new ArrayList<AsyncTask>();
        mCategoryProducts = new SparseArray<Product[]>();
    }

    public void execute() {
        loadBackgroundImage();
        // Product downloads cannot start here because they depend on the category list.
        loadCategories();
    }

    /**
     * Downloads the background image.
     */
    private void loadBackgroundImage() {
        DownloadBackgroundImageTask downloadBackgroundImageTask = new DownloadBackgroundImageTask(mContext, new DownloadBackgroundImageTask.OnDownloadBackgroundImageTaskListener() {
                @Override
                public void onBackgroundImageDownloaded(BitmapDrawable bitmapDrawable) {
                    mListener.onBackgroundDownloaded(bitmapDrawable);
                    mBackgroundDownloaded = true;
                    checkComplete();
                }

                @Override
                public void onBackgroundImageDownloadError(MelvaLinException melvaLinException) {
                    terminateTasks();
                    // Tasks are cancelled before the listener is told, so later callbacks from the
                    // other downloads are suppressed.
                    mListener.onStartupError(melvaLinException, R.string.error_loading_background);
                }
        });
        mTasks.add(downloadBackgroundImageTask);
        downloadBackgroundImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDealer);
    }

    /**
     * Downloads the categories.
     */
    private void loadCategories() {
        DownloadCategoriesTask downloadCategoriesTask = new DownloadCategoriesTask(mContext, new DownloadCategoriesTask.OnCategoriesDownloadedListener() {
                @Override
                public void onCategoriesDownloaded(Category[] categories) {
                    // Bottom-navigation categories are only collected, even when their action is a
                    // product action. Example: with five categories, one on the bottom bar and
                    // three product categories, three downloads start and the count becomes 3.
                    List<Category> bottomNav = new ArrayList<>();
                    for (Category category : categories) {
                        CategoryButton.NavBar navBar = category.getNavBar();
                        if (navBar == CategoryButton.NavBar.BOTTOMNAV) {
                            bottomNav.add(category);
                        } else if (category.getAction().getType() == CategoryAction.Type.PRODUCT) {
                            // Every increment happens inside this loop, before checkComplete runs
                            // below, so the count is final before any product callback can be
                            // compared against it.
                            mProductCategoriesCount++;
                            loadProducts(category.getId());

                        }
                    }
                    mListener.onCategoriesDownloaded(categories, bottomNav.toArray(new Category[bottomNav.size()]));
                    mCategoriesDownloaded = true;

                    checkComplete();
                }

                @Override
                public void onCategoriesDownloadError(MelvaLinException melvaLinException) {
                    terminateTasks();
                    mListener.onStartupError(melvaLinException, R.string.error_loading_menu);
                }
        });
        mTasks.add(downloadCategoriesTask);
        downloadCategoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDealer);
    }

    /**
     * Downloads a category's products.
     */
    private void loadProducts(final int categoryId) {
        DownloadProductsTask downloadProductsTask = new DownloadProductsTask(mContext, mDealer, new DownloadProductsTask.DownloadProductsListener() {
                @Override
                public void onDownloadProductsComplete(int cId, Product[] products) {
                    // Append the products in the sparse array
                    mCategoryProducts.append(cId, products);

                    // Each category id fills one slot, so completion relies on the counted
                    // category ids being distinct.
                    checkComplete();
                }

                @Override
                public void onDownloadProductsError(MelvaLinException melvaLinException) {
                    terminateTasks();
                    // A single failed category aborts the whole startup, even if other categories
                    // succeeded.
                    mListener.onStartupError(melvaLinException, R.string.error_loading_products);
                }
        });

        mTasks.add(downloadProductsTask);

        downloadProductsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, categoryId);
    }

    private void terminateTasks() {
        for (AsyncTask task : mTasks) {
            // cancel(true) may interrupt downloads still running, while tasks that have already
            // finished are left as they are.
            task.cancel(true);
        }
    }

    private void checkComplete() {
        // Complete once the background, the categories and every product category's products have arrived
        if (mBackgroundDownloaded && mCategoriesDownloaded && mCategoryProducts.size() >= mProductCategoriesCount) {
            // Once startup is complete, cancelling the tasks here only marks tasks that have
            // already finished.
            terminateTasks();
            mListener.onProductsDownloaded(mCategoryProducts);
            mListener.onStartupComplete();
            Logger.logDebug(TAG, "Startup Complete!");
        }
    }
}
