/*
 * Renders a list of records whose header rows are built here, and lets the user favorite or
 * multi-select rows. Whenever a record list is supplied, groupRecords runs for the current
 * sortType. It inserts synthetic header records whenever the grouping key changes, and getView
 * draws those headers differently from data rows. In edit mode, checkboxes feed mDuids through
 * checkListener. selectAll rebuilds mDuids, and the list fragment's "Select All" label is kept in
 * step with it. Tapping the star flips the record's flag, saves it to the local database, sends it
 * to the web service and asks the fragment to refresh its counts.
 */
package com.branovik.android.splashid.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gdata.util.common.util.Base64;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.screens.RecordListFragment;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/****************************************************************************
 * Class:        RecordsAdapter                                              *
 * Description:  Adapter class on collection of data records to be rendered  *
 *               as list data. This list defines various portions of list    *
 *               like listItem views, section header views etc.              *
 ****************************************************************************/
public class RecordsAdapter extends BaseAdapter {
    /**
     * Holds SplashIDRecord objects. After groupRecords runs, it also holds the inserted header
     * records, so getCount counts header rows too.
     */
    ArrayList records = null;
    ArrayList types = null;
    LayoutInflater inflater = null;
    Context context = null;
    int sortType = 0;
    boolean editMode = false;
    /**
     * Duids of the checked records, with no duplicates. It is created lazily by checkListener or
     * selectAll and read by getView to restore checkbox state on recycled rows.
     */
    public List<Long> mDuids = null;
    RecordListFragment listFragment = null;
    /**
     * Number of real records, taken before groupRecords adds headers. checkListener compares
     * mDuids against it to decide when every record is selected.
     */
    int recordCount = 0;
    /**
     * Adds or removes the checkbox's duid in mDuids. The contains checks mean repeated events for
     * the same state change nothing.
     */
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

            if (mDuids == null) {
                mDuids = new ArrayList<Long>();
            }

            // getView stores the record's duid as the checkbox tag before attaching this listener.
            Long duid = (Long) arg0.getTag();
            if (!arg1 && mDuids.contains(duid)) {
                mDuids.remove(duid);
            } else if (arg1 && !mDuids.contains(duid)) {
                mDuids.add(duid);
            }

            // Unchecking any box ends select-all. Checking the box that brings mDuids up to
            // recordCount turns select-all on. For example, with 3 records and 2 already checked,
            // checking the third sets the label to "Unselect All".
            if (!arg1 && mIsSelectAll == true) {
                mIsSelectAll = false;
                listFragment.mTvSelectAll.setText("Select All");
            } else if (arg1 && !mIsSelectAll && (mDuids.size() == recordCount)) {
                mIsSelectAll = true;
                listFragment.mTvSelectAll.setText("Unselect All");
            }
        }
    };

    /**
     * Tracks whether every record is selected. It mirrors the fragment's select-all label text.
     */
    public boolean mIsSelectAll = false;

    public RecordsAdapter(ArrayList<SplashIDRecord> records, ArrayList<SplashIDType> types, Context context, int sortType, boolean editMode,
            RecordListFragment mListFragment) {
        this.listFragment = mListFragment;
        this.records = records;
        this.types = types;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.sortType = sortType;
        this.editMode = editMode;

        if (records != null) {
            recordCount = records.size();
        }
        // groupRecords clears and refills the same ArrayList the caller passed in, so the caller's
        // list also gains the header rows.
        groupRecords(sortType);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    /**
     * Maps an epoch time in seconds to a section label. The checks run in order: today, yesterday,
     * within 7 days, within 14 days, this month, last month, this year, older.
     */
    String dateSection(long epoch_date) {
        String display = "";

        // The input is in seconds, so it is scaled to milliseconds for Date.
        Date dateobj = new java.util.Date((long) epoch_date * 1000);

        Calendar entrydate = Calendar.getInstance();
        entrydate.setTime(dateobj);

        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        formatter.format(dateobj);

        Date todaydate = Calendar.getInstance().getTime();

        // Today means the same year, month and day of month as the current calendar.
        boolean istodaysrecord = (Calendar.getInstance().get(Calendar.YEAR) == entrydate.get(Calendar.YEAR)) && (Calendar.getInstance().get(Calendar.MONTH) == entrydate.get(Calendar.MONTH)) && (Calendar.getInstance().get(Calendar.DATE) == entrydate.get(Calendar.DATE));

        if (istodaysrecord) {
            display = "TODAY";
        } else {

            Calendar yesterdayscal = Calendar.getInstance();
            // Subtracting one DAY_OF_YEAR from now also crosses year boundaries. On January 1 this
            // gives December 31 of the previous year, which the YEAR check then matches.
            yesterdayscal.add(Calendar.DAY_OF_YEAR, -1);

            if (yesterdayscal.get(Calendar.YEAR) == entrydate.get(Calendar.YEAR) && yesterdayscal.get(Calendar.DAY_OF_YEAR) == entrydate.get(Calendar.DAY_OF_YEAR)) {
                display = "YESTERDAY";
            } else {

                // Whole days elapsed, truncated by integer division. An entry 36 hours old gives
                // 1, so it lands in THIS WEEK when it is not yesterday.
                long diff = (todaydate.getTime() - dateobj.getTime()) / (1000 * 60 * 60 * 24);

                if (diff > 0 && diff <= 7) {
                    display = "THIS WEEK";
                } else if (diff > 7 && diff <= 14) {
                    display = "LAST WEEK";
                } else {

                    if (Calendar.getInstance().get(Calendar.YEAR) == entrydate.get(Calendar.YEAR) && Calendar.getInstance().get(Calendar.MONTH) == entrydate.get(Calendar.MONTH)) {
                        display = "THIS MONTH";
                    } else if ((Calendar.getInstance().get(Calendar.YEAR) * 12 + Calendar.getInstance().get(Calendar.MONTH)) - 1 == (entrydate.get(Calendar.YEAR) * 12 + entrydate.get(Calendar.MONTH))) {
                        display = "LAST MONTH";
                    } else if (Calendar.getInstance().get(Calendar.YEAR) == entrydate.get(Calendar.YEAR)) {
                        display = "THIS YEAR";
                    } else if (Calendar.getInstance().get(Calendar.YEAR) > entrydate.get(Calendar.YEAR)) {
                        display = "OLDER";
                    }
                }
            }
        }

        // A time in a later year than now matches none of the branches and returns an empty
        // string. The empty string then becomes its own header text.
        return display;
    }

    /**
     * Resolves a record's type. A custom type is loaded from the types database handler; otherwise
     * the record's typeID is matched against each uid in types.
     */
    SplashIDType findType(SplashIDRecord item) {

        if (item.getHasCustomType() == 1)
            return (new SplashIDDatabaseHandler(context)).getTypesDBHandler().getType(item.getCustomtTypeID(), true);
        else
            for (int i = 0; i < types.size(); i++) {
                if (((SplashIDType) types.get(i)).getUid().equals(item.getTypeID())) {
                    return (SplashIDType) types.get(i);
                }
            }
        // When no uid matches, the last entry of types is used.
        return (SplashIDType) types.get(types.size() - 1);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Saves a favorite change: the record's flag first, then the local database, then the web
     * service, then a refresh of the fragment's smart view count.
     */
    void setFavorite(boolean isFavorite, String recordID, SplashIDRecord item, String uuid) {
        try {
            JSONObject json = new JSONObject();
            // The web payload carries both the duid and the "1"/"0" flag as Base64 of their string
            // bytes.
            json.put("recordId", Base64.encode((String.valueOf(item.getDuid()).getBytes())));
            json.put("favourite", Base64.encode(((isFavorite ? "1" : "0").getBytes())));
            item.setFlags(isFavorite ? 1 : 0);
            new SplashIDDatabaseHandler(context).getRecordsDBHandler().makeFavorite(uuid, item.getDuid(), isFavorite, true);
            // Any exception in these steps is only printed. The flag set on the item just before
            // them stays in place.
            new WebServiceManager().makeFavorite(context, json);
            listFragment.updateSmartViewCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so every view below must be reset for this position, not only
        // filled in.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.record_list_item, null);
        }

        TextView linelabel1 = (TextView) convertView.findViewById(R.id.tv_record_line1), linelabel2 = (TextView) convertView.findViewById(R.id.tv_record_line2), linelabel3 = (TextView) convertView.findViewById(R.id.tv_record_line3);
        ImageView icon = (ImageView) convertView.findViewById(R.id.iv_record_icon);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_records_list);

        LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.ll_record_data);

        TextView secondaryData = (TextView) convertView.findViewById(R.id.tv_text4);

        Bitmap bm = null;
        final ImageView favorite = (ImageView) convertView.findViewById(R.id.iv_favorite);
        // The star's tag holds the record for this position. The click handler reads the record
        // from the tag rather than from the position.
        favorite.setTag(records.get(position));
        favorite.setImageResource(((SplashIDRecord) records.get(position)).getFlags() == 1 ? R.drawable.ic_favorite : R.drawable.ic_unfavorite);
        favorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ImageView img = (ImageView) view;
                SplashIDRecord it = (SplashIDRecord) view.getTag();
                // Flips the current state: a flag of 1 becomes unfavorited, and any other value
                // becomes favorited.
                boolean isFav = it.getFlags() == 1 ? false : true;
                String type_id = it.getCategoryID();
                String uuid = SplashIDSharedPreferences.getUUID(context);
                it.setFlags(isFav ? 1 : 0);
                img.setTag(it);
                favorite.setImageResource(isFav ? R.drawable.ic_favorite : R.drawable.ic_unfavorite);
                setFavorite(isFav, type_id, it, uuid);
                // Tells the fragment the new state so a detail view showing the same duid can
                // update.
                listFragment.updateDetailsViewForFav(isFav, it.getDuid());
            }
        });

        // Header rows show only the secondary text with the section label and hide the record
        // layout and the star.
        if (((SplashIDRecord) records.get(position)).isHeader()) {
            secondaryData.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
            favorite.setVisibility(View.GONE);
            secondaryData.setText(((SplashIDRecord) records.get(position)).getDisplayTxt());
        } else {
            favorite.setVisibility(View.VISIBLE);

            // The listener is attached after the tag is set. The setChecked calls at the end of
            // this method therefore also pass through checkListener.
            if (editMode) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setTag(((SplashIDRecord) records.get(position)).duid);
                checkBox.setOnCheckedChangeListener(checkListener);
            } else {
                checkBox.setVisibility(View.GONE);
            }
            secondaryData.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            linelabel1.setText(((SplashIDRecord) records.get(position)).getValues()[0]);
            String line2 = ((SplashIDRecord) records.get(position)).getValues()[1];
            String line3 = ((SplashIDRecord) records.get(position)).getValues()[2];
            SplashIDType type = findType((SplashIDRecord) records.get(position));
            if (((type.getMask() >> 1) & 1) == 1 && !TextUtils.isEmpty(line2))
                linelabel2.setText("****");
            else
                linelabel2.setText(line2);
            if (((type.getMask() >> 2) & 1) == 1 && !TextUtils.isEmpty(line3))
                linelabel3.setText("****");
            else
                linelabel3.setText(line3);

            // Icon ids of 1000 and above refer to image files. Lower ids index the built-in
            // highiconMatrix.
            if (type.getIdIcon() >= 1000) {

                File bitmapFile;
                try {

                    // Icon files are looked up in the directory that contains the SQL database
                    // file.
                    bitmapFile = new File(new SplashIDDatabaseHandler(context).getSQLDBPath()).getParentFile();

                    File vaultDir = bitmapFile;

                    String fileName = null;
                    if (vaultDir.isDirectory()) {
                        String[] children = vaultDir.list();
                        for (int i = 0; i < children.length; i++) {

                            // A file matches by name when it is either "<id>.<anything>" or
                            // exactly "<id>". For id 1005, both "1005.png" and "1005" match. The
                            // first match in list order wins.
                            if (children[i].startsWith(type.getIdIcon() + ".")) {
                                fileName = children[i];
                                break;
                            }

                            if (children[i].equals(String.valueOf(type.getIdIcon()))) {
                                fileName = children[i];
                                break;
                            }
                        }
                    }

                    if (fileName != null) {
                        bitmapFile = new File(vaultDir.getPath() + "/" + fileName);
                        bm = BitmapFactory.decodeFile(bitmapFile.getPath());
                    } else {
                        // When no file matches, the first built-in icon is used. If the lookup
                        // throws, bm stays null and the icon is cleared.
                        bm = BitmapFactory.decodeResource(context.getResources(), SplashIDConstants.highiconMatrix[0]);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                int iconindex = type.getIdIcon();

                // Ids are clamped into 0..329 before indexing. For example, 500 becomes 329 and -3
                // becomes 0.
                if (type.getIdIcon() >= 330) {
                    iconindex = 329;
                } else if (type.getIdIcon() < 0) {
                    iconindex = 0;
                }

                bm = BitmapFactory.decodeResource(context.getResources(), SplashIDConstants.highiconMatrix[iconindex]);
            }
            convertView.requestLayout();
            icon.setImageBitmap(bm);
            // Restores the checked state from mDuids, so a recycled checkbox does not keep another
            // row's state.
            if (mDuids != null && mDuids.contains(((SplashIDRecord) records.get(position)).duid)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }
        return convertView;
    }

    /**
     * Rebuilds records with header rows for sort types 0, 1, 2, 3 and 7; any other sort type
     * leaves the list unchanged. A header is added each time the key differs from the previous
     * record's key, so a key that appears again after another key gets a second header.
     */
    void groupRecords(int sortType) {

        // sorted by name: headers by first letter
        if (sortType == 0) {
            // Example: "apple", "Avocado", "bob", "3d" become A, apple, Avocado, B, bob, #, 3d.
            ArrayList relist = new ArrayList();
            char prevchar = (char) (' ');

            for (int i = 0; i < records.size(); i++) {

                char curchar = ' ';

                // A missing record, missing values, or an empty first value keeps the blank
                // character, which falls into the "#" group.
                if ((records.get(i) != null) && ((SplashIDRecord) records.get(i)).getValues() != null && ((SplashIDRecord) records.get(i)).getValues().length > 0 && ((SplashIDRecord) records.get(i)).getValues()[0] != null && ((SplashIDRecord) records.get(i)).getValues()[0].length() > 0) {
                    curchar = ((SplashIDRecord) records.get(i)).getValues()[0].charAt(0);
                }

                // Only ASCII letters get their own header. They are upper-cased so "a" and "A"
                // share one.
                if ((curchar >= 'a' && curchar <= 'z') || (curchar >= 'A' && curchar <= 'Z')) {

                    curchar = String.valueOf(curchar).toUpperCase().charAt(0);

                    if (curchar != prevchar) {
                        SplashIDRecord temp = new SplashIDRecord();
                        temp.setAlphabet(String.valueOf(curchar));
                        temp.setHeader(true);
                        temp.setDisplayTxt(String.valueOf(curchar));
                        relist.add(temp);
                        prevchar = curchar;
                    }
                } else if (prevchar != '#') {
                    // All other first characters share a single "#" header for each consecutive
                    // run.
                    SplashIDRecord sp = new SplashIDRecord();
                    sp.setAlphabet("#");
                    sp.setHeader(true);
                    sp.setDisplayTxt("#");
                    relist.add(sp);
                    prevchar = '#';
                }

                relist.add(records.get(i));
            }

            // The list is refilled in place, so any other holder of this ArrayList sees the
            // grouped version.
            records.clear();
            records.addAll(relist);

            relist.clear();
        } else if (sortType == 1) {
            // headers by category name
            ArrayList relist = new ArrayList();
            // Starts empty, so the first record always gets a header unless its category is the
            // empty string.
            String prev = "";

            for (int i = 0; i < records.size(); i++) {

                String category = ((SplashIDRecord) records.get(i)).getCategoryName();

                if (!category.equals(prev)) {
                    SplashIDRecord sp = new SplashIDRecord();
                    sp.setAlphabet(category);
                    sp.setHeader(true);
                    sp.setDisplayTxt(category);
                    relist.add(sp);
                    prev = category;
                }
                relist.add(records.get(i));
            }

            records.clear();
            records.addAll(relist);

            relist.clear();
        } else if (sortType == 2) {
            // headers by type name

            ArrayList relist = new ArrayList();
            // Same run-based grouping as categories, keyed by type name.
            String prev = "";

            for (int i = 0; i < records.size(); i++) {

                String type = ((SplashIDRecord) records.get(i)).getTypeName();

                if (!type.equals(prev)) {
                    SplashIDRecord sp = new SplashIDRecord();
                    sp.setAlphabet(type);
                    sp.setHeader(true);
                    sp.setDisplayTxt(type);
                    relist.add(sp);
                    prev = type;
                }
                relist.add(records.get(i));
            }

            records.clear();
            records.addAll(relist);

            relist.clear();
        } else if (sortType == 3) {
            // headers by modification date section, read from values[9]

            ArrayList relist = new ArrayList();
            // Records are grouped by the dateSection label of their modification time, stored in
            // values[9].
            String prev = "";

            for (int i = 0; i < records.size(); i++) {

                long epoch = 0;

                try {
                    if (((SplashIDRecord) records.get(i)).values != null && ((SplashIDRecord) records.get(i)).values.length >= 10 && ((SplashIDRecord) records.get(i)).values[9] != null) {
                        String time = ((SplashIDRecord) records.get(i)).values[9];
                        // The stored text is parsed with pattern "yyyy-MM-dd HH:mm:ss Z" and
                        // converted to seconds. A missing or unparsable value leaves epoch at 0,
                        // which dateSection places in OLDER.
                        epoch = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(time).getTime();
                        epoch = (epoch / 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String dispCat = dateSection(epoch);

                if (!dispCat.equals(prev)) {
                    SplashIDRecord sp = new SplashIDRecord();
                    sp.setAlphabet(dispCat);
                    sp.setHeader(true);
                    sp.setDisplayTxt(dispCat);
                    relist.add(sp);
                    prev = dispCat;
                }
                relist.add(records.get(i));
            }

            records.clear();
            records.addAll(relist);

            relist.clear();

        } else if (sortType == 7) {
            // headers by first letter
            ArrayList relist = new ArrayList();
            // Same first-letter grouping as sort type 0.
            char prevchar = (char) (' ');

            for (int i = 0; i < records.size(); i++) {

                char curchar = ' ';

                if (((SplashIDRecord) records.get(i)).getValues()[0].length() > 0) {
                    curchar = ((SplashIDRecord) records.get(i)).getValues()[0].charAt(0);
                }

                if ((curchar >= 'a' && curchar <= 'z') || (curchar >= 'A' && curchar <= 'Z')) {

                    curchar = String.valueOf(curchar).toUpperCase().charAt(0);

                    if (curchar != prevchar) {
                        SplashIDRecord temp = new SplashIDRecord();
                        temp.setAlphabet(String.valueOf(curchar));
                        temp.setHeader(true);
                        temp.setDisplayTxt(String.valueOf(curchar));
                        relist.add(temp);
                        prevchar = curchar;
                    }
                } else if (prevchar != '#') {
                    SplashIDRecord sp = new SplashIDRecord();
                    sp.setAlphabet("#");
                    sp.setHeader(true);
                    sp.setDisplayTxt("#");
                    relist.add(sp);
                    prevchar = '#';
                }

                relist.add(records.get(i));
            }

            records.clear();
            records.addAll(relist);

            relist.clear();
        }
    }

    /**
     * Replaces the list without grouping it and without changing recordCount.
     */
    public void setDisplayRecords(ArrayList<SplashIDRecord> displayRecords) {
        records = displayRecords;
    }

    /**
     * Updates recordCount from the ungrouped list before groupRecords adds headers, then groups
     * with the current sortType.
     */
    public void setRecords(ArrayList<SplashIDRecord> records) {
        this.records = records;

        if (records != null) {
            recordCount = records.size();
        }
        groupRecords(sortType);
    }

    /**
     * Clears the selection, then, when asked, adds every non-header duid. notifyDataSetChanged
     * makes getView re-apply the checkbox states from mDuids.
     */
    public void selectAll(boolean isSelectAll) {
        if (mDuids == null) {
            mDuids = new ArrayList<Long>();
        }
        mDuids.clear();
        mIsSelectAll = false;
        if (isSelectAll) {
            mIsSelectAll = true;
            for (int i = 0; i < records.size(); i++) {
                if (!((SplashIDRecord) records.get(i)).isHeader()) {
                    mDuids.add(((SplashIDRecord) records.get(i)).duid);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Takes effect on the next getView pass; nothing is refreshed here.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Only affects grouping done by later setRecords calls; the current list is not regrouped.
     */
    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    /**
     * Copies the entries into the existing list rather than replacing it, so the list passed to
     * the constructor is changed too.
     */
    public void setTypes(ArrayList<SplashIDType> types) {
        this.types.clear();
        this.types.addAll(types);
    }

}
