// Stand-in for the engine's base class of every module. Only what the module uses is here.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context getContext() {
        return webView.getContext();
    }

    /** Called by the engine when the page closes; the module overrides it. */
    protected void onClean() {
    }
}
