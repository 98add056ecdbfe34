package com.common.theme.locale;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Keeps the process default locale on the locale of the application's configuration, so text
 * formatted without a Context (Locale.getDefault()) speaks the language of the resources, also
 * after the user changes the system language while the process lives.
 */
public class LocaleContextWrapper {

    public static void init(Application application) {
        applyLocale(application.getResources().getConfiguration());
        application.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                applyLocale(newConfig);
            }

            @Override
            public void onLowMemory() {
            }
        });
    }

    private static void applyLocale(Configuration config) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = config.getLocales().get(0);
        } else {
            locale = config.locale;
        }
        if (locale != null) {
            Locale.setDefault(locale);
        }
    }
}
