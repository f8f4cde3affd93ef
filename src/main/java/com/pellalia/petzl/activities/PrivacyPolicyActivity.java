/*
 * Shows the privacy policy layout and fills its text view with the privacy_text string in the
 * orange colour; getText keeps any styling held in the string resource.
 */
package com.pellalia.petzl.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.pellalia.petzl.R;

public class PrivacyPolicyActivity extends LampActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        TextView tv = (TextView) findViewById(R.id.privacy_text);
        tv.setTextColor(getResources().getColor(R.color.petzl_orange));
        tv.setText(getText(R.string.privacy_text));
    }
}
