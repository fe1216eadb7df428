/*
 * Silences the ringing call named by a call notification's "silence" action.
 */
package com.normedor.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ChatSilenceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) { ChatRinging.silence(intent.getStringExtra("event")); }
}
