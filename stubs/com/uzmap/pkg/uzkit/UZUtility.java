// Stand-in for the engine's utility class. Only what the module uses is here.
package com.uzmap.pkg.uzkit;

import android.content.Context;

import java.io.File;

public class UZUtility {

    /** The app's Context, kept by the engine's web view when it is made. */
    public static Context appContext;

    public static File getExternalCacheDir() {
        return appContext.getExternalCacheDir();
    }
}
