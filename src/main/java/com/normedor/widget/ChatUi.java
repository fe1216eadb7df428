/*
 * Plain view helpers shared by the app's screens: a scrolling titled page, text, buttons and a
 * short error message for the user.
 */
package com.normedor.widget;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class ChatUi {
    private ChatUi() {}

    static LinearLayout page(Activity activity, String title) {
        ScrollView scroll = new ScrollView(activity); scroll.setFitsSystemWindows(true);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density); root.setPadding(pad, pad, pad, pad);
        root.addView(text(activity, title, 22));
        scroll.addView(root); activity.setContentView(scroll); activity.setTitle(title);
        return root;
    }

    static TextView text(Context context, String value, int sizeSp) {
        TextView view = new TextView(context); view.setText(value); view.setTextSize(sizeSp);
        return view;
    }

    static Button button(Activity activity, LinearLayout parent, String label, Runnable action) {
        Button button = new Button(activity); button.setText(label); button.setAllCaps(false);
        button.setOnClickListener(click -> action.run()); parent.addView(button);
        return button;
    }

    static void error(Activity activity, String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
}
