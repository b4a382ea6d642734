/*
 * Browses folders in a list and returns the chosen file. onCreate reads the extension filter and
 * the start folder, then show fills two aligned lists for a folder: files in the activity and the
 * row names in a new adapter. A tap looks up its position in files and either calls show again for
 * a folder or ends the activity with the file's path.
 */
package com.zallalio.filedialog;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Picks a file. It opens at the START_PATH extra and lists "../" (up), the folders, and the files
 * whose extension is one of the FORMAT_FILTER extra. A folder is opened; a file is returned with
 * RESULT_OK under RESULT_PATH.
 */
public class FileDialog extends ListActivity {

    public static final String START_PATH = "START_PATH";
    public static final String FORMAT_FILTER = "FORMAT_FILTER";
    public static final String RESULT_PATH = "RESULT_PATH";

    private static final String UP = "../";

    private List<String> formats;
    /**
     * Row i of the list shows names[i] and holds files[i], so a tap's position indexes this list
     * directly; both must be filled in the same order.
     */
    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formats = Arrays.asList(getIntent().getStringArrayExtra(FORMAT_FILTER));
        show(new File(getIntent().getStringExtra(START_PATH)));
    }

    private void show(File dir) {
        setTitle(dir.getPath());
        files.clear();
        List<String> names = new ArrayList<>();
        // A root folder has no parent and gets no up row; anywhere else the parent is row 0.
        if (dir.getParentFile() != null) {
            files.add(dir.getParentFile());
            names.add(UP);
        }
        // listFiles gives null for a folder that cannot be read, which leaves only the up row.
        File[] content = dir.listFiles();
        if (content != null) {
            Arrays.sort(content);
            // Two passes over one sorted array put every folder before any file.
            for (File f : content)
                if (f.isDirectory()) {
                    files.add(f);
                    names.add(f.getName() + "/");
                }
            for (File f : content)
                if (f.isFile() && accepted(f.getName())) {
                    files.add(f);
                    names.add(f.getName());
                }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private boolean accepted(String name) {
        // The extension after the last dot is lowercased, so "Live.M3U" gives "m3u" and "a.tar.gz"
        // gives "gz"; a name without a dot is refused, and only lowercase filter entries can
        // match.
        int dot = name.lastIndexOf('.');
        return dot != -1 && formats.contains(name.substring(dot + 1).toLowerCase(Locale.US));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The up row holds the parent, which is a folder, so tapping it calls show.
        File f = files.get(position);
        if (f.isDirectory()) {
            show(f);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, f.getPath()));
            finish();
        }
    }
}
