/*
 * Restores stored toggle states into the settings switches and writes them back when the user
 * flips them. The screen also hosts dialogs for theme, erasing chat history, privacy consent and a
 * help panel. onCreate sets the layout and status bar, then setupViews looks up the views, loads
 * each saved value into its switch and label colour, and only afterwards attaches the change
 * listeners. Each media and duplication toggle keeps one boolean in its own SharedPreferences
 * file. The fingerprint switch is driven by a click listener and a BiometricPrompt whose callbacks
 * decide the final stored state, while the theme dialog hands its selection to the OK handler
 * through the themeChoice field.
 */
package com.brarifen.AppActivities;

import database.ChatDatabase;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.brarifen.AdsHelper.AdManager;

import java.util.concurrent.Executor;

import the.hexcoders.whatsdelete.pro.R;

import app.util.MediaFiles;
import app.util.AppUtils;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class SettingActivity extends AppCompatActivity {

    /**
     * Erase-all button; its click opens a confirmation dialog before any table is cleared.
     */
    Button clearAllButton;
    /**
     * Created in setupViews with this activity as context; the erase dialog calls its five clear
     * methods in sequence.
     */
    ChatDatabase chatHistoryHelper;
    AdManager adsManager;
    /**
     * Assigned in setupViews. The six media switches and duplicationSwitch report through
     * checked-change listeners, while fingerprintSwitch reports through a click listener.
     */
    public SwitchCompat
            imageSwitch, videoSwitch, audioSwitch,documentSwitch,voiceSwitch,statusSwitch,duplicationSwitch,fingerprintSwitch;
    /**
     * Each handler fetches its file again with getSharedPreferences before writing, so these
     * fields only hold the last file used. fingerprintPrefs must be assigned by setupFingerprint
     * before onFingerprintToggled reads it.
     */
    SharedPreferences imagePrefs, videoPrefs, audioPrefs, documentPrefs, voicePrefs , statusPrefs , checkboxPrefs ,fingerprintPrefs;
    /**
     * Each label follows one switch: imageText follows imageSwitch, videoText videoSwitch,
     * audioText audioSwitch, documentText documentSwitch, voiceText voiceSwitch, statusText
     * statusSwitch, duplicationText duplicationSwitch. The header colour marks on and the inside
     * colour marks off.
     */
    TextView duplicationText,imageText,videoText,voiceText,statusText,audioText,documentText;
   /**
    * Rows that act as buttons. fingerprintLayout and consentLayout are shown or set to GONE by the
    * device and privacy checks in setupViews.
    */
   public RelativeLayout themeLayout,fingerprintLayout,consentLayout;
    /**
     * Index of the row last tapped in the theme dialog (0 system, 1 light, 2 dark). The list
     * listener writes it and onThemeConfirmed reads it. It starts at 0 and changes only when a row
     * is tapped.
     */
    int themeChoice=0;

    /**
     * Built once in setupFingerprint with the main executor, so its callbacks run on the UI thread
     * and can touch views directly.
     */
    private BiometricPrompt biometricPrompt;
    /**
     * Carries a title and a Cancel negative button; BiometricPrompt requires a negative button
     * text when device credentials are not allowed.
     */
    private BiometricPrompt.PromptInfo promptInfo;
    /**
     * Stored fingerprint state as read during setup; it only seeds fingerprintSwitch, and later
     * checks read fingerprintPrefs directly.
     */
    Boolean fingerprintChecked = false;

    /**
     * Reads the saved theme index from "btnthemedata" and returns 0 (system default) when nothing
     * was saved; showThemeDialog uses the result as the preselected row.
     */
    private int loadThemeType () {
        SharedPreferences preferences = getSharedPreferences("btnthemedata", MODE_PRIVATE);
        return preferences.getInt("type", 0);
    }

    /**
     * apply() queues the write asynchronously, so the caller does not wait for disk.
     */
    private void saveThemeType (int type) {
        SharedPreferences.Editor editor = getSharedPreferences("btnthemedata", MODE_PRIVATE).edit();
        editor.putInt("type", type);
        editor.apply();
    }

    /**
     * Returns true only on API 23 or later, when the fingerprint service exists and reports
     * hardware; it does not check whether any finger is enrolled.
     */
    private boolean isFingerprintAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();

        }
        return false;
    }

    /**
     * Must run before the fingerprint switch can be clicked, because it assigns fingerprintPrefs,
     * biometricPrompt and promptInfo, which onFingerprintToggled uses.
     */
    private void setupFingerprint() {
        fingerprintPrefs = getSharedPreferences("btnfingerdata", MODE_PRIVATE);
        fingerprintChecked = fingerprintPrefs.getBoolean("checked9", false);
        // setChecked does not trigger a click listener, so seeding the switch here starts no
        // authentication.
        fingerprintSwitch.setChecked(fingerprintChecked);

        Executor executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(this , executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        // Called on cancellation, including the Cancel button, and on
                        // unrecoverable errors. The switch is forced off and nothing is written,
                        // so the stored value stays false.
                        super.onAuthenticationError(errorCode, errString);
                        fingerprintSwitch.setChecked(false);
                        Toast.makeText(getApplicationContext(), "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // Runs when a finger is rejected; the switch is turned off and the
                        // preference is left untouched.
                        super.onAuthenticationFailed();
                        fingerprintSwitch.setChecked(false);
                        Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // Stores true before updating the switch, so the next click takes the
                        // disable branch of onFingerprintToggled.
                        fingerprintPrefs = getSharedPreferences("btnfingerdata", MODE_PRIVATE);
                        SharedPreferences.Editor editor = fingerprintPrefs.edit();
                        editor.putBoolean("checked9", true);
                        editor.apply();
                        fingerprintSwitch.setChecked(true);
                        Toast.makeText(getApplicationContext(), "Authentication succeeded!", Toast.LENGTH_SHORT).show();
                        AppUtils.setLockScreenEnabled(SettingActivity.this,false);
                    }
                });

        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Confirm Fingerprint")
                .setNegativeButtonText("Cancel")
                .build();

    }
    private void onThemeClicked(View view) {
        showThemeDialog();
    }
    private void onConsentClicked(View view) {
        // Opens the User Messaging Platform privacy options form; its completion callback receives
        // a FormError, which is null when the form closed without error.
        UserMessagingPlatform.showPrivacyOptionsForm(this, SettingActivity::onConsentInfoLoaded);
    }
    /**
     * Completion callback for the privacy form; the result is ignored, so a form error has no
     * visible effect.
     */
    private static void onConsentInfoLoaded(FormError consentInfo) {
    }
    /**
     * Only the positive button clears data. The dialog is made non-cancellable below, so neither
     * the back key nor an outside tap dismisses it.
     */
    private void onClearAllClicked(View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingActivity.this, R.style.DialogTheme);
        dialog.setTitle("").setMessage("Are you sure you to erase all chat history?")
                .setPositiveButton("Yes", new Dialog.OnClickListener() {
                    @SuppressLint("StaticFieldLeak")
                    public void onClick(DialogInterface _dialog, int _which) {
                        try {
                            // If any clear throws, the remaining clears and the broadcast are
                            // skipped; the toast after the try block runs either way.
                            chatHistoryHelper.clearFirstTable();
                            chatHistoryHelper.clearSecondTable();
                            chatHistoryHelper.clearThirdTable();
                            chatHistoryHelper.clearFourthTable();
                            chatHistoryHelper.clearFifthTable();
                            // Sent only after all five clears have returned without throwing.
                            broadcastUserAction();
                        } catch (Exception e) {

                        }
                        Toast.makeText(SettingActivity.this, "All Chat Cleared", Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(android.R.string.no, new Dialog.OnClickListener() {
                    public void onClick(DialogInterface _dialog, int _which) {
                    }
                });
        Dialog clearDialog = dialog.create();
        // The dialog window exists once create() has run, so its background colour is applied
        // between create and show.
        clearDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorDialogBackground)));
        clearDialog.show();
        // Set after show(), and they still stop back-key and outside-touch dismissal of the
        // visible dialog.
        clearDialog.setCancelable(false);
        clearDialog.setCanceledOnTouchOutside(false);
    }
    /**
     * Saves the image toggle under file "btnimage", key "checked1", and colours imageText with the
     * header colour when on and the inside colour when off. imageSwitch.isChecked() holds the same
     * value as the isChecked parameter. Renaming the file or key leaves previously saved values
     * unread.
     */
    private  void onImageToggled(CompoundButton buttonView, boolean isChecked) {
        if (imageSwitch.isChecked()) {
            imagePrefs =  getSharedPreferences("btnimage", MODE_PRIVATE);
            SharedPreferences.Editor editor = imagePrefs.edit();
            editor.putBoolean("checked1", true);
            editor.apply();
            imageText.setTextColor(getResources().getColor(R.color.textColorDarkHeader));
        } else {
            imagePrefs =  getSharedPreferences("btnimage", MODE_PRIVATE);
            SharedPreferences.Editor editor = imagePrefs.edit();
            editor.putBoolean("checked1", false);
            editor.apply();
            imageText.setTextColor(getResources().getColor(R.color.textColorDarkInside));
        }
    }
    /**
     * Same shape as onImageToggled, using file "btnvideo", key "checked2" and videoText.
     */
    private  void onVideoToggled(CompoundButton buttonView, boolean isChecked) {
        if (videoSwitch.isChecked()) {
            videoPrefs =  getSharedPreferences("btnvideo", MODE_PRIVATE);
            SharedPreferences.Editor editor = videoPrefs.edit();
            editor.putBoolean("checked2", true);
            editor.apply();
            videoText.setTextColor(getResources().getColor(R.color.textColorDarkHeader));

        } else {
            videoPrefs =  getSharedPreferences("btnvideo", MODE_PRIVATE);
            SharedPreferences.Editor editor = videoPrefs.edit();
            editor.putBoolean("checked2", false);
            editor.apply();
            videoText.setTextColor(getResources().getColor(R.color.textColorDarkInside));
        }
    }
    /**
     * Same shape as onImageToggled, using file "btnaudio", key "checked3" and audioText.
     */
    private  void onAudioToggled(CompoundButton buttonView, boolean isChecked) {
        if (audioSwitch.isChecked()) {
            audioPrefs =  getSharedPreferences("btnaudio", MODE_PRIVATE);
            SharedPreferences.Editor editor = audioPrefs.edit();
            editor.putBoolean("checked3", true);
            editor.apply();
            audioText.setTextColor(getResources().getColor(R.color.textColorDarkHeader));
        } else {
            audioPrefs =  getSharedPreferences("btnaudio", MODE_PRIVATE);
            SharedPreferences.Editor editor = audioPrefs.edit();
            editor.putBoolean("checked3", false);
            editor.apply();
            audioText.setTextColor(getResources().getColor(R.color.textColorDarkInside));
        }
    }
    /**
     * Same shape as onImageToggled, using file "btndocument", key "checked4" and documentText.
     */
    private  void onDocumentToggled(CompoundButton buttonView, boolean isChecked) {
        if (documentSwitch.isChecked()) {
            documentPrefs =  getSharedPreferences("btndocument", MODE_PRIVATE);
            SharedPreferences.Editor editor = documentPrefs.edit();
            editor.putBoolean("checked4", true);
            editor.apply();
            documentText.setTextColor(getResources().getColor(R.color.textColorDarkHeader));
        } else {
            documentPrefs =  getSharedPreferences("btndocument", MODE_PRIVATE);
            SharedPreferences.Editor editor = documentPrefs.edit();
            editor.putBoolean("checked4", false);
            editor.apply();
            documentText.setTextColor(getResources().getColor(R.color.textColorDarkInside));
        }
    }
    /**
     * Same shape as onImageToggled, using file "btnvoice", key "checked5" and voiceText.
     */
    private  void onVoiceToggled(CompoundButton buttonView, boolean isChecked) {
        if (voiceSwitch.isChecked()) {voicePrefs =  getSharedPreferences("btnvoice", MODE_PRIVATE);
            SharedPreferences.Editor editor = voicePrefs.edit();
            editor.putBoolean("checked5", true);
            editor.apply();
            voiceText.setTextColor(getResources().getColor(R.color.textColorDarkHeader));
        } else {
            voicePrefs =  getSharedPreferences("btnvoice", MODE_PRIVATE);
            SharedPreferences.Editor editor = voicePrefs.edit();
            editor.putBoolean("checked5", false);
            editor.apply();
            voiceText.setTextColor(getResources().getColor(R.color.textColorDarkInside));
        }
    }
    /**
     * Same shape as onImageToggled, using file "btnstatus", key "checked6" and statusText.
     */
    private  void onStatusToggled(CompoundButton buttonView, boolean isChecked) {
        if (statusSwitch.isChecked()) {
            statusPrefs =  getSharedPreferences("btnstatus", MODE_PRIVATE);
            SharedPreferences.Editor editor = statusPrefs.edit();
            editor.putBoolean("checked6", true);
            editor.apply();
            statusText.setTextColor(getResources().getColor(R.color.textColorDarkHeader));
        } else {
            statusPrefs =  getSharedPreferences("btnstatus", MODE_PRIVATE);
            SharedPreferences.Editor editor = statusPrefs.edit();
            editor.putBoolean("checked6", false);
            editor.apply();
            statusText.setTextColor(getResources().getColor(R.color.textColorDarkInside));
        }
    }
    /**
     * Maps the tapped index to a saved value and a night mode: 0 follows the system, 1 forces
     * light and 2 forces dark. For example, tapping "Dark" and then OK saves 2 and calls
     * setDefaultNightMode(MODE_NIGHT_YES), which can recreate running AppCompat activities to
     * apply it. Any other value saves nothing.
     */
    private void onThemeConfirmed(DialogInterface _dialog, int _which) {
        if (themeChoice == 0) {
            saveThemeType(0);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
        else if (themeChoice == 1) {
            saveThemeType(1);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        else if (themeChoice == 2) {
            saveThemeType(2);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
    }
    /**
     * Cancel leaves the stored theme and the current night mode unchanged.
     */
    private static void onThemeCancelled(DialogInterface _dialog, int _which) {
    }
    /**
     * Turning the switch on writes nothing at once; the value is saved only when the user presses
     * Ok. The negative button calls setChecked(false), which re-enters this method through the
     * listener and takes the else branch, saving false and applying the inside colour.
     */
    private void onDuplicationToggled(CompoundButton buttonView, boolean isChecked) {
        if (duplicationSwitch.isChecked()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(SettingActivity.this, R.style.DialogTheme);
            dialog.setTitle("Turn ON Gallery Duplication")
                    .setMessage("Turning ON Gallery duplication avoids you from storage wastage and save your downloaded media files in just 'WD Pro' App.")
                    .setPositiveButton("Ok", new Dialog.OnClickListener() {
                        public void onClick(DialogInterface _dialog, int _which) {
                            checkboxPrefs =  getSharedPreferences("btncheckbox", MODE_PRIVATE);
                            SharedPreferences.Editor editor = checkboxPrefs.edit();
                            editor.putBoolean("checked7", true);
                            editor.apply();
                            // The switch is already on here, so setChecked(true) changes nothing
                            // and does not fire the listener again.
                            duplicationSwitch.setChecked(true);
                            duplicationText.setTextColor(getResources().getColor(R.color.textColorDarkHeader));
                        }
                    }).setNegativeButton(android.R.string.no, new Dialog.OnClickListener() {
                        public void onClick(DialogInterface _dialog, int _which) {
                            duplicationSwitch.setChecked(false);
                        }
                    });
            Dialog DUP_dialog = dialog.create();
            DUP_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorDialogBackground)));
            DUP_dialog.show();
            // Non-cancellable, so the user must answer Ok or No, and the switch ends up matching
            // the stored value.
            DUP_dialog.setCancelable(false);
            DUP_dialog.setCanceledOnTouchOutside(false);
        } else {
            checkboxPrefs =  getSharedPreferences("btncheckbox", MODE_PRIVATE);
            SharedPreferences.Editor editor = checkboxPrefs.edit();
            editor.putBoolean("checked7", false);
            editor.apply();
            duplicationText.setTextColor(getResources().getColor(R.color.textColorDarkInside));
        }
    }
    /**
     * The click has already flipped the switch on screen, but the stored flag, not the switch,
     * picks the branch. A stored false starts authentication and leaves the outcome to the prompt
     * callbacks. A stored true turns the lock off at once, with no prompt.
     */
    private void onFingerprintToggled(View view){

        if (!fingerprintPrefs.getBoolean("checked9", false)) {
            biometricPrompt.authenticate(promptInfo);

        } else {
            fingerprintPrefs = getSharedPreferences("btnfingerdata", MODE_PRIVATE);
            SharedPreferences.Editor editor = fingerprintPrefs.edit();
            editor.putBoolean("checked9", false);
            editor.apply();
            fingerprintSwitch.setChecked(false);

        }
    }
    /**
     * Sends two broadcasts, one for each action string, and each is limited to this app's package.
     */
    private void broadcastUserAction() {
        Log.e("BC_","SENT");
        Intent broadcastIntent = new Intent("the.hexcoders.whatsdelete.USER_ACTION");
        broadcastIntent.setPackage(getPackageName()); // Target only your app's receiver
        sendBroadcast(broadcastIntent);
        Intent broadcastIntentOther = new Intent("the.hexcoders.whatsdelete.USER_ACTION_OTHER");
        broadcastIntentOther.setPackage(getPackageName()); // Target only your app's receiver
        sendBroadcast(broadcastIntentOther);
    }

    /**
     * Opens with the saved theme preselected. Tapping a row only records themeChoice, and nothing
     * is applied until OK is pressed.
     */
    private void showThemeDialog() {


        int themeType = loadThemeType();

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this, R.style.DialogTheme);
        builder.setTitle("Choose theme");
        // The row order must match the indices used by loadThemeType and onThemeConfirmed: 0
        // system, 1 light, 2 dark.
        builder.setSingleChoiceItems(new String[]{"System default", "Light", "Dark"}, themeType,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        // Any index outside 0 to 2 leaves themeChoice unchanged.
                        switch (index) {
                            case 0:
                                themeChoice = 0;
                                break;
                            case 1:
                                themeChoice = 1;
                                break;
                            case 2:
                                themeChoice = 2;
                                break;
                            default:
                                break;
                        }
                    }
                });


        builder.setPositiveButton("OK", (dialog, which) -> SettingActivity.this.onThemeConfirmed(dialog, which));

        builder.setNegativeButton("CANCEL", (dialog, which) ->  onThemeCancelled(dialog, which));
        Dialog themeDialog = builder.create();
        themeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorDialogBackground)));
        themeDialog.show();

    }

    /**
     * Leaves fullscreen, lets the window paint the status bar in colorBatteryBar, and in light
     * mode asks for dark status-bar icons so they stay readable.
     */
    public void applyStatusBarStyle() {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorBatteryBar));


        // The night mask isolates the night bits of uiMode. Only an explicit NIGHT_NO gets the
        // light-bar flag, so undefined or night modes keep the default icons.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {

            // setSystemUiVisibility replaces the whole visibility flag set with this single flag.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        setContentView(R.layout.activity_setting);
        applyStatusBarStyle();
        setupViews();

    }

  
    /**
     * The up arrow triggers back navigation and then still falls through to super. The toolbar's
     * settings item opens the help dialog and reports the event as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {

            onBackPressed();
        } else if (itemId == R.id.action_setting) {
            showHowItWorksDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Order matters here: views are looked up, saved values are restored into the switches, and
     * only then are the listeners attached. Because of this, setChecked during restore writes
     * nothing and opens no duplication dialog. getSupportActionBar() must not be null, which
     * depends on the activity theme providing an action bar.
     */
    public void setupViews(){

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.svg_back_icon);

        chatHistoryHelper = new ChatDatabase(this);

        clearAllButton= findViewById(R.id.clear_all_messages);
        imageSwitch = findViewById(R.id.btnimage);
        videoSwitch = findViewById(R.id.btnvideo);
        audioSwitch = findViewById(R.id.btnaudio);
        documentSwitch = findViewById(R.id.btndocument);
        voiceSwitch = findViewById(R.id.btnvoice);
        statusSwitch = findViewById(R.id.btnstatus);
        duplicationSwitch = findViewById(R.id.toggle_duplication);
        fingerprintSwitch = findViewById(R.id.toggle_fingerprint);
        duplicationText = findViewById(R.id.tv_dup);
        imageText = findViewById(R.id.tv_whatsapp);
        videoText = findViewById(R.id.tv_WB);
        voiceText = findViewById(R.id.tv_vn);
        statusText = findViewById(R.id.tv_status);
        audioText = findViewById(R.id.tv_aud);
        documentText = findViewById(R.id.tv_doc);
        themeLayout = findViewById(R.id.rl_theme);
        themeLayout.setOnClickListener(v -> {onThemeClicked(v);});
        fingerprintLayout = findViewById(R.id.rl_fingerprint);
        consentLayout = findViewById(R.id.r1_changeconsentinfo);
        consentLayout.setOnClickListener(v ->{onConsentClicked(v);});
        // The consent row is visible only when AppUtils.isPrivacyRequired returns true for this
        // context.
        if (AppUtils.isPrivacyRequired(this)){
            consentLayout.setVisibility(View.VISIBLE);
        } else {
            consentLayout.setVisibility(View.GONE);
        }
        if (isFingerprintAvailable()){
            fingerprintLayout.setVisibility(View.VISIBLE);
        } else {
            fingerprintLayout.setVisibility(View.GONE);
        }

        FrameLayout Settings_activity_AdView = findViewById(R.id.f_bannerad);

        adsManager = new AdManager(this);
        // The banner loads unless the stored purchase state string equals "Purchased" exactly.
        if(!MediaFiles.getPurchaseState(this).equals("Purchased")) {
            adsManager.loadAdMobBanner(Settings_activity_AdView);
        }


        clearAllButton.setOnClickListener( v -> {onClearAllClicked(v);});


        imagePrefs =  getSharedPreferences("btnimage", MODE_PRIVATE);
        // The media switches default to on when nothing is stored (getBoolean default true), so a
        // fresh install shows all six as on.
        if (imagePrefs.getBoolean("checked1", true)) {

            imageSwitch.setChecked(true);

            imageText.setTextColor(getResources().getColor(R.color.textColorDarkHeader));
        } else {

            imageSwitch.setChecked(false);
            imageText.setTextColor(getResources().getColor(R.color.textColorDarkInside));
        }

        videoPrefs =  getSharedPreferences("btnvideo", MODE_PRIVATE);
        if (videoPrefs.getBoolean("checked2", true)) {

            videoSwitch.setChecked(true);
            videoText.setTextColor(getResources().getColor(R.color.textColorDarkHeader));
        } else {
            videoSwitch.setChecked(false);
            videoText.setTextColor(getResources().getColor(R.color.textColorDarkInside));
        }

        audioPrefs =  getSharedPreferences("btnaudio", MODE_PRIVATE);
        if (audioPrefs.getBoolean("checked3", true)) {
            audioSwitch.setChecked(true);
            audioText.setTextColor(getResources().getColor(R.color.textColorDarkHeader));
        } else {
            audioSwitch.setChecked(false);
            audioText.setTextColor(getResources().getColor(R.color.textColorDarkInside));
        }


        documentPrefs =  getSharedPreferences("btndocument", MODE_PRIVATE);
        if (documentPrefs.getBoolean("checked4", true)) {
            documentSwitch.setChecked(true);
            documentText.setTextColor(getResources().getColor(R.color.textColorDarkHeader));
        } else {
            documentSwitch.setChecked(false);
            documentText.setTextColor(getResources().getColor(R.color.textColorDarkInside));
        }


        voicePrefs =  getSharedPreferences("btnvoice", MODE_PRIVATE);
        if (voicePrefs.getBoolean("checked5", true)) {
            voiceSwitch.setChecked(true);
            voiceText.setTextColor(getResources().getColor(R.color.textColorDarkHeader));
        } else {
            voiceSwitch.setChecked(false);
            voiceText.setTextColor(getResources().getColor(R.color.textColorDarkInside));
        }



        statusPrefs =  getSharedPreferences("btnstatus", MODE_PRIVATE);
        if (statusPrefs.getBoolean("checked6", true)) {
            statusSwitch.setChecked(true);
            statusText.setTextColor(getResources().getColor(R.color.textColorDarkHeader));
        } else {
            statusSwitch.setChecked(false);
            statusText.setTextColor(getResources().getColor(R.color.textColorDarkInside));
        }


        checkboxPrefs =  getSharedPreferences("btncheckbox", MODE_PRIVATE);
        // Duplication defaults to off when nothing is stored, unlike the media toggles.
        if (checkboxPrefs.getBoolean("checked7", false)) {

            duplicationSwitch.setChecked(true);
            duplicationText.setTextColor(getResources().getColor(R.color.textColorDarkHeader));
        } else {

            duplicationSwitch.setChecked(false);
            duplicationText.setTextColor(getResources().getColor(R.color.textColorDarkInside));
        }


        // Each lambda forwards to its named handler, and the handlers read the switch itself
        // rather than the isChecked argument.
        imageSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->{ onImageToggled(buttonView,isChecked);});
        videoSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->{ onVideoToggled(buttonView,isChecked);});
        audioSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->{ onAudioToggled(buttonView,isChecked);});
        documentSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->{ onDocumentToggled(buttonView,isChecked);});
        voiceSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->{ onVoiceToggled(buttonView,isChecked);});
        statusSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->{ onStatusToggled(buttonView,isChecked);});
        duplicationSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->{ onDuplicationToggled(buttonView,isChecked);});

        // Runs before the click listener is attached, so fingerprintPrefs and the prompt exist by
        // the time a click can reach onFingerprintToggled.
        setupFingerprint();
        fingerprintSwitch.setOnClickListener(v -> onFingerprintToggled(v));
    }

    /**
     * Shows a fixed info layout; the dismiss listener and the Close button add nothing beyond
     * closing the dialog.
     */
    @SuppressLint("SetTextI18n")
    public void showHowItWorksDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        // Inflating with a null root drops the layout parameters of the XML root, and AlertDialog
        // sizes the view itself.
        builder.setView(getLayoutInflater().inflate(R.layout.layoutforalertdialoginfo, null));
        builder.setTitle("How it Works?");
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        Dialog DUP_dialog = builder.create();
        // As with the other dialogs, the window background is set after create() and before
        // show().
        DUP_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorDialogBackground)));
        DUP_dialog.show();
    }
}
