package com.ixririx.ipjh.helper;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Switches the app's language (e.g. "en", "ms", "zh").
 */
public class LocaleHelper {

    /**
     * Makes the language the default and returns a context whose resources use it. The language is
     * a locale code ("ms") or, from the homes, the stored app code ("MY"), mapped as
     * SplashScreenActivity maps it.
     */
    public static Context setLocale(Context context, String language) {
        switch (language) {
            case "SP": language = "es"; break;
            case "MY": language = "ms"; break;
            case "SC": language = "zh"; break;
            case "TC": language = "za"; break;
            case "TK": language = "tr"; break;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }
}
