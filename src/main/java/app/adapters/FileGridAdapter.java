/*
 * Shows files as image thumbnails in a grid with a BaseAdapter, with a tick on selected cells, a
 * play icon for video and an eye icon for files kept in the hidden folder. Selection is kept as a
 * list of positions that toggleSelection and selectAll change; each call redraws the grid and
 * hands the list back to the caller. setFiles swaps the data set and clears the selection, because
 * the stored positions refer to the old list.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import the.hexcoders.whatsdelete.pro.R;

public class FileGridAdapter extends BaseAdapter {
    private Context context; //context
    private ArrayList<File> files; //data set
    private int count; //size of data set
    private LayoutInflater inflater;
    /**
     * Positions, not files, are stored, so they are only valid for the current files list.
     */
    private List<Integer> selectedPositions = new ArrayList<>();
    /**
     * Decides the play icon in getView: 1 always shows it, 3 shows it only for names containing
     * ".mp4", and any other value leaves it as it is.
     */
    private int filterType;

    public FileGridAdapter(Context context, ArrayList<File> files, int filterType){
        this.context = context;
        this.files = files;
        this.filterType = filterType;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.count = files.size();
        Log.e("FilesListSize", "" + count);
    }

    private void updateCount(){
        this.count = files.size();
        this.notifyDataSetChanged();
    }

    public File getItem(int position) {
        return files.get(position);
    }

    public List<Integer> toggleSelection(int position) {
        // The cast to Integer makes remove take the value to drop, not an index; without it,
        // position 7 would remove the eighth entry or throw.
        if(selectedPositions.contains(position)) selectedPositions.remove((Integer) position);
        else selectedPositions.add(position);
        this.notifyDataSetChanged();
        return selectedPositions;
    }

    public void setFiles(ArrayList<File> files) {
        this.files = files;
        // A fresh list replaces the old selection, so a list the caller got earlier no longer
        // changes.
        selectedPositions = new ArrayList<>();
        updateCount();
    }

    public List<Integer> selectAll(){
        selectedPositions = new ArrayList<>();
        // Selects positions 0 to getCount() - 1, so with 4 files the list is [0, 1, 2, 3].
        for(int i = 0; i < getCount(); i++) selectedPositions.add(i);
        this.notifyDataSetChanged();
        return selectedPositions;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        // Only a null view is inflated; a recycled cell is reused and every indicator below is set
        // again.
        if(view == null){
            view = inflater.inflate(R.layout.grid_view_item, null);
        }
        final ImageView ivGridImage = view.findViewById(R.id.iv_grid);
        final ImageView ivGridPlay = view.findViewById(R.id.iv_grid_play);
        final ImageView selected = view.findViewById(R.id.iv_selection);
        final ImageView hidden = view.findViewById(R.id.iv_hidden_eye);

        if(selectedPositions.contains(position)) selected.setVisibility(View.VISIBLE);
        else selected.setVisibility(View.GONE);

            if(filterType == 1){
                ivGridPlay.setVisibility(View.VISIBLE);
            }else if(filterType == 3){
                String filename = files.get(position).getName();
                if(filename.contains(".mp4")){
                    ivGridPlay.setVisibility(View.VISIBLE);
                }else{
                    ivGridPlay.setVisibility(View.GONE);
                }
            }

            // Files whose path contains the hidden WhatsDelete folder get the eye icon.
            if(files.get(position).getPath().contains("/WhatsDelete/.WhatsDelete"))
                hidden.setVisibility(View.VISIBLE);
            else hidden.setVisibility(View.GONE);
        // Glide loads the file itself, so an image and a video's frame both go through the same
        // call.
        Glide.with(context).load(files.get(position)).into(ivGridImage);

        return view;
    }
}
