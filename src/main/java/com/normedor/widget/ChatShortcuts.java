/*
 * Asks the launcher to pin a shortcut that opens the chat screen.
 */
package com.normedor.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

final class ChatShortcuts {
    private ChatShortcuts() {}

    static void pin(Activity activity) {
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        if (shortcuts == null || !shortcuts.isRequestPinShortcutSupported()) { ChatUi.error(activity, "Launcher HP ini belum mendukung pintasan."); return; }
        ShortcutInfo info = new ShortcutInfo.Builder(activity, "apochat-chat").setShortLabel("ApoChat")
                .setIcon(Icon.createWithResource(activity, R.drawable.notification_icon))
                .setIntent(new Intent(Intent.ACTION_MAIN).setClass(activity, ChatWebActivity.class)).build();
        if (!shortcuts.requestPinShortcut(info, null)) ChatUi.error(activity, "Pintasan belum dapat ditambahkan.");
    }
}
