/*
 * Lists installed apps with their icons in an AppLockAdapter so the user can mark them, then sends
 * the user on to MainActivity or back. onCreate sets the layout and colors the status bar.
 * setupAppList then reads the launch extras, restores the all-apps switch, wires the buttons and
 * starts a background scan. The scan fills three parallel lists that the adapter receives only
 * when loading ends; until then the next button and the switch stay disabled. The From_ extras
 * decide where next and back lead.
 */
package com.brarifen.AppActivities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AppLockAdapter;

import com.brarifen.MainActivity;

import java.util.ArrayList;
import java.util.List;

import the.hexcoders.whatsdelete.pro.R;

public class AppListActivity extends androidx.appcompat.app.AppCompatActivity {
    SwitchCompat allAppsSwitch;
    TextView appsSizeText;
    RelativeLayout progressLayout;
    /**
     * Launch-source flags read from the intent extras. Bundle.getInt gives 0 for a missing key, so
     * only a nonzero value counts as set; fromMainActivity and fromAudio steer navigation below.
     */
    int fromVoice, fromStatus, fromVideo, fromImage;
    int fromMainActivity, fromAudio, fromDocument;
    SharedPreferences prefs;
    private ProgressBar progressBar;
    AppLockAdapter adapter;
    /**
     * Parallel lists in which the entries at one index describe the same app. The background scan
     * creates and fills them, and onPostExecute hands them to the adapter after the scan has
     * finished, so the UI never reads them mid-fill.
     */
    ArrayList<String> packageNames;
    ArrayList<String> appNames;
    ArrayList<Drawable> appIcons;

    @SuppressLint("StaticFieldLeak")
    private void setupAppList() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fromMainActivity = bundle.getInt("From_Main_Activity");
            fromImage = bundle.getInt("From_Image");
            fromVideo = bundle.getInt("From_Video");
            fromStatus = bundle.getInt("From_Status");
            fromVoice = bundle.getInt("From_Voice");
            fromAudio = bundle.getInt("From_Audio");
            fromDocument = bundle.getInt("From_Document");
        }

        appsSizeText = findViewById(R.id.tv_apps_size);
        progressLayout = findViewById(R.id.rl_progressbar);
        progressBar = findViewById(R.id.pb_loading);
        final RecyclerView recyclerView = findViewById(R.id.rv_list_apps);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final ImageView nextButton = findViewById(R.id.iv_next);
        allAppsSwitch = findViewById(R.id.btnallapps);
        prefs = AppListActivity.this.getSharedPreferences("active_All_Apps", Context.MODE_PRIVATE);
        // The switch state is stored under key checked_1 in the active_All_Apps preferences, false
        // by default. It is restored before the listener is attached, so restoring it neither
        // saves the value again nor calls the adapter.
        final boolean switch_state = prefs.getBoolean("checked_1", false);
        allAppsSwitch.setChecked(switch_state);
        allAppsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter exists only after the scan ends, so a change before that is neither
                // saved nor applied; the switch is disabled during loading to cover that gap.
                if (adapter != null) {
                    if (allAppsSwitch.isChecked()) {
                        prefs = AppListActivity.this.getSharedPreferences("active_All_Apps", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("checked_1", true);
                        editor.apply();
                        adapter.setAllLocked(true);
                    } else {
                        prefs = AppListActivity.this.getSharedPreferences("active_All_Apps", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("checked_1", false);
                        editor.apply();
                        adapter.setAllLocked(false);

                    }

                }
            }


        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View view) {
                // When opened from the main screen, next goes straight to a new MainActivity and
                // closes this one. Otherwise it defers to onBackPressed, which makes the same
                // check and then tests fromAudio.
                if (fromMainActivity != 0) {
                    Intent intent = new Intent(AppListActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    onBackPressed();
                }

            }
        });
        new AsyncTask<Void, Integer, Void>() {

            // Number of installed apps, set before the first progress report so onProgressUpdate
            // can size the bar from it.
            int totalApps;

            @Override
            protected Void doInBackground(Void... voids) {

                appNames = new ArrayList<>();
                packageNames = new ArrayList<>();
                appIcons = new ArrayList<>();
                final PackageManager packageManager = getPackageManager();
                // Flag 0 asks for basic info on every installed application. The loop counts all
                // of them for progress but keeps only some.
                final List<ApplicationInfo> appInformations = packageManager.getInstalledApplications(0);
                totalApps = appInformations.size();
                for (int i = 0; i < totalApps; i++) {
                    final ApplicationInfo appInfo = appInformations.get(i);
                    // getApplicationLabel returns a CharSequence, which may be styled; the list
                    // keeps its plain text.
                    final String label = packageManager.getApplicationLabel(appInfo).toString();
                    // The index is reported before filtering, so the counter also advances for
                    // apps that are skipped.
                    publishProgress(i);

                    // Updated system apps are tested first and kept whatever their label. Other
                    // system apps pass only the label check below, and all remaining apps are kept
                    // except this app's own package.
                    if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                        appNames.add(label);
                        packageNames.add(appInfo.packageName);
                        appIcons.add(packageManager.getApplicationIcon(appInfo));
                        Log.e("Package Name: ", appInfo.packageName);
                    } else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        // Only a fixed set of common system apps is listed
                        if (label.equals("Settings") ||
                                label.equals("Contacts") ||
                                label.equals("Messaging") ||
                                label.equals("Messages") ||
                                label.equals("Camera") ||
                                label.equals("Gallery") ||
                                label.equals("YouTube") ||
                                label.equals("Google") ||
                                label.equals("Chrome") ||
                                label.equals("Gmail") ||
                                label.equals("Maps") ||
                                label.equals("Drive") ||
                                label.equals("Play Music") ||
                                label.equals("Play Movies & TV") ||
                                label.equals("Hangouts") ||
                                label.equals("Photos") ||
                                label.equals("Docs") ||
                                label.equals("Sheets") ||
                                label.equals("Slides") ||
                                label.equals("Voice Search") ||
                                label.equals("Android Pay") ||
                                label.equals("File Manager"))

                        {
                            appNames.add(label);
                            packageNames.add(appInfo.packageName);
                            appIcons.add(packageManager.getApplicationIcon(appInfo));
                        }
                    } else if (!appInfo.packageName.equals(getPackageName())) {
                        appNames.add(label);
                        packageNames.add(appInfo.packageName);
                        appIcons.add(packageManager.getApplicationIcon(appInfo));
                        Log.e("Package Name: ", appInfo.packageName);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // Runs on the main thread after the scan and undoes the disabled state set in
                // onPreExecute.
                nextButton.setEnabled(true);
                nextButton.setAlpha(255);

                allAppsSwitch.setEnabled(true);
                // Built on the main thread with the application context and the three filled
                // lists.
                adapter = new AppLockAdapter(getApplicationContext(), appNames, packageNames, appIcons);
                recyclerView.setAdapter(adapter);

                progressLayout.setVisibility(View.GONE);
                super.onPostExecute(aVoid);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                Log.e("ProgressLogs", values[0] + "");
                // Index i is zero-based, so one is added for display: with 120 apps the first
                // report shows 1/120 and the last shows 120/120.
                int progress = values[0] + 1;
                progressBar.setMax(totalApps);
                progressBar.setProgress(progress);
                appsSizeText.setText(progress + "/" + totalApps);
            }

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before the scan starts. It shows the progress overlay
                // and blocks next and the switch until onPostExecute enables them again.
                progressLayout.setVisibility(View.VISIBLE);

                nextButton.setEnabled(false);
                nextButton.setAlpha(100);

                allAppsSwitch.setEnabled(false);

                super.onPreExecute();
            }
        }.execute();
    }

    public void setupStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(getResources().getColor(R.color.colorBatteryBar));
        // In day mode the light-status-bar flag makes the status icons dark against the bar color;
        // in night mode no flag is set.
        int flags = getResources().getConfiguration().uiMode;
        if ((flags & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void onBackPressed() {
        // Launches from the main screen and from audio both return to a new MainActivity with a
        // fade; any other launch uses the default back behavior.
        if (fromMainActivity != 0) {
            Intent main = new Intent(this, MainActivity.class);
            finish();
            startActivity(main);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (fromAudio != 0) {
            Intent main = new Intent(this, MainActivity.class);
            finish();
            startActivity(main);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first because both setup methods look up its views.
        setContentView(R.layout.activity_app_list);
        this.setupStatusBar();
        this.setupAppList();
    }
}
