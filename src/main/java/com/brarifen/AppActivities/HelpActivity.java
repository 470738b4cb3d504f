/*
 * Shows a static help screen from the activity_help layout.
 */
package com.brarifen.AppActivities;

import android.os.Bundle;

import the.hexcoders.whatsdelete.pro.R;

public class HelpActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

    }
}
