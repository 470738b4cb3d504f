/*
 * Feeds a RecyclerView of apps, each row with a switch that adds or removes the app's package name
 * in a comma-delimited string kept in preferences. The constructor reorders the caller's three
 * parallel lists so that six fixed packages lead the list, then opens the preferences. Row state
 * is held in two places: the static selectedStates array, indexed by row, and the stored string.
 * Binding treats a row as locked if either one marks it. Clicks and setAllLocked rewrite the
 * string through one shared editor and apply it at once, so later reads in the same pass see the
 * change.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import the.hexcoders.whatsdelete.pro.R;

/**
 * Lists installed apps with a lock switch. Locked packages are kept in the "lockedApps"
 * preferences under "pkgName" as one string of package names, each between commas, and membership
 * is tested with contains on the name and its commas.
 */
public class AppLockAdapter extends RecyclerView.Adapter<AppLockAdapter.AppLockHolder> {

    private Context context;

    public SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private ArrayList<String> labels;
    private ArrayList<String> packageNames;
    private List<Drawable> icons;

    private LayoutInflater inflater = null;
    /**
     * Static, so every instance shares one array; each constructor call replaces it, and it is
     * indexed by row position after the reorder.
     */
    private static boolean[] selectedStates;

    public AppLockAdapter(Context context, ArrayList<String> names, ArrayList<String> packages, List<Drawable> icons) {
        this.packageNames = packages;

        // Initialize selected array
        selectedStates = new boolean[icons.size()];
        for (int i = 0; i < icons.size(); i++) {
            selectedStates[i] = false;
        }

        // Each block moves one package to a fixed slot by removing it and reinserting it, using
        // the same index on names and icons so the three lists stay aligned. Slots are fixed even
        // when earlier packages are absent: with [a, b, P], where P belongs in slot 1, P is
        // removed from 2 and inserted at 1, giving [a, P, b]. Inserting at slot k needs at least k
        // entries after the removal, otherwise List.add throws.
        if (packages.contains("com.whatsapp")) {
            int index = packages.indexOf("com.whatsapp");
            packages.add(0, packages.remove(index));
            names.add(0, names.remove(index));
            icons.add(0, icons.remove(index));
        }

        if (packages.contains("com.whatsapp.w4b")) {
            int index = packages.indexOf("com.whatsapp.w4b");
            packages.add(1, packages.remove(index));
            names.add(1, names.remove(index));
            icons.add(1, icons.remove(index));
        }

        if (packages.contains("org.telegram.messenger")) {
            int index = packages.indexOf("org.telegram.messenger");
            packages.add(2, packages.remove(index));
            names.add(2, names.remove(index));
            icons.add(2, icons.remove(index));
        }

        if (packages.contains("com.facebook.katana")) {
            int index = packages.indexOf("com.facebook.katana");
            packages.add(3, packages.remove(index));
            names.add(3, names.remove(index));
            icons.add(3, icons.remove(index));
        }

        if (packages.contains("com.facebook.orca")) {
            int index = packages.indexOf("com.facebook.orca");
            packages.add(4, packages.remove(index));
            names.add(4, names.remove(index));
            icons.add(4, icons.remove(index));
        }

        if (packages.contains("com.instagram.android")) {
            int index = packages.indexOf("com.instagram.android");
            packages.add(5, packages.remove(index));
            names.add(5, names.remove(index));
            icons.add(5, icons.remove(index));
        }

        // The fields hold the same list objects the caller passed in, so the reorder above is
        // visible to the caller as well.
        this.labels = names;
        this.context = context;
        this.icons = icons;

        prefs = context.getSharedPreferences("lockedApps", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Writes back the stored flag, or true when it is absent, so the key exists from the first
        // run; onBindViewHolder clears it after the one-time auto-lock.
        prefsEditor.putBoolean("firstTime", prefs.getBoolean("firstTime", true));
        prefsEditor.apply();

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public AppLockHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_row_for_apps_list, parent, false);
        return new AppLockHolder(view);
    }

    @Override
    public int getItemCount() {
        // The row count comes from labels, which must match packageNames, icons and selectedStates
        // in length.
        return labels.size();
    }

    /**
     * Applies one state to every row. Locking appends each package name to the stored string once;
     * unlocking removes every occurrence of each name with replace.
     */
    public void setAllLocked(boolean isLocked) {
        // apply updates the in-memory preferences at once, so each pass's getString sees the
        // previous pass's write. Starting from an empty string, locking a and then b gives ",a,"
        // and then ",a,,b,".
        for (int i = 0; i < labels.size(); i++) {
            if (isLocked) {
                // Removing any existing entry before appending keeps one copy per name. For
                // example, locking a in ",a,,b," gives ",b,,a,".
                prefsEditor.putString("pkgName", prefs.getString("pkgName", "").replace("," + packageNames.get(i) + ",", "") + "," + packageNames.get(i) + ",");
            } else {
                if (prefs.getString("pkgName", "").contains("," + packageNames.get(i) + ",")) {
                    // replace drops every occurrence, so repeated entries for the same name are
                    // removed too.
                    prefsEditor.putString("pkgName", prefs.getString("pkgName", "").replace("," + packageNames.get(i) + ",", ""));
                }
            }
            selectedStates[i] = isLocked;
            notifyDataSetChanged();
            prefsEditor.apply();
        }
    }

    @Override
    public void onBindViewHolder(AppLockHolder holder, @SuppressLint("RecyclerView") final int position) {
        holder.lockSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch has already flipped itself when this listener runs, so the branch
                // reads selectedStates and then sets the switch explicitly to match.
                if (!selectedStates[position]) {
                    holder.lockSwitch.setChecked(true);
                    // Appends the entry as ",name,". Unlike setAllLocked, it does not strip an
                    // existing copy first.
                    prefsEditor.putString("pkgName", prefs.getString("pkgName", "") + "," + packageNames.get(position) + ",");
                    selectedStates[position] = true;
                    notifyDataSetChanged();
                } else {
                    holder.lockSwitch.setChecked(false);
                    if (prefs.getString("pkgName", "").contains("," + packageNames.get(position) + ",")) {
                        prefsEditor.putString("pkgName", prefs.getString("pkgName", "").replace("," + packageNames.get(position) + ",", ""));
                    }
                    selectedStates[position] = false;
                    notifyDataSetChanged();
                }

                prefsEditor.apply();
                Log.d("Locked Apps", prefs.getString("pkgName", ""));
            }
        });

        // The switch is unchecked only when neither the array nor the stored string marks the row.
        // A stored match also sets the array, so the next click takes the unlock branch. Both
        // branches set the switch because holders are reused across rows.
        if (!selectedStates[position] && !prefs.getString("pkgName", "").contains("," + packageNames.get(position) + ",")) {
            holder.lockSwitch.setChecked(false);
        } else {
            holder.lockSwitch.setChecked(true);
            selectedStates[position] = true;
        }

        // One-time auto-lock: while firstTime is still true, binding the package pinned to slot 0
        // appends it, clears the flag and checks its switch; after that the flag stays false.
        if (prefs.getBoolean("firstTime", true) && packageNames.get(position).equals("com.whatsapp")) {
            prefsEditor.putBoolean("firstTime", false);
            prefsEditor.putString("pkgName", prefs.getString("pkgName", "") + "," + packageNames.get(position) + ",");
            prefsEditor.apply();

            holder.lockSwitch.setChecked(true);
            selectedStates[position] = true;
        }

        holder.appNameText.setText(labels.get(position));
        holder.appIcon.setImageDrawable(icons.get(position));
    }

    /**
     * Holds the row's name label, icon and lock switch, each looked up once per inflated row.
     */
    protected static class AppLockHolder extends RecyclerView.ViewHolder {
        TextView appNameText;
        ImageView appIcon;
        SwitchCompat lockSwitch;

        public AppLockHolder(View view) {
            super(view);
            appNameText = view.findViewById(R.id.tv_app_name);
            appIcon = view.findViewById(R.id.iv_appicon);
            lockSwitch = view.findViewById(R.id.switch1);
        }
    }
}
