/*
 * Lets the user pick a file or folder by walking storage one directory per activity instance, and
 * returns the chosen path as the "filepath" extra. Each instance reads its folder and its mode
 * flags (select_folder, isExport, isImport) from the launching intent, lists that folder with
 * directories first, and starts a new instance for any subfolder tapped. A pick made in a nested
 * instance finishes it with RESULT_OK, and onActivityResult in each parent forwards that result
 * and finishes in turn, so the whole chain closes. With no path given, the list holds only the
 * storage root entries instead of a directory listing.
 */
package com.branovik.android.splashid.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovik.android.splashid.utils.FileUtils;
import com.splashidandroid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowser extends LockBaseActivity {
    private String SDCARD = "SD card";
    private String INTERNAL = "internal";
    private ArrayList<FileInfo> mFileList = new ArrayList<FileInfo>();
    /**
     * Static, so every instance shares these drawables; loadIcons fills each one only while it is
     * still null.
     */
    private static Drawable ICON_FOLDER, ICON_FILE;

    /**
     * Folder this screen lists; null or empty marks the root screen that holds the storage
     * entries.
     */
    private String mCurrentPath = null;

    private ListView mListView = null;
    private boolean bSelectFolder = false;
    private boolean mIsExport = false;
    private boolean mIsImport = false;
    private boolean mShowDoneMenu = false;
    protected boolean paused = false;

    /**
     * Puts directories before files and orders names within each group ignoring case; for example
     * a folder "b", a file "A" and a folder "a" sort as "a", "b", "A".
     */
    public static Comparator<FileInfo> fileNameComparator = new Comparator<FileInfo>() {
        @Override
        public int compare(FileInfo file1, FileInfo file2) {
            if (file1.directory && !file2.directory)	{
                return -1;
            }

            if (file1.directory == file2.directory)	{
                return file1.name.toLowerCase().compareTo(file2.name.toLowerCase());
            } else if (!file1.directory && file2.directory)	{
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * One list row; name is a bare file name or a root label, never a full path, so the full path
     * is rebuilt from mCurrentPath whenever a row is used.
     */
    class FileInfo {
        String name;
        boolean directory;
        Drawable icon;

        FileInfo(String Name, Drawable Icon, boolean Directory)
        {
            name = Name;
            icon = Icon;
            directory = Directory;
        }
    }

    class FileInfoAdapter extends ArrayAdapter<FileInfo>	{
        public FileInfoAdapter(Context context, int textViewResourceId, List<FileInfo> objects)	{
            super(context, textViewResourceId, objects);
        }

        /**
         * Reuses the recycled row when one is passed, and shades the row checked in mListView gray
         * so the single-choice selection stays visible while rows are recycled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)	{
            if(convertView ==null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                convertView = (View)layoutInflater.inflate(R.layout.item_icon_text, null);
            }

            FileInfo mfinfo =  getItem(position);
            ImageView iv = (ImageView)convertView.findViewById(R.id.iv_icon);
            iv.setImageDrawable(mfinfo.icon);

            TextView tv = (TextView)convertView.findViewById(R.id.tv_text);
            tv.setText(mfinfo.name);

            if (mListView.getCheckedItemPosition() == position)
                convertView.setBackgroundColor(Color.LTGRAY);
            else
                convertView.setBackgroundColor(Color.TRANSPARENT);

            return convertView;
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {
            // Turns the tapped row into a full path; for example mCurrentPath "/data" and row
            // "notes" give "/data/notes".
            FileInfo fInfo = (FileInfo)mListView.getItemAtPosition(position);
            String tmpPath = null;
            // These names mark the two root entries that are built when no path was given.
            // Choosing one opens that storage root instead of appending to the current path.
            if (TextUtils.isEmpty(mCurrentPath) && INTERNAL.equals(fInfo.name)) {
                tmpPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else if (TextUtils.isEmpty(mCurrentPath) && SDCARD.equals(fInfo.name)) {
                tmpPath = FileUtils.getFileDirectory().getAbsolutePath();
            } else {
                tmpPath = mCurrentPath + "/" + fInfo.name;
            }

            // Folders open a new browser carrying the same mode flags, started for a result so
            // that a pick made deeper comes back through onActivityResult.
            if (new File(tmpPath).isDirectory()) {
                Intent intent = new Intent(FileBrowser.this, FileBrowser.class);
                intent.putExtra("path", tmpPath);
                intent.putExtra("isExport", mIsExport);
                intent.putExtra("isImport", mIsImport);
                intent.putExtra("select_folder", bSelectFolder);
                startActivityForResult(intent, 0);
            } else if (!mIsExport && position != -1){
                // Refuses anything that is not a regular file, every file in select-folder mode,
                // and in import mode any name not ending in .vid, .vid.zip, .svid or .svid.zip;
                // for example importing "a.svid.zip" passes while "a.txt" shows the toast.
                if (!new File(tmpPath).isFile() || bSelectFolder ||
                        (mIsImport && !(mIsImport && (tmpPath.endsWith(".vid") || tmpPath.endsWith(".vid.zip") || tmpPath.endsWith(".svid") || tmpPath.endsWith(".svid.zip"))))) {
                    Toast.makeText(FileBrowser.this, "Selected file is invalid", Toast.LENGTH_SHORT).show();
                } else {
                    Intent ret_intent = new Intent();
                    ret_intent.putExtra("filepath", tmpPath);
                    setResult(Activity.RESULT_OK, ret_intent);
                    finish();
                }
            }
        }
    };

    public FileBrowser()	{
        super();
    }

    /**
     * Returns one of the cached icons, so loadIcons has to run first or the row gets a null
     * drawable.
     */
    private Drawable getIcon(File f)	{
        if(f.isDirectory())	{
            return (ICON_FOLDER);
        } else {
            return (ICON_FILE);
        }
    }

    private void loadIcons()	{
        if(ICON_FOLDER==null)	{
            Resources res = getResources();
            ICON_FOLDER = res.getDrawable(R.drawable.ic_folder);
        }

        if(ICON_FILE==null)	{
            Resources res = getResources();
            ICON_FILE = res.getDrawable(R.drawable.ic_file);
        }
    }

    /**
     * Passes a child's RESULT_OK upward and finishes, so a choice travels through every open
     * browser. A "result" extra other than "false" keeps this screen open, and a canceled child,
     * such as one closed with back, leaves this level showing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getStringExtra("result") != null) {
            String return_result = intent.getStringExtra("result");
            if (return_result != null && return_result.equals("false")) {
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /**
     * Returns the checked row's path, or the current folder when nothing is checked. At the root a
     * checked storage entry is mapped to its directory, and otherwise at "/data" with "notes"
     * checked the result is "/data/notes".
     */
    public void onClickDone(View v) {
        String strPath = mCurrentPath;
        int position = mListView.getCheckedItemPosition();
        String strFileName = null;
        if (position != ListView.INVALID_POSITION) {
            FileInfo fInfo = (FileInfo)mListView.getItemAtPosition(position);
            strFileName = fInfo.name;
            // At the root, a checked storage entry stands for its folder, as in itemClickListener.
            if (TextUtils.isEmpty(mCurrentPath))
                strPath = (INTERNAL.equals(strFileName) ? Environment.getExternalStorageDirectory() : FileUtils.getFileDirectory()).getAbsolutePath();
            else
                strPath = mCurrentPath + "/" + strFileName;
        }
        Intent intent = new Intent();
        intent.putExtra("filepath", strPath);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.screen_filebrowser);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Default outcome, so leaving with back or home reports RESULT_CANCELED and the parent
        // browser stays open.
        setResult(RESULT_CANCELED);

        mCurrentPath = getIntent().getStringExtra("path");
        bSelectFolder = getIntent().getBooleanExtra("select_folder",false);
        mIsExport = getIntent().getBooleanExtra("isExport",false);
        mIsImport = getIntent().getBooleanExtra("isImport",false);
        loadIcons();

        if (TextUtils.isEmpty(mCurrentPath)) {
            mFileList.add(new FileInfo(INTERNAL, ICON_FOLDER, true));
            // The second root entry is added only when external storage is mounted, read-only
            // included.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ||
                    Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY))
                mFileList.add(new FileInfo(SDCARD, ICON_FOLDER, true));
        } else {
            // listFiles returns null when the path cannot be listed as a directory, which leaves
            // the list empty.
            File[]	files = new File(mCurrentPath).listFiles();
            if (files != null)	{
                for(int i=0;i<files.length;++i) {
                    Drawable icon = getIcon(files[i]);
                    // In select-folder mode files are left out, so only folders can be chosen.
                    if (bSelectFolder) {
                        if (files[i].isDirectory()) {
                            mFileList.add(new FileInfo(files[i].getName(), icon, true));
                        }
                    } else
                        mFileList.add(new FileInfo(files[i].getName(), icon, files[i].isDirectory()));
                }
            }
        }

        // The done button is shown only for folder selection.
        if (!bSelectFolder) {
            View btn = findViewById(R.id.btn_done);
            btn.setVisibility(View.GONE);
        }


        TextView	tv = (TextView)findViewById(R.id.tv_path);
        tv.setText(mCurrentPath);

        Collections.sort(mFileList, fileNameComparator);

        FileInfoAdapter adapter = new FileInfoAdapter(FileBrowser.this, 0, mFileList);
        // mListView must be assigned before the adapter is attached, because getView reads its
        // checked position.
        mListView = (ListView)findViewById(R.id.lv_filelist);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The done menu appears only in export mode below the root, where there is a folder path
        // to return.
        if (mIsExport && mCurrentPath!=null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.done_menu, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        // Home finishes with whatever result is currently set, which is RESULT_CANCELED unless a
        // pick has already set another.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_done) {
            // Returns the folder being shown as the export target.
            Intent intent = new Intent();
            intent.putExtra("filepath", mCurrentPath);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
