/*
 * Opens a trusted chat URL in the phone's browser, outside the WebView.
 */
package com.normedor.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

final class Browser {
    private Browser() {}

    static void open(Activity activity, String url) {
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (ActivityNotFoundException error) { ChatUi.error(activity, "Tidak ada browser untuk membuka tautan ini."); }
    }
}
