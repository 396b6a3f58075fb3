/*
 * Exposes a notice method to page JavaScript that prints its argument.
 */
package com.qualelio.taomeesdk;

import android.webkit.JavascriptInterface;

public class h5ReactInterface {
    @JavascriptInterface
    public void notice(String arg) {
        System.out.println("call from js:" + arg);
    }
}
