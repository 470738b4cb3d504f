/*
 * Forces a font scale of 1.0 in every activity that extends this class, by wrapping the base
 * context before it is attached.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity that lays its screens out at the normal font scale, whatever text size is chosen
 * in the system settings, so the tab rows and list rows keep their fixed sizes.
 */
public class FontScaleActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the configuration so the system's own object is not changed.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(configuration));
    }
}
