package com.melvalin.util;

import android.content.Context;

import com.melvalin.dealer.Dealer;
import com.melvalin.webservice.MelvaLinService;

import java.util.List;

/**
 * Gives the dealers for which this app is available, and keeps the dealer the user has chosen.
 */
public class DealerServiceUtil {

    private static final String KEY_DEALER_ID = "dealerId";
    private static final String KEY_DEALER_CODE = "dealerCode";
    private static final String KEY_DEALER_NAME = "dealerName";
    private static final String KEY_DEALER_FLURRY_API_KEY = "dealerFlurryApiKey";

    public static List<Dealer> getDealers(Context context) throws MelvaLinException {
        return MelvaLinService.getInstance(context).getDealers(context);
    }

    /**
     * @return the dealer chosen in the DealerSelectActivity, or null when none has been chosen yet
     */
    public static Dealer getAppDealer(Context context) {
        String id = PreferencesUtil.getString(context, KEY_DEALER_ID);
        if (id == null) {
            return null;
        }
        Dealer dealer = new Dealer(id, PreferencesUtil.getString(context, KEY_DEALER_CODE),
                PreferencesUtil.getString(context, KEY_DEALER_NAME));
        dealer.setFlurryApiKey(PreferencesUtil.getString(context, KEY_DEALER_FLURRY_API_KEY));
        return dealer;
    }

    public static void setAppDealer(Context context, Dealer dealer) {
        PreferencesUtil.putString(context, KEY_DEALER_ID, dealer.getId());
        PreferencesUtil.putString(context, KEY_DEALER_CODE, dealer.getCode());
        PreferencesUtil.putString(context, KEY_DEALER_NAME, dealer.getName());
        PreferencesUtil.putString(context, KEY_DEALER_FLURRY_API_KEY, dealer.getFlurryApiKey());
    }
}
