/*
 * Onboarding page that gets media or storage read access and then picks the next startup page.
 * Tapping Next checks three cases in order. With image and audio read permissions on Android 13+,
 * it goes to page 2. With write-storage permission, it goes to page 2 if isWhatsAppInstalled is
 * true and to page 3 otherwise. Otherwise it requests permissions with request code 0, and
 * onRequestPermissionsResult advances on a grant or shows a toast. openNextPage always creates the
 * app directories before switching pages.
 */
package app.deleted.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.util.AppUtils;
import app.util.MediaFiles;

import com.brarifen.AppActivities.StartupScreenActivity;

import the.hexcoders.whatsdelete.pro.R;

public class MediaPermissionFragment extends Fragment {
    private ImageView nextButton;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_screen2, viewGroup, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        nextButton = view.findViewById(R.id.iv_next);
        nextButton.setOnClickListener(this::onNextClicked);
    }

    private void onNextClicked(View view) {
        requestPermissionsOrProceed();
    }

    private void requestPermissionsOrProceed() {
        if (hasMediaPermissions()) {
            openNextPage(true);
        } else if (hasStoragePermission(getContext())) {
            openNextPage(isWhatsAppInstalled());
        } else if (!hasStoragePermission(getContext())) {
            requestStoragePermission(getContext());
        }
    }

    private boolean hasMediaPermissions() {
        // Always false below Android 13. Only images and audio are checked, although video is also
        // requested.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasStoragePermission(Context context) {
        // A null context, for example before attach, gives false rather than a crash.
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isWhatsAppInstalled() {
        // Below Android 10 this is false even when one of the two packages is installed, so the
        // flow goes to page 3.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (AppUtils.isPackageInstalled(getContext(), "com.whatsapp") || AppUtils.isPackageInstalled(getContext(), "com.whatsapp.w4b"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // Only the first result decides. On Android 13+ that is READ_MEDIA_IMAGES, and below
            // that it is WRITE_EXTERNAL_STORAGE. An empty array, as from a cancelled request,
            // falls to the toast branches.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openNextPage(isWhatsAppInstalled());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0])) {
                Toast.makeText(getContext(), "Go to Settings and Grant the permission to use this feature.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "Permission denied. Feature cannot be used.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void requestStoragePermission(Context context) {
        // Android 13+ has no write-storage grant for media, so the three granular media
        // permissions are requested instead. Both branches use request code 0, which
        // onRequestPermissionsResult matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!hasMediaPermissions()) {
                requestPermissions(new String[]{
                        android.Manifest.permission.READ_MEDIA_IMAGES,
                        android.Manifest.permission.READ_MEDIA_VIDEO,
                        android.Manifest.permission.READ_MEDIA_AUDIO}, 0);
            }
        } else {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }
    }

    private void openNextPage(boolean whatsAppPage) {
        MediaFiles.createAppDirectories();
        if (whatsAppPage) {
            StartupScreenActivity.viewPager.setCurrentItem(2);
        } else {
            // Going straight to page 3 records that the folder-permission page was skipped.
            AppUtils.setWaDirPermSkipped(getContext(), true);
            StartupScreenActivity.viewPager.setCurrentItem(3);
        }
    }
}
