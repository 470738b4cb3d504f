/*
 * Onboarding page that asks the system to exempt the app from battery optimizations and then moves
 * the shared startup pager to page 1. A tap on Next calls requestBatteryExemption. That call moves
 * on at once if the device is below Android 6, the app is already exempt, or the request was
 * already made. Otherwise it opens the system exemption prompt and sets batteryRequested. When the
 * user returns, onResume calls it again, and the set flag makes the pager advance whatever the
 * user chose.
 */
package app.deleted.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.brarifen.AppActivities.StartupScreenActivity;

import the.hexcoders.whatsdelete.pro.R;

public class BatteryOptimizationFragment extends Fragment {
    /**
     * Set once the system prompt has been launched. While it is true, requestBatteryExemption
     * advances instead of asking again, so the user is asked at most once per return trip.
     */
    private boolean batteryRequested = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_screen1, viewGroup, false);
        bindNextButton(view);
        return view;
    }

    private void bindNextButton(View view) {
        ImageView nextButton = view.findViewById(R.id.iv_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    requestBatteryExemption();
                } catch (Exception exception) {
                    // If building or launching the request throws, the page still advances, so
                    // onboarding continues without the exemption.
                    StartupScreenActivity.viewPager.setCurrentItem(1);
                    exception.printStackTrace();
                }
            }
        });
    }

    @SuppressLint({"BatteryLife"})
    private void requestBatteryExemption() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getActivity().getPackageName();
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // The flag lets a denied exemption fall through to the next page on the resume
                // after the prompt.
                if (powerManager.isIgnoringBatteryOptimizations(packageName) || batteryRequested) {
                    StartupScreenActivity.viewPager.setCurrentItem(1);
                } else {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                    // This is set after startActivity so that the onResume that follows the prompt
                    // sees it.
                    batteryRequested = true;
                }
            }
        } else {
            StartupScreenActivity.viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is only true right after returning from the prompt. The repeated call finds the
        // flag set and switches to page 1. The flag is then cleared so later resumes do nothing.
        if (batteryRequested) {
            try {
                requestBatteryExemption();
            } catch (Exception e) {
                e.printStackTrace();
            }
            batteryRequested = false;
        }
    }
}
