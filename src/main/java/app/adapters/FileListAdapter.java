/*
 * Shows files as rows in a BaseAdapter list with a colored type label, a size in KB, MB or GB, a
 * selection tick and an eye icon for files kept in the hidden folder. Selection is kept as
 * positions, changed by toggleSelection and selectAll; each call redraws the list and returns that
 * list to the caller. getCount reports the count cached by the constructor and by setFiles, so a
 * new data set has to go through setFiles for the list to see its size; setFiles also clears the
 * selection, since the old positions no longer fit.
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import the.hexcoders.whatsdelete.pro.R;

public class FileListAdapter extends BaseAdapter {
    private Context context; //context
    private ArrayList<File> files; //data set
    /**
     * The size getCount reports; it is set only in the constructor and in updateCount.
     */
    private int count; //size of data set
    private LayoutInflater inflater;
    private List<Integer> selectedPositions = new ArrayList<>();

    public FileListAdapter(Context context, ArrayList<File> files){
        this.context = context;
        this.files = files;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.count = files.size();
        Log.e("FilesListSize", "" + count);
    }

    /**
     * Divides by binary units and shows two decimals: 1536 bytes gives "1.50 KB", 5242880 gives
     * "5.00 MB", and sizes under 1 MB, even zero, are shown in KB.
     */
    private String formatSize(long size) {
        String suffix = "";
        DecimalFormat precision = new DecimalFormat("0.00");
        if ((float) size < 1048576f) {
            float kb = (float) size / 1024;
            suffix = " KB";
            return precision.format(kb) + suffix;
        } else if ((float) size < 1073741824f) {
            float mb = (float) size / 1048576;
            suffix = " MB";
            return precision.format(mb) + suffix;
        } else if ((float) size < 1099511627776f) {
            float gb = (float) size / 1073741824;
            suffix = " GB";
            return precision.format(gb) + suffix;
        }

        // A size of 1 TB or more fits no branch and gives an empty label.
        return "";
    }

    private void updateCount(){
        this.count = files.size();
        this.notifyDataSetChanged();
    }

    public File getItem(int position) {
        return files.get(position);

    }

    public List<Integer> toggleSelection(int position) {
        // The cast to Integer makes remove drop the value, not the element at that index.
        if(selectedPositions.contains(position)) selectedPositions.remove((Integer) position);
        else selectedPositions.add(position);
        this.notifyDataSetChanged();
        return selectedPositions;
    }

    public void setFiles(ArrayList<File> files) {
        this.files = files;
        selectedPositions = new ArrayList<>();
        updateCount();
    }

    public List<Integer> selectAll(){
        selectedPositions = new ArrayList<>();
        // With 3 rows the selection becomes [0, 1, 2]; a fresh list is built, so a list returned
        // earlier is left as it was.
        for(int i = 0; i < getCount(); i++) selectedPositions.add(i);
        this.notifyDataSetChanged();
        return selectedPositions;
    }

    @Override
    public int getCount() {

        return count;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // A recycled row is reused; every text, color and visibility below is set again so it
        // doesn't keep an earlier file's look.
        if(view == null){
            view = inflater.inflate(R.layout.rowfordocumentactivity, null);
        }

        final ImageView imageViewIcon = view.findViewById(R.id.iv_file_icon);
        final ImageView imageViewHidden = view.findViewById(R.id.iv_hidden_eye);
        final TextView textViewName = view.findViewById(R.id.txt_file_name);
        final TextView textViewType = view.findViewById(R.id.txt_file_type);
        final TextView textViewSize = view.findViewById(R.id.txt_file_size);
        final ImageView selected = view.findViewById(R.id.iv_selection);

        if(selectedPositions.contains(position)) selected.setVisibility(View.VISIBLE);
        else selected.setVisibility(View.GONE);

            try {
                String fileName = files.get(position).getName();
                // The text after the last dot is the extension; "report.pdf" gives "pdf", and a
                // name with no dot gives the whole name, because lastIndexOf returns -1.
                String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                // The checks use contains and run in this order, so the first matching kind wins;
                // "docx" must appear for the DOC label, and a plain ".doc" falls through to OTHER.
                if (extension.contains("pdf")) {
                    textViewType.setText("PDF File");
                    imageViewIcon.setColorFilter((context.getResources().getColor(R.color.pdf_color)));
                    textViewType.setTextColor((context.getResources().getColor(R.color.pdf_color)));
                } else if (extension.contains("docx")) {
                    textViewType.setText("DOC File");
                    imageViewIcon.setColorFilter((context.getResources().getColor(R.color.doc_color)));
                    textViewType.setTextColor((context.getResources().getColor(R.color.doc_color)));
                } else if (extension.contains("zip")) {
                    textViewType.setText("ZIP File");
                    imageViewIcon.setColorFilter((context.getResources().getColor(R.color.zip_color)));
                    textViewType.setTextColor((context.getResources().getColor(R.color.zip_color)));
                } else if (extension.contains("rar")) {
                    textViewType.setText("RAR File");
                    imageViewIcon.setColorFilter((context.getResources().getColor(R.color.rar_color)));
                    textViewType.setTextColor((context.getResources().getColor(R.color.rar_color)));
                } else if (extension.contains("apk")) {
                    textViewType.setText("APK File");
                    imageViewIcon.setColorFilter((context.getResources().getColor(R.color.apk_color)));
                    textViewType.setTextColor((context.getResources().getColor(R.color.apk_color)));
                } else {
                    textViewType.setText("OTHER File");
                    imageViewIcon.setColorFilter((context.getResources().getColor(R.color.f_color)));
                    textViewType.setTextColor((context.getResources().getColor(R.color.f_color)));
                }
                textViewName.setText(files.get(position).getName());
            }catch (Exception e){
                Toast.makeText(context, "Something Went Wrong", Toast.LENGTH_SHORT).show();
            }

        // File.length gives 0 for a file that no longer exists, so the row then shows "0.00 KB".
        textViewSize.setText(formatSize(files.get(position).getAbsoluteFile().length()));

            // Files whose path contains the hidden WhatsDelete folder get the eye icon.
            if(files.get(position).getPath().contains("/WhatsDelete/.WhatsDelete"))
                imageViewHidden.setVisibility(View.VISIBLE);
            else imageViewHidden.setVisibility(View.GONE);


        return view;
    }
}
