// Stand-in for the hybrid-app engine's web view: the engine makes it with the app's Context and
// hands it to each module it creates. Only what the module uses is here.
package com.uzmap.pkg.uzcore;

import android.content.Context;

import com.uzmap.pkg.uzkit.UZUtility;

public class UZWebView {

    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
        UZUtility.appContext = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
