/*
 * Onboarding page that asks the user to grant lasting access to each messenger's media folder
 * through the Storage Access Framework. Each tree URI is saved under the package it belongs to.
 * Next shows a warning dialog when the first package has no saved folder. The dialog either opens
 * the picker or skips to page 3, and a saved folder also leads to page 3. Tapping a row sets
 * selectedPackage and opens the picker for that package if none is saved. onActivityResult keeps
 * the grant and saves the URI under selectedPackage. refreshPermissionViews shows rows for
 * installed packages and marks each as ALLOW or ALLOWED, both at creation and on every resume.
 */
package app.deleted.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.util.AppUtils;

import com.brarifen.AppActivities.StartupScreenActivity;

import java.io.File;

import the.hexcoders.whatsdelete.pro.R;

public class StorageAccessFragment extends Fragment implements View.OnClickListener {
    /**
     * Sent with each picker request and checked in onActivityResult. There the parameter of the
     * same name hides this field, so it is read through this.
     */
    final int requestCode = 1011;
    ImageView nextButton;
    RelativeLayout whatsappLayout;
    RelativeLayout businessLayout;
    TextView whatsappButton;
    TextView businessButton;
    ImageView whatsappIcon;
    ImageView businessIcon;
    /**
     * Must be set before the picker opens, because onActivityResult uses it as the key for the
     * saved folder.
     */
    String selectedPackage = "";

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View viewInflate = layoutInflater.inflate(R.layout.fragment_rpermission, viewGroup, false);
        bindViews(viewInflate);
        return viewInflate;
    }

    private void bindViews(View viewInflate) {
        this.nextButton = viewInflate.findViewById(R.id.iv_next);
        this.whatsappLayout = viewInflate.findViewById(R.id.rl_Whatsapp);
        this.businessLayout = viewInflate.findViewById(R.id.rl_WB);

        this.whatsappButton = viewInflate.findViewById(R.id.btn_whatsapp);
        this.businessButton = viewInflate.findViewById(R.id.btn_wb);

        this.whatsappIcon = viewInflate.findViewById(R.id.iv_whatsapp);
        this.businessIcon = viewInflate.findViewById(R.id.iv_wb);

        this.nextButton.setOnClickListener(this);
        this.whatsappLayout.setOnClickListener(this);
        this.businessLayout.setOnClickListener(this);
        refreshPermissionViews();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_next:
                // No saved folder for the first package leads to a warning dialog. A saved one
                // leads straight to page 3.
                if (AppUtils.getWaDirPref(getContext(), "com.whatsapp").isEmpty()) {
                    selectedPackage = "com.whatsapp";
                    AppUtils.showAlertDialog(getContext(), "Warning!", "Need this permission to save 'Statuses and Media' files. By denying this permission, 'Statuses and Media' files will not be saved.", "Allow", "Not Now", true, false, (dialogInterface, which) -> onPermissionDialogResult(dialogInterface, which));
                } else {
                    // Even with a folder saved, the skipped flag is set before jumping to page 3.
                    AppUtils.setWaDirPermSkipped(getContext(), true);
                    StartupScreenActivity.viewPager.setCurrentItem(3);
                }
                break;
            case R.id.rl_WB:
                selectedPackage = "com.whatsapp.w4b";
                // A row with a saved folder ignores taps, because the picker opens only when the
                // preference is empty.
                if (AppUtils.getWaDirPref(getContext(), "com.whatsapp.w4b").isEmpty()) {
                    openDocumentTree(false);
                }
                break;
            case R.id.rl_Whatsapp:
                selectedPackage = "com.whatsapp";
                if (AppUtils.getWaDirPref(getContext(), "com.whatsapp").isEmpty()) {
                    openDocumentTree(true);
                }
                break;
        }
    }

    private void onPermissionDialogResult(DialogInterface dialogInterface, int which) {
        // Any other dialog outcome leaves the page unchanged.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            AppUtils.setWaDirPermSkipped(this.getContext(), true);
            StartupScreenActivity.viewPager.setCurrentItem(3);
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            openDocumentTree(true);
        }
    }

    /**
     * Returns a path relative to the primary volume with "/" percent-encoded as %2F, ready to
     * append to a document id. The Android/media location is preferred when that folder exists on
     * disk, and the top-level folder is used otherwise.
     */
    public String getWhatsAppMediaPath() {
        String mediaDir = Environment.getExternalStorageDirectory() +
                File.separator +
                "Android/media/com.whatsapp/WhatsApp" +
                File.separator +
                "Media";
        return new File(mediaDir).exists() ? "Android%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia" : "WhatsApp%2FMedia";
    }

    public String getBusinessMediaPath() {
        String mediaDir = Environment.getExternalStorageDirectory() +
                File.separator +
                "Android/media/com.whatsapp.w4b/WhatsApp Business" +
                File.separator + "Media";
        return new File(mediaDir).exists() ? "Android%2Fmedia%2Fcom.whatsapp.w4b%2FWhatsApp Business%2FMedia" : "WhatsApp Business%2FMedia";
    }

    public void openDocumentTree(boolean whatsApp) {
        StorageManager storageManager = (StorageManager) getActivity().getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
        String initialPath = whatsApp ? getWhatsAppMediaPath() : getBusinessMediaPath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent createOpenDocumentTreeIntent = storageManager.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
            // The volume intent already carries a root URI of the form …/root/primary. Replacing
            // /root/ with /document/ and appending %3A, an encoded colon, plus the encoded path
            // yields the document id primary:<path>.
            Uri initialUri = createOpenDocumentTreeIntent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
            // Point the picker's initial location at the media folder
            createOpenDocumentTreeIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUri.toString().replace("/root/", "/document/") + "%3A" + initialPath));
            // These flags ask for read and write access to the chosen tree and its children, and
            // allow the grant to be kept.
            createOpenDocumentTreeIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            createOpenDocumentTreeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            createOpenDocumentTreeIntent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            createOpenDocumentTreeIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(createOpenDocumentTreeIntent, requestCode);
            return;
        }
        // Below Android 10 the plain tree intent is used, and the relative path string itself is
        // passed as the initial URI.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialPath));
        startActivityForResult(intent, requestCode);
    }

    @Override
    @SuppressLint({"WrongConstant", "NewApi"})
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            try {
                Uri data = intent.getData();
                // Masking the result flags with the read flag alone makes only read access persist
                // across restarts.
                getContext().getContentResolver().takePersistableUriPermission(data, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Context context = getContext();
                if (context != null) {
                    // Any failure, such as a null result intent or data, is swallowed, and then no
                    // folder is saved.
                    AppUtils.saveWaDirPref(context, data.toString(), selectedPackage);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public boolean hasStoragePermission(Context context) {
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasMediaPermission() {
        // False below Android 13. Only image read access is checked.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * accessNeeded true means access is still needed: the children stay enabled and the button reads ALLOW at
     * full opacity. False disables the row and dims it. ImageView.setAlpha(int) takes 0–255, so
     * 100 is about 40%, in line with the 0.4f text alpha.
     */
    private void updateAccessButton(RelativeLayout relativeLayout, Boolean accessNeeded, TextView textView, ImageView imageView) {
        // Only the children are toggled, so the row keeps its own click listener. onClick
        // separately ignores rows whose folder is saved.
        for (int i = 0; i < relativeLayout.getChildCount(); i++) {
            relativeLayout.getChildAt(i).setEnabled(accessNeeded);
        }
        if (!accessNeeded) {
            textView.setText("ALLOWED");
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setBackgroundResource(R.drawable.roundbtnallowed);
            textView.setAlpha(.4f);
            imageView.setAlpha(100);
            return;
        }
        textView.setText("ALLOW");
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setBackgroundResource(R.drawable.roundbtnallow);
        textView.setAlpha(1.0f);
        imageView.setAlpha(255);
    }

    private void refreshPermissionViews() {
        // Rows are only ever made visible here, so their hidden state comes from the layout.
        if (AppUtils.isPackageInstalled(getActivity(), "com.whatsapp")) {
            whatsappLayout.setVisibility(View.VISIBLE);
        }
        if (AppUtils.isPackageInstalled(getActivity(), "com.whatsapp.w4b")) {
            businessLayout.setVisibility(View.VISIBLE);
        }
        // Without storage or media permission the rows keep their layout styling.
        if (hasStoragePermission(getContext()) || hasMediaPermission()) {
            updateAccessButton(whatsappLayout, AppUtils.getWaDirPref(getContext(), "com.whatsapp").isEmpty(), whatsappButton, whatsappIcon);
            updateAccessButton(businessLayout, AppUtils.getWaDirPref(getContext(), "com.whatsapp.w4b").isEmpty(), businessButton, businessIcon);
        }
    }

    @Override
    public void onResume() {
        // Runs on each return, including from the picker, so a newly saved folder shows its row as
        // ALLOWED.
        refreshPermissionViews();
        super.onResume();
    }
}
