/*
 * Builds the path of the polipo config file inside the app's files directory.
 */
package com.proxy.browser.base.proxy;

import com.proxy.browser.app.App;

import java.io.File;

public class PolipoConfig {
    public static final String configPath = App.getAppContext().getFilesDir() + File.separator + "polipo_config";
}
