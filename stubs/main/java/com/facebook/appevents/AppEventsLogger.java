// Stand-in for the Facebook SDK's AppEventsLogger (stubs/, not the real SDK): the app activation and
// logged purchases are kept by FacebookStandIn for tests; nothing is sent anywhere.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookStandIn;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    /**
     * The context is ignored here, unlike the SDK, whose logger is bound to it.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
        FacebookStandIn.activateApp(application);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        FacebookStandIn.logPurchase(purchaseAmount, currency, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        FacebookStandIn.logPurchase(purchaseAmount, currency, null);
    }
}
