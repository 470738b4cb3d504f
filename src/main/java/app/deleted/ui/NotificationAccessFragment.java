/*
 * Onboarding page that requires notification listener access before opening the app list. A tap on
 * Next opens AppListActivity if the listener is enabled and finishes the host activity. If not, it
 * shows a dialog whose only button opens the listener settings. Opening settings sets
 * settingsRequested. From then on, every onResume checks again and either opens the list or shows
 * the dialog again, so the page loops until access is granted.
 */
package app.deleted.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.util.MediaFiles;

import com.brarifen.AppActivities.AppListActivity;
import com.brarifen.NotiService.NotiService_Sticky;

import the.hexcoders.whatsdelete.pro.R;

public class NotificationAccessFragment extends Fragment {
    /**
     * Never cleared once set, so every later resume repeats the check.
     */
    private boolean settingsRequested = false;
    private boolean listenerSettingsLaunched = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_screen3, viewGroup, false);
        ImageView nextButton = view.findViewById(R.id.iv_next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotificationListenerEnabled(getContext())) {
                    // Leaves onboarding entirely: the list is started and the startup activity is
                    // finished.
                    openAppList();
                } else if (!isNotificationListenerEnabled(getContext())) {
                    showNotificationDialog(getActivity());
                }
            }
        });
        return view;
    }

    private void openAppList() {
        MediaFiles.createAppDirectories();
        Intent intent = new Intent(getContext(), AppListActivity.class);
        // The extra is read by AppListActivity and marks that it was started from this flow with
        // the value 1000.
        intent.putExtra("From_Main_Activity", 1000);
        startActivity(intent);
        getActivity().finish();
    }

    public boolean isNotificationListenerEnabled(Context context) {
        // The secure setting holds the enabled listener components as one string. A substring
        // match on the package name counts any enabled component of this app. A null value,
        // meaning no listeners, gives false.
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String packageName = context.getPackageName();
        return enabledListeners != null && enabledListeners.contains(packageName);
    }

    private void showNotificationDialog(Context context) {
        // The dialog has only a positive button and is made non-cancelable, so Settings is the
        // only way out of it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle("Notification Listener Service").setMessage("WhatsDelete need Notification Service access for recover your deleted Text Messages. Enable it now?").setPositiveButton("Goto Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                openNotificationSettings(context);
            }
        });
        final Dialog dialog = builder.create();
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog background uses the app colour in place of the theme default.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.colorDialogBackground)));
    }

    private void openNotificationSettings(Context context) {
        settingsRequested = true;
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        Bundle bundle = new Bundle();
        // The package/class component string is put both as a direct extra and inside the
        // show_fragment_args bundle, for Settings pages that read these keys to point at this
        // app's listener entry.
        String componentName = context.getPackageName() + "/" + NotiService_Sticky.class.getName();
        bundle.putString(":settings:fragment_args_key", componentName);
        intent.putExtra(":settings:fragment_args_key", componentName);
        intent.putExtra(":settings:show_fragment_args", bundle);
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String packageName = context.getPackageName();
        // Settings opens only if access is still missing. The dialog button can be pressed after
        // the user granted access elsewhere.
        if (enabledListeners == null || !enabledListeners.contains(packageName)) {
            try {
                listenerSettingsLaunched = true;
                context.startActivity(intent);
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only after the settings screen was requested: enabled goes straight to the list, and
        // still disabled brings the dialog back.
        if (settingsRequested) {
            if (isNotificationListenerEnabled(getContext())) {
                openAppList();
            } else {
                showNotificationDialog(getContext());
            }
        }
    }
}
