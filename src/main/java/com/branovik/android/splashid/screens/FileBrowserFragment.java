/*
 * Fragment-based file picker in which each folder level is a FileBrowserFragment built by
 * newInstance, and tapping a subfolder pushes a new level onto the back stack under the tag
 * "manageInfoList". A valid file pick hands the path to a ManageListFragment tagged "manage",
 * while in export mode the done menu hands the current folder to an ExportFragment tagged
 * "export". After either, the static mQuit flag is set and the back stack is popped. A browser
 * level whose activity-created callback runs again while mQuit is set pops itself too, unwinding
 * the browser levels. Listing, sorting and the root entries follow the same rules as FileBrowser.
 */
package com.branovik.android.splashid.screens;

import android.content.Context;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.utils.FileUtils;
import com.splashidandroid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowserFragment extends Fragment {
    private String SDCARD = "SD card";
    private String INTERNAL = "internal";
    private ArrayList<FileInfo> mFileList = new ArrayList<FileInfo>();
    private static Drawable ICON_FOLDER, ICON_FILE;

    private String mCurrentPath = null;

    private ListView mListView = null;
    private boolean bSelectFolder = false;
    private boolean mIsExport = false;
    private boolean mIsImport = false;
    private boolean mShowDoneMenu = false;
    protected boolean paused = false;

    /**
     * Static, so it is shared by every browser level; while it is true, onActivityCreated pops the
     * back stack.
     */
    public static boolean mQuit;

    /**
     * Directories first, then names compared in lower case, so case alone does not split the
     * order.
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
     * One list row; name is a bare file name or a root label, and the full path is rebuilt from
     * mCurrentPath when the row is used.
     */
    class FileInfo implements Comparable<FileInfo>{
        String name;
        boolean directory;
        Drawable icon;

        FileInfo(String Name, Drawable Icon, boolean Directory)
        {
            name = Name;
            icon = Icon;
            directory = Directory;
        }

        /**
         * Uppercases a name only when it starts with an ASCII letter and otherwise compares it as
         * written; a null or empty name counts as "". For example "apple" against "Banana"
         * compares "APPLE" with "BANANA" and is negative, while "_x" against "a" compares "_x"
         * with "A" and is positive because '_' sorts after 'A'. onCreateView sorts with
         * fileNameComparator, not with this method.
         */
        @Override
        public int compareTo(FileInfo another) {

            String strComp1 = "";
            String strComp2 = "";
            if(name != null && name.length() > 0)
            {
                strComp1 = name;
                if (name.charAt(0) >= 'a'  && name.charAt(0) <= 'z' ||
                        name.charAt(0) >= 'A'  && name.charAt(0) <= 'Z')
                    strComp1 = name.toUpperCase();
            }
            if (another != null && another.name != null && another.name.length() > 0) {
                strComp2 = another.name;
                if (another.name.charAt(0) >= 'a'  && another.name.charAt(0) <= 'z' ||
                        another.name.charAt(0) >= 'A'  && another.name.charAt(0) <= 'Z')
                    strComp2 = another.name.toUpperCase();
            }
            return strComp1.compareTo(strComp2);
        }
    }

    class FileInfoAdapter extends ArrayAdapter<FileInfo>	{
        public FileInfoAdapter(Context context, int textViewResourceId, List<FileInfo> objects)	{
            super(context, textViewResourceId, objects);
        }

        /**
         * Reuses the recycled row and shades the checked row gray; this relies on mListView being
         * assigned in onCreateView before the adapter is attached.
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
            // At the root the two labels map to storage directories; any other row is appended to
            // mCurrentPath.
            FileInfo fInfo = (FileInfo)mListView.getItemAtPosition(position);
            String tmpPath = null;
            if (TextUtils.isEmpty(mCurrentPath) && INTERNAL.equals(fInfo.name)) {
                tmpPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else if (TextUtils.isEmpty(mCurrentPath) && SDCARD.equals(fInfo.name)) {
                tmpPath = FileUtils.getFileDirectory().getAbsolutePath();
            } else {
                tmpPath = mCurrentPath + "/" + fInfo.name;
            }

            // Subfolders open as a new browser level with the same mode flags, pushed under the
            // tag that a later pick checks for.
            if (new File(tmpPath).isDirectory()) {
                FileBrowserFragment fragment = FileBrowserFragment.newInstance(tmpPath, bSelectFolder, mIsExport, mIsImport);
                showFragment(fragment, "manageInfoList");
            } else if (!mIsExport && position != -1){
                // Refuses non-files, every file in select-folder mode, and in import mode any name
                // not ending in .vid, .vid.zip, .svid or .svid.zip.
                if (!new File(tmpPath).isFile() || bSelectFolder ||
                        (mIsImport && !(mIsImport && (tmpPath.endsWith(".vid") || tmpPath.endsWith(".vid.zip") || tmpPath.endsWith(".svid") || tmpPath.endsWith(".svid.zip"))))) {
                    Toast.makeText(getActivity(), "Selected file is invalid", Toast.LENGTH_SHORT).show();
                } else {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // The pick goes through only when the top back stack entry is tagged
                    // "manageInfoList". In that case the path goes to the "manage" fragment, mQuit
                    // is set, and the first pop starts unwinding the browser levels.
                    String backStateName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                    if (backStateName != null && backStateName.equals("manageInfoList")) {
                        mQuit = true;
                        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("manage");
                        if (fragment!=null && fragment instanceof ManageListFragment)
                            ((ManageListFragment) fragment).setFilePath(tmpPath);
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            }
        }
    };

    public FileBrowserFragment()	{
        super();
    }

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
     * Packs the folder and the mode flags into arguments that onCreateView reads; a null path
     * gives the root screen with the storage entries.
     */
    public static FileBrowserFragment newInstance(String path, boolean selectFolder, boolean isExport, boolean isImport) {
        FileBrowserFragment f = new FileBrowserFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putBoolean("select_folder", selectFolder);
        args.putBoolean("isExport", isExport);
        args.putBoolean("isImport", isImport);

        f.setArguments(args);

        return f;
    }

    /**
     * In two-pane layouts the fragment replaces the fl_recorddetails pane and is recorded on the
     * back stack under tag; otherwise placement is handed to HomeScreenActivity.goToFileBrowser,
     * so the host activity must be a HomeScreenActivity.
     */
    void showFragment(Fragment fragment, String tag) {
        if (isTwoPane) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // Replace the contents of the container with the new fragment
            fragmentTransaction.replace(R.id.fl_recorddetails, fragment);
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
        } else {
            ((HomeScreenActivity) getActivity()).goToFileBrowser(fragment, tag);
        }
    }

    /**
     * Set in onActivityCreated from whether the fl_recorddetails view exists and is visible;
     * showFragment reads it.
     */
    boolean isTwoPane = false;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When HomeScreenActivity.STR_PWD is null, the fragment removes itself and returns early,
        // which skips pane detection and the mQuit check.
        if (HomeScreenActivity.STR_PWD == null) {
            FragmentTransaction fragmentTransaction =  getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commit();
            return;
        }

        View fl_recorddetails = getActivity().findViewById(R.id.fl_recorddetails);
        isTwoPane = (fl_recorddetails!=null && fl_recorddetails.getVisibility()==View.VISIBLE);

        // A level that is shown again after a pick pops itself, so the unwinding goes on one
        // browser level at a time.
        if (mQuit)
            getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The done menu is added only in export mode below the root, where there is a folder path
        // to return.
        if (mIsExport && mCurrentPath!=null)
            inflater.inflate(R.menu.done_menu, menu);
        else
            super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.screen_filebrowser, null);

        // Built fresh because onCreateView runs again when a level returns from the back stack;
        // keeping the old list would add every entry a second time.
        mFileList = new ArrayList<FileInfo>();
        mCurrentPath = getArguments().getString("path");
        bSelectFolder = getArguments().getBoolean("select_folder", false);
        mIsExport = getArguments().getBoolean("isExport",false);
        mIsImport = getArguments().getBoolean("isImport",false);
        loadIcons();

        // With no path, only the storage roots are listed, and the second root is added only when
        // external storage is mounted, read-only included.
        if (TextUtils.isEmpty(mCurrentPath)) {
            mFileList.add(new FileInfo(INTERNAL, ICON_FOLDER, true));
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ||
                    Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY))
                mFileList.add(new FileInfo(SDCARD, ICON_FOLDER, true));
        } else {
            // listFiles returns null when the path cannot be listed, which leaves the list empty;
            // in select-folder mode files are skipped.
            File[]	files = new File(mCurrentPath).listFiles();
            if (files != null)	{
                for(int i=0;i<files.length;++i) {
                    Drawable icon = getIcon(files[i]);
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
            View btn = view.findViewById(R.id.btn_done);
            btn.setVisibility(View.GONE);
        }


        TextView tv = (TextView) view.findViewById(R.id.tv_path);
        tv.setText(mCurrentPath);

        // Sorted after all rows are added, so directories come first whatever order listFiles
        // returned.
        Collections.sort(mFileList, fileNameComparator);

        FileInfoAdapter adapter = new FileInfoAdapter(getActivity(), 0, mFileList);
        // Assigned before the adapter is attached, because getView reads its checked position.
        mListView = (ListView)view.findViewById(R.id.lv_filelist);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(itemClickListener);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Sends the folder being shown to the "export" fragment and unwinds like a file pick, but
        // only when the top back stack entry is a browser level; in every case the item counts as
        // handled.
        if (id == R.id.action_done) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            String backStateName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            if (backStateName != null && backStateName.equals("manageInfoList")) {
                mQuit = true;
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("export");
                if (fragment!=null && fragment instanceof ExportFragment)
                    ((ExportFragment) fragment).setFilePath(mCurrentPath);
                getActivity().getSupportFragmentManager().popBackStack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
