/*
 * Shows the server's warning text in the given box: earlier views in the box are cleared, one
 * white padded TextView is added, and the box is made visible.
 */
package ru.pelvaFen.net.entities;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.pelvaFen.R;

/**
 * The server's warning message.
 */
public class Warning {

    private String text;

    public void updateUI(Activity activity, LinearLayout box) {
        box.removeAllViews();
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(activity.getResources().getColor(R.color.white));
        textView.setPadding(16, 16, 16, 16);
        box.addView(textView);
        box.setVisibility(View.VISIBLE);
    }
}
