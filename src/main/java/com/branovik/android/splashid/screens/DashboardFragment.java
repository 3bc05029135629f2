/*
 * Shows a dashboard with a line chart of records per month, totals of records, types and
 * categories, a list of backups with one locked master backup, and counts of weak, repeated and
 * old passwords among Web Logins records. When the sync method preference is 1, onActivityCreated
 * starts RenderDashboard. That task first draws the cached dashboard and backup JSON from the
 * local database, then requests fresh data through WebServiceManager, whose callbacks feed
 * showDashboard and showBackups. With any other sync method only the three password counters run,
 * and the chart, backup and count sections are hidden. Each counter loads the records on its own
 * worker thread and posts its result to a main-looper Handler, which updates the labels, ratio
 * icon and button and keeps the matching record list for the view-and-fix buttons.
 */
package com.branovik.android.splashid.screens;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.ParserManager;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Implements WebServiceCallback so the dashboard and backup-list requests started in
 * RenderDashboard.onPostExecute report back here; only the Object-data onSuccess and the two
 * onFailure overloads act on a reply.
 */
public class DashboardFragment extends Fragment
        implements WebServiceCallback {

    /**
     * Created in RenderDashboard.onPostExecute only when no cached dashboard JSON exists.
     * loadingHandler message 0 shows it and message 2 dismisses it, so message 0 must not be sent
     * before this field is assigned.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Chart x positions 1 to n, one per month, built by showDashboard; openChart plots mRecCount
     * against these and places each month label at the same position.
     */
    private ArrayList<Integer> mX = null;
    /**
     * Record count per month, reordered by showDashboard so it follows the month keys in sorted
     * order.
     */
    private ArrayList<Integer> mRecCount = null;
    /**
     * Holds the raw month keys while showDashboard sorts them, then the three-letter labels that
     * openChart prints under each point.
     */
    private ArrayList<String> mStrMonth = null;
    TextView processingText = null;
    TextView recordCountView = null;
    TextView typeCountView = null;
    TextView categoryCountView = null;
    TextView repeatedPwdCountView = null;
    TextView weakPwdCountView = null;
    TextView oldPwdCountView = null;
    TextView repeatedPwdLabel = null;
    TextView weakPwdLabel = null;
    TextView oldPwdLabel = null;
    ImageView repeatedPwdIcon = null;
    ImageView oldPwdIcon = null;
    ImageView weakPwdIcon = null;
    TextView masterBackupDateView = null;
    TextView masterBackupRecCountView = null;
    /**
     * Five reusable rows for non-master backup dates, filled by index in showBackups; rows past
     * the backup count are hidden.
     */
    TextView backupDateViews[]= null;
    /**
     * Index 0 is empty so a parsed month number from 1 to 12 indexes its label directly; for
     * example, 3 gives Mar.
     */
    String[] monthNames = {"","Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    /**
     * Raw lists of SplashIDRecord set by the three count handlers. They stay null until the
     * matching counter finishes, and the click listener treats null the same as empty.
     */
    ArrayList repeatedRecords = null;
    ArrayList oldRecords = null;
    ArrayList weakRecords = null;
    boolean notSyncing = false;
    Button weakViewButton = null;
    Button oldViewButton = null;
    Button repeatedViewButton = null;
    /**
     * Runs on the main looper so callbacks arriving on other threads can change views through it.
     * Message 0 shows the blocking dialog, 1 hides the backup spinner and reveals the dashboard
     * base layout, and 2 dismisses the dialog if it is showing and hides the processing text.
     */
    Handler loadingHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            if(msg.what == 0) { // start
                mLoadingDialog.setMessage("Loading...");
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.show();

            } else if (msg.what == 1){ // stop
                // getView returns null once the view is destroyed, so each lookup is guarded
                // before the view is changed.
                if(getView() != null && getView().findViewById(R.id.pb_spinner) != null) {
                    getView().findViewById(R.id.pb_spinner).setVisibility(View.GONE);
                }
                if(getView() != null && getView().findViewById(R.id.ll_dashboard_base_layout) != null) {
                    getView().findViewById(R.id.ll_dashboard_base_layout).setVisibility(View.VISIBLE);
                }
            } else if(msg.what == 2) { // stop
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                processingText.setVisibility(View.GONE);

            }
        };
    };
    /**
     * Receives the result of countWeakPasswords: msg.obj carries the weak records and the Bundle
     * carries the weak count and the Web Logins total.
     */
    Handler weakCountHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
                // The reply can arrive after the fragment is detached. getResources below needs an
                // attached fragment, so late results are dropped.
                if(!isAdded()){
                    return;
                }
                int count = 0;
                int totalCount = 0;
                if(msg != null){
                    weakRecords = (ArrayList) msg.obj;
                    Bundle b = msg.getData();
                    if(b != null) {
                        count = b.getInt("weak_pwd_count");
                        totalCount = b.getInt("web_login_count");
                    }
                }
                weakPwdCountView.setText(""+count);
                weakPwdLabel.setText(count+" out of "+totalCount+" weblogins");
                // A zero total would divide 0 by 0 into NaN, so the icon update is skipped and the
                // icon keeps whatever image it had.
                if(totalCount != 0) {
                    updateRatioIcon((float) count / totalCount, PWD_OPTIONS.WEAK_PWD);
                }
                // Zero findings restore the normal selector background; any finding gives the
                // button a flat pressed color instead.
                if(count == 0){
                    weakViewButton.setBackground(getResources().getDrawable(R.drawable.dashboard_ui_selector));
                } else {
                    weakViewButton.setBackgroundColor(getResources().getColor(R.color.backup_pressed_color));
                }
        }
    };
    /**
     * Same flow as weakCountHandler, but for countRepeatedPasswords. Its count is the number of
     * records that share a password, not the number of distinct shared passwords.
     */
    @SuppressLint("HandlerLeak")
    Handler repeatedCountHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            if(!isAdded()){
                return;
            }
            int count = 0;
            int totalCount = 0;
            if(msg != null){
                repeatedRecords = (ArrayList) msg.obj;
                Bundle b = msg.getData();
                if(b != null){
                    count = b.getInt("repeat_pwd_count");
                    totalCount = b.getInt("web_login_count");
                }

            }

            repeatedPwdCountView.setText(""+count);
            repeatedPwdLabel.setText(count+" out of "+totalCount+" weblogins");
            if(totalCount != 0) {
                updateRatioIcon((float) count / totalCount, PWD_OPTIONS.REPEATED_PWD);
            }
            if(count == 0){
                repeatedViewButton.setBackground(getResources().getDrawable(R.drawable.dashboard_ui_selector));
            } else {
                repeatedViewButton.setBackgroundColor(getResources().getColor(R.color.backup_pressed_color));
            }
        }
    };
    /**
     * Same flow as weakCountHandler for the result of countOldPasswords, read under the
     * old_pwd_count key.
     */
    @SuppressLint("HandlerLeak")
    Handler oldCountHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            if(!isAdded()){
                return;
            }
            int count = 0;
            int totalCount = 0;
            if(msg != null){
                oldRecords = (ArrayList) msg.obj;
                Bundle b = msg.getData();
                if(b != null){
                    count = b.getInt("old_pwd_count");
                    totalCount = b.getInt("web_login_count");
                }
            }
            oldPwdCountView.setText(""+count);
            oldPwdLabel.setText(count+" out of "+totalCount+" weblogins");
            if(totalCount != 0) {
                updateRatioIcon((float) count / totalCount, PWD_OPTIONS.OLD_PWD);
            }

            if(count == 0){
                oldViewButton.setBackground(getResources().getDrawable(R.drawable.dashboard_ui_selector));
            } else {
                oldViewButton.setBackgroundColor(getResources().getColor(R.color.backup_pressed_color));
            }

        }
    };
    /**
     * Each of the three view-and-fix buttons passes its stored list to HomeScreenActivity, with a
     * mode code matching PWD_OPTIONS (2 repeated, 1 old, 0 weak) and a title. When no list has
     * arrived yet, or the list is empty, the button shows a toast instead.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.btn_view_backup:
                    // Switches the activity's selected option to the backup screen before opening
                    // it. onActivityCreated and onSuccess only render while the option is 1.
                    HomeScreenActivity.SELECTED_OPTION = 2;
                    ((HomeScreenActivity) getActivity()).openBackupScreen();
                    break;
                case R.id.btn_repeated_view_and_fix:
                    if(repeatedRecords != null && repeatedRecords.size() != 0) {
                        ((HomeScreenActivity) getActivity()).showFilteredRecordList(0, repeatedRecords, 2, "Repeated Passwords");
                    } else {
                        SplashIDUtils.showToast(getActivity().getString(R.string.no_records_to_view),
                                Toast.LENGTH_SHORT, getActivity());
                    }
                    break;
                case R.id.btn_old_view_and_fix:
                    if(oldRecords != null && oldRecords.size() != 0) {
                        ((HomeScreenActivity) getActivity()).showFilteredRecordList(0, oldRecords, 1, "Old Passwords");
                    } else {
                        SplashIDUtils.showToast(getActivity().getString(R.string.no_records_to_view),
                                Toast.LENGTH_SHORT, getActivity());
                    }
                    break;
                case R.id.btn_weak_view_and_fix:
                    if(weakRecords != null && weakRecords.size() != 0) {
                        ((HomeScreenActivity) getActivity()).showFilteredRecordList(0, weakRecords, 0, "Weak Passwords");
                    } else {
                        SplashIDUtils.showToast(getActivity().getString(R.string.no_records_to_view),
                                Toast.LENGTH_SHORT, getActivity());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        return fragment;
    }
    public DashboardFragment() {

    }
    /**
     * Codes passed to updateRatioIcon to choose which of the three icons it updates; the click
     * listener uses the same values as mode codes.
     */
    interface PWD_OPTIONS {
        int WEAK_PWD = 0;
        int OLD_PWD = 1;
        int REPEATED_PWD = 2;
    }

    /**
     * Builds the records-per-month line chart from mX, mRecCount and mStrMonth, so it must run
     * after showDashboard has filled and reordered them. Numeric x labels are turned off, and each
     * month name is placed as a custom label at x = i + 1, matching the x values in mX. Zoom and
     * pan are disabled, so the chart stays fixed.
     */
    private View openChart(){
        XYSeries lineSeries = new XYSeries("Records");
        for(int i=0;i< mX.size();i++) {
            lineSeries.add(mX.get(i), mRecCount.get(i));
        }

        XYMultipleSeriesDataset dataset=new XYMultipleSeriesDataset();
        dataset.addSeries(lineSeries);


        XYSeriesRenderer lineRend=new XYSeriesRenderer();
        lineRend.setColor(getResources().getColor(R.color.header_color));
        lineRend.setPointStyle(PointStyle.CIRCLE);
        lineRend.setFillPoints(true);
        lineRend.setLineWidth(2f);
        lineRend.setDisplayChartValues(true);
        lineRend.setPointStyle(PointStyle.CIRCLE);
        lineRend.setChartValuesTextSize(20f);

        // Fills the area between the line and the chart bounds with the graph fill color.
        XYSeriesRenderer.FillOutsideLine background = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        background.setColor(getActivity().getResources().getColor(R.color.dashboard_graph_fill_color));
        lineRend.addFillOutsideLine(background);

        XYMultipleSeriesRenderer multiRend=new XYMultipleSeriesRenderer();
        // An alpha of 0 makes the margin area fully transparent.
        multiRend.setMarginsColor(Color.argb(0x00, 0xff, 0, 0));
        // Zero automatic x labels, so only the month text labels added below appear.
        multiRend.setXLabels(0);
        multiRend.setChartTitle(getActivity().getString(R.string.records_in_each_month));
        multiRend.setXTitle("Months");




        multiRend.setYTitle(getActivity().getString(R.string.no_of_records));
        multiRend.setGridColor(getResources().getColor(R.color.dashboard_graph_grid_color));
        multiRend.setShowGrid(true);
        multiRend.setShowGridX(true);
        multiRend.setShowGridY(true);
        multiRend.setAxisTitleTextSize(20f);
        multiRend.setAxesColor(Color.GRAY);
        multiRend.setChartTitleTextSize(20f);
        multiRend.setLabelsColor(getResources().getColor(R.color.header_color));
        multiRend.setLabelsTextSize(20f);
        multiRend.setXLabelsColor(Color.GRAY);
        multiRend.setYLabelsColor(0, Color.GRAY);
        multiRend.setZoomEnabled(false,false);
        multiRend.setZoomRate(0);
        multiRend.setZoomLimits(new double[]{0, 0});
        multiRend.setExternalZoomEnabled(false);
        multiRend.setScale(0);
        multiRend.setPanEnabled(false, false);
        multiRend.setXLabelsPadding(15);
        multiRend.setYLabelsPadding(-15);
        multiRend.setShowCustomTextGrid(true);

        // mStrMonth is read by the same index as mX, so it is expected to hold one label per x
        // position.
        for (int i=0;i<mX.size();i++){
            multiRend.addXTextLabel(i+1,mStrMonth.get(i));
        }

        multiRend.addSeriesRenderer(lineRend);


        GraphicalView graphicalView = ChartFactory.getLineChartView(getActivity(), dataset, multiRend);
        graphicalView.setZoomRate(0);
        return  graphicalView;


    }

    /**
     * Runs off the main thread because it loads every record from the database. Each of the three
     * counters loads its own copy of the records and type list. The oldRecords field is replaced
     * with a fresh list on the main thread once counting finishes.
     */
    void countOldPasswords(){
        // The activity is captured on the calling thread because getActivity returns null once the
        // fragment detaches, which can happen while the worker runs.
        final FragmentActivity activity = getActivity();
        new Thread(){
            public void run() {

                final ArrayList oldList = new ArrayList();
                ArrayList<SplashIDRecord> records =
                        new SplashIDDatabaseHandler(activity).getRecordsDBHandler().getAllRecords("All Types","","All Categories","");
                ArrayList<SplashIDType> splashIDTypes = new SplashIDDatabaseHandler(activity).getTypesDBHandler().getTypes();
                // Records carry only a type id; assignTypeNames fills in typeName so the Web
                // Logins filter below can match by name.
                assignTypeNames(records, splashIDTypes);
                int count = 0;
                int totalCount = 0;
                for(int i=0; i < records.size(); i++){
                    // Only records whose type name equals Web Logins, ignoring case, count toward
                    // the total; records left without a type name are skipped.
                    if(records.get(i).getTypeName() != null && records.get(i).getTypeName().equalsIgnoreCase("Web Logins")){
                        totalCount++;
                        // lastModifiedTime is compared in seconds. The cutoff is now minus one
                        // calendar year, converted from milliseconds by dividing by 1000. A record
                        // last changed 13 months ago falls before the cutoff and is counted; one
                        // changed 11 months ago is not.
                        long modifyTime = records.get(i).lastModifiedTime;
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.YEAR, -1);
                        if(modifyTime < calendar.getTimeInMillis()/1000){
                            count++;
                            oldList.add(records.get(i));
                        }
                    }
                }
                // The counts and list go back to the main thread through oldCountHandler, because
                // views must only be touched on the main thread.
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt("old_pwd_count", count);
                b.putInt("web_login_count", totalCount);
                msg.setData(b);
                msg.obj = oldList;
                oldCountHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * On a worker thread, groups the Web Logins passwords in value slot 2 by exact string and
     * counts every record in a group of two or more. For the passwords a, a, b, a, the group for a
     * holds three record ids and b holds one, so the count is 3 and b is left out. Empty or
     * missing passwords are ignored.
     */
    @SuppressLint("HandlerLeak")
    void countRepeatedPasswords(){
        final FragmentActivity activity = getActivity();
        new Thread(){
            public void run() {
                final ArrayList repeatedList = new ArrayList();
                HashMap<String, ArrayList> repeatingPassword = new HashMap();
                // Maps duid to record so the grouped ids can be turned back into records once
                // grouping is done.
                HashMap<Long, SplashIDRecord> recordsMap = new HashMap<>();
                ArrayList<SplashIDRecord> records =
                        new SplashIDDatabaseHandler(activity).getRecordsDBHandler().getAllRecords("All Types","","All Categories","");
                ArrayList<SplashIDType> splashIDTypes = new SplashIDDatabaseHandler(activity).getTypesDBHandler().getTypes();
                assignTypeNames(records, splashIDTypes);
                int count = 0;
                int totalCount = 0;
                for(int i=0; i < records.size(); i++){
                    if(records.get(i).getTypeName() != null &&  records.get(i).getTypeName().equalsIgnoreCase("Web Logins")) {
                        totalCount++;
                        if(records.get(i).getValues() != null && records.get(i).getValues()[2] != null && records.get(i).getValues()[2].length() > 0) {
                            String pwdString = records.get(i).getValues()[2];
                            // A later record with the same duid replaces the earlier one in this
                            // map.
                            recordsMap.put(records.get(i).duid, records.get(i));
                            // The first record with a given password starts a new id list; later
                            // records with that password append to it.
                            if (repeatingPassword.get(pwdString) == null) {
                                ArrayList repeatingList = new ArrayList();
                                repeatingList.add(records.get(i).duid);
                                repeatingPassword.put(pwdString, repeatingList);
                            } else {
                                ArrayList repeatingList = repeatingPassword.get(pwdString);
                                repeatingList.add(records.get(i).duid);
                                repeatingPassword.put(pwdString, repeatingList);
                            }
                        }
                    }
                }

                Set<String>keys = repeatingPassword.keySet();
                for(String key:keys ){
                    ArrayList recIds = repeatingPassword.get(key);
                    if(recIds.size() > 1){
                        for(int i=0;i<recIds.size();i++){
                            // Every member of a shared group is counted, so two records sharing
                            // one password add 2.
                            count++;
                            SplashIDRecord rec = recordsMap.get( recIds.get(i));
                            if(rec != null){
                                repeatedList.add(rec);
                            }
                        }

                    }
                }

                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt("repeat_pwd_count", count);
                b.putInt("web_login_count", totalCount);
                msg.setData(b);
                msg.obj = repeatedList;
                repeatedCountHandler.sendMessage(msg);

            }

        }.start();
    }

    /**
     * For each non-header record, searches the type list in order and sets typeName from the first
     * type whose uid equals the record's typeID. Records with a null typeID, or with no matching
     * type, keep their existing typeName. The work grows with the number of records times the
     * number of types.
     */
    void assignTypeNames(ArrayList<SplashIDRecord> records, ArrayList<SplashIDType> types){
        for(int i=0; i < records.size(); i++ ){
            if(records.get(i).isHeader() == false){
                if(records.get(i).typeID != null){
                    for(int j=0; j< types.size() ; j++){
                        if(records.get(i).typeID.equals(types.get(j).uid)){
                            records.get(i).typeName = types.get(j).name;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * On a worker thread, flags a Web Logins password in value slot 2 as weak if it is shorter
     * than six characters or lacks either an ASCII letter or an ASCII digit. For example, abc12 is
     * weak by length, password is weak for having no digit, and abc123 passes. An empty string
     * counts as weak here, while the repeated-password check ignores it.
     */
    void countWeakPasswords(){
        final FragmentActivity activity = getActivity();
        new Thread(){
            public void run() {

                final ArrayList weakList = new ArrayList();
                ArrayList<SplashIDRecord> records =
                        new SplashIDDatabaseHandler(activity).getRecordsDBHandler().getAllRecords("All Types", "", "All Categories", "");
                ArrayList<SplashIDType> splashIDTypes = new SplashIDDatabaseHandler(activity).getTypesDBHandler().getTypes();
                assignTypeNames(records, splashIDTypes);
                int count = 0;
                int totalCount = 0;

                for (int i = 0; i < records.size(); i++) {
                    if(records.get(i).getTypeName() != null && records.get(i).getTypeName().equalsIgnoreCase("Web Logins")){
                        totalCount++;
                        if(records.get(i).getValues() != null && records.get(i).getValues()[2] != null) {
                            String pwdString = records.get(i).getValues()[2];

                            if (pwdString.length() < 6) {
                                count++;
                                weakList.add(records.get(i));
                                // continue keeps a record from being added twice when it fails
                                // both tests.
                                continue;
                            }
                            if (!hasLetterAndDigit(pwdString)) {
                                count++;
                                weakList.add(records.get(i));
                                continue;
                            }
                        }
                    }
                }
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt("weak_pwd_count", count);
                b.putInt("web_login_count", totalCount);
                msg.setData(b);
                msg.obj = weakList;
                weakCountHandler.sendMessage(msg);

            }
        }.start();
    }

    /**
     * Scans character codes: 65 to 90 and 97 to 122 are ASCII A to Z and a to z, and 48 to 57 are
     * 0 to 9. Accented letters and non-ASCII digits are not counted, so ü1ü1ü1 is treated as
     * having no letter. Empty input returns false.
     */
    boolean hasLetterAndDigit(String s) {
        boolean hasLetter = false, hasDigit = false;
        for(int i=0;i<s.length();i++) {
            if ( (s.charAt(i) >= 65 && s.charAt(i) <= 90) || (s.charAt(i) >= 97 && s.charAt(i) <= 122) ) {
                hasLetter = true;
            }
            if(s.charAt(i) >= 48 && s.charAt(i) <= 57) {
                hasDigit = true;
            }
        }
        return hasLetter && hasDigit;
    }

    /**
     * Renders the backup section from a parsed User. The backup whose backupId equals the locked
     * file fills the master area, every other backup fills the row at its own index, and unused
     * rows are hidden. Nothing runs when getView is null.
     */
    void showBackups(User user) {
        if(getView() != null) {
            // With no backups, only the no-backup message is shown.
            if (user.getBackupNum() == 0) {
                getView().findViewById(R.id.ll_master_layout).setVisibility(View.GONE);
                getView().findViewById(R.id.ll_backup_base_layout).setVisibility(View.GONE);
                getView().findViewById(R.id.tv_no_backup).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.ll_master_layout).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.ll_backup_base_layout).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.tv_no_backup).setVisibility(View.GONE);
                String lockedFile = user.getLockedFile();
                // The master area only shows when a locked file name is set.
                if(lockedFile == null || lockedFile.length() == 0){
                    getView().findViewById(R.id.ll_master_layout).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.ll_master_layout).setVisibility(View.VISIBLE);
                }
                for (int i = 0; i < user.getBackupNum(); i++) {
                    // equals is false when lockedFile is null, so with no locked file every backup
                    // goes to the rows.
                    if(user.getBackupList()[i].backupId.equals(lockedFile)){
                        masterBackupDateView.setText(user.getBackupList()[i].timeStamp);
                        masterBackupRecCountView.setText(user.getBackupList()[i].recNum+" Records");
                        try {
                            String inputText = user.getBackupList()[i].timeStamp;

                            // Stored timestamps are parsed as UTC and reformatted in the device's
                            // default time zone; a UTC time of 18:30 shows as 08:30 PM on a device
                            // two hours ahead. If parsing fails, the raw timestamp set just above
                            // stays visible.
                            @SuppressLint("SimpleDateFormat") DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date date1 = utcFormat.parse(inputText);
                            @SuppressLint("SimpleDateFormat") DateFormat desFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
                            String date = desFormat.format(date1.getTime());
                            masterBackupDateView.setText(date);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // The master backup's own row is hidden so the backup is not listed twice.
                        backupDateViews[i].setVisibility(View.GONE);
                    } else {
                        backupDateViews[i].setVisibility(View.VISIBLE);
                        backupDateViews[i].setText(user.getBackupList()[i].timeStamp);
                        try {
                            String inputText = user.getBackupList()[i].timeStamp;

                            @SuppressLint("SimpleDateFormat") DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date date1 = utcFormat.parse(inputText);
                            @SuppressLint("SimpleDateFormat") DateFormat desFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
                            String date = desFormat.format(date1.getTime());
                            backupDateViews[i].setText(date);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                }
                // Hides the rows from the backup count up to the fifth row so stale dates from an
                // earlier call do not show.
                for(int i=user.getBackupNum();i<5;i++){
                    backupDateViews[i].setVisibility(View.GONE);
                }
                // A single backup that is also the master leaves no other backups to count, so the
                // count label is hidden.
                if(user.getBackupNum() == 1 && user.getBackupList()[0].backupId.equals(user.getLockedFile())){
                    getView().findViewById(R.id.tv_last_count_backup).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.tv_last_count_backup).setVisibility(View.VISIBLE);

                    int lastBackupCount = user.getBackupNum();
                    int val = 0;
                    // val is 1 when lockedFile is non-null and non-empty, so the master is
                    // subtracted from the total. With four backups and a master the label reads
                    // Last 3 Backups; with two backups and a master it reads Last 1 Backup.
                    if(user.getLockedFile() != null && (user.getLockedFile() == null || user.getLockedFile().length() != 0)){
                        val = 1;
                    }
                    lastBackupCount -= val;

                    ((TextView)getView().findViewById(R.id.tv_last_count_backup)).setText("Last "+lastBackupCount+((lastBackupCount > 1)?" Backups":" Backup"));
                }
            }

        }
    }

    /**
     * Takes the month keys and per-month counts from the User and sorts them together, then turns
     * the keys into month names. It redraws the chart and totals and restarts the three password
     * counters. It must run on the main thread because it changes views and calls getView
     * directly.
     */
    void showDashboard(User user){
        mX = new ArrayList<Integer>();

        for (int i = 0; i < user.getMonthsCount(); i++){
            mX.add(i+1);
        }
        mRecCount = user.getmRecCount();
        mStrMonth = user.getmMonths();
        // The counts are reordered by sorting a copy of the keys and looking up each key's old
        // position. For keys ending in -03 and -01 with counts 5 and 2, the sorted copy is -01
        // then -03, and the counts become 2 then 5.
        ArrayList<String> temp = new ArrayList<>(mStrMonth);
        Integer[] array = new Integer[temp.size()];
        Collections.sort(temp.subList(0,temp.size()));
        for(int i=0;i<temp.size();i++){
            // indexOf returns the first match, so a key that appears twice takes the first key's
            // count in both sorted slots.
            int index = mStrMonth.indexOf(temp.get(i));
            array[i] = mRecCount.get(index);
        }
        temp.clear();
        // mRecCount is the User's own list, cleared and refilled in place with the reordered
        // counts.
        mRecCount.clear();
        mRecCount.addAll(Arrays.asList(array));
        // The keys themselves are sorted only after the counts are rebuilt, which leaves both
        // lists in the same order. String order matches time order when keys are zero-padded
        // year-month text.
        Collections.sort(mStrMonth.subList(0,mStrMonth.size()));
        for(int i=0;i<mStrMonth.size();i++){
            // Only keys that split into exactly two parts on a dash produce a label. The second
            // part is read as the month number, so -01 becomes Jan; a key that fails to parse is
            // skipped after printing its stack trace.
            String[] monthString = mStrMonth.get(i).split("-");
            if(monthString.length == 2){
                try {
                    int month = Integer.parseInt(monthString[1]);
                    temp.add(monthNames[month]);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        // From here on, mStrMonth holds display labels instead of keys; the old chart is then
        // removed and replaced with a new one from openChart.
        mStrMonth = temp;
        ((LinearLayout)getView().findViewById(R.id.ll_base)).removeAllViews();
        ((LinearLayout)getView().findViewById(R.id.ll_base)).addView(openChart());

        recordCountView.setText(""+user.getRecordCount());
        categoryCountView.setText(""+user.getCategoryCount());
        typeCountView.setText(""+user.getTypeCount());

        // The counters run again after each dashboard render, so the counts follow the current
        // local records.
        countWeakPasswords();
        countRepeatedPasswords();
        countOldPasswords();
    }

    /**
     * Without HomeScreenActivity.STR_PWD set, the fragment removes itself and stops. Otherwise it
     * records whether the detail pane is visible. Only when the selected option is 1 does it set
     * the title, resize the content frame, clear any record detail, and choose between the synced
     * dashboard and the counters-only view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(HomeScreenActivity.STR_PWD == null){
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
            return;
        }
        View v = getActivity().findViewById(R.id.fl_recorddetails);
        // Two-pane mode is detected from whether the record-details container exists in the
        // activity layout and is visible.
        HomeScreenActivity.isTwoPaneLayout = ((v != null) && (v.getVisibility() == View.VISIBLE));
        if (HomeScreenActivity.SELECTED_OPTION == 1) {
            if(getActivity() != null) {
                getActivity().getActionBar().setTitle("SplashID Dashboard");
            }
            if (HomeScreenActivity.isTwoPaneLayout) {
                // A width of 0 with weight 2 makes the content frame take its width from its
                // weight in the row.
                LinearLayout.LayoutParams L2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f);
                getActivity().findViewById(R.id.content_frame).setLayoutParams(L2);
            }
            removeRecordDetails();
            if (SplashIDUtils.isNetworkAvailable(getActivity())) {
                // Sync method 1 shows the chart, backup and count sections and loads them. Any
                // other method runs the password-health counters and hides those three sections.
                if (SplashIDSharedPreferences.getSyncMethod(getActivity()) == 1) {
                    ((LinearLayout) getView().findViewById(R.id.ll_base)).setVisibility(View.VISIBLE);
                    ((LinearLayout) getView().findViewById(R.id.ll_backup_layout)).setVisibility(View.VISIBLE);
                    ((LinearLayout) getView().findViewById(R.id.ll_count_layout)).setVisibility(View.VISIBLE);
                    // A running render is cancelled before a new one starts, so the older task's
                    // onPostExecute does not run after the new one begins.
                    if (renderTask != null) {
                        renderTask.cancel(true);
                    }
                    renderTask = new RenderDashboard();
                    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                    // of waiting in the serial queue.
                    renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);

                } else {
                    countWeakPasswords();
                    countRepeatedPasswords();
                    countOldPasswords();
                    ((LinearLayout) getView().findViewById(R.id.ll_base)).setVisibility(View.GONE);
                    ((LinearLayout) getView().findViewById(R.id.ll_backup_layout)).setVisibility(View.GONE);
                    ((LinearLayout) getView().findViewById(R.id.ll_count_layout)).setVisibility(View.GONE);
                }
            } else {
                // Without a network connection nothing loads, not even the local counters; only
                // the toast is shown.
                SplashIDUtils.showToast(getActivity().getResources().getString(R.string.no_internet_connection_error_message), Toast.LENGTH_SHORT, getActivity());
            }

        }

    }
    /**
     * In two-pane mode, removes whatever fragment occupies the record-details container, with a
     * fade transition.
     */
    void removeRecordDetails(){
        if(HomeScreenActivity.isTwoPaneLayout) {
            Fragment fDetail = getFragmentManager().findFragmentById(R.id.fl_recorddetails);
            if (fDetail != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(fDetail);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The current RenderDashboard, kept so that starting a new render and onDestroyView can cancel
     * it.
     */
    RenderDashboard renderTask = null;
    /**
     * Sends the analytics screen event, inflates the layout with no parent, and caches every view
     * the handlers and showBackups use. The count handlers and the render task only start from
     * onActivityCreated, which runs after this method, so these fields are set before they are
     * read.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getActivity() != null){
            SplashIDUtils.sendGoogleAnalytics("Dashboard Screen", getActivity());
        }
        View view = inflater.inflate(R.layout.dashboard_fragment, null);
        typeCountView = (TextView) view.findViewById(R.id.tv_type_count);
        recordCountView = (TextView) view.findViewById(R.id.tv_record_count);
        categoryCountView = (TextView) view.findViewById(R.id.tv_category_count);
        repeatedPwdCountView = (TextView) view.findViewById(R.id.tv_repeated_pwd_count_inside);
        weakPwdCountView = (TextView) view.findViewById(R.id.tv_weak_pwd_count_inside);
        oldPwdCountView = (TextView) view.findViewById(R.id.tv_old_pwd_count_inside);
        repeatedPwdLabel = (TextView) view.findViewById(R.id.tv_repeated_pwd);
        weakPwdLabel = (TextView) view.findViewById(R.id.tv_weak_pwd);
        oldPwdLabel = (TextView) view.findViewById(R.id.tv_old_pwd);
        repeatedPwdIcon = (ImageView) view.findViewById(R.id.iv_repeated_pwd);
        weakPwdIcon = (ImageView) view.findViewById(R.id.iv_weak_pwd);
        oldPwdIcon = (ImageView) view.findViewById(R.id.iv_old_pwd);
        masterBackupDateView = (TextView) view.findViewById(R.id.tv_master_backup_date);
        masterBackupRecCountView = (TextView) view.findViewById(R.id.tv_master_backup_rec_count);
        // The layout provides exactly five backup date rows.
        backupDateViews = new TextView[5];
        backupDateViews[0] = (TextView) view.findViewById(R.id.tv_backup_date_1);
        backupDateViews[1] = (TextView) view.findViewById(R.id.tv_backup_date_2);
        backupDateViews[2] = (TextView) view.findViewById(R.id.tv_backup_date_3);
        backupDateViews[3] = (TextView) view.findViewById(R.id.tv_backup_date_4);
        backupDateViews[4] = (TextView) view.findViewById(R.id.tv_backup_date_5);
        processingText = (TextView) view.findViewById(R.id.tv_processing);
        view.findViewById(R.id.btn_view_backup).setOnClickListener(clickListener);
        repeatedViewButton = (Button) view.findViewById(R.id.btn_repeated_view_and_fix);
        repeatedViewButton.setOnClickListener(clickListener);
        oldViewButton = (Button) view.findViewById(R.id.btn_old_view_and_fix);
        oldViewButton.setOnClickListener(clickListener);
        weakViewButton = (Button) view.findViewById(R.id.btn_weak_view_and_fix);
        weakViewButton.setOnClickListener(clickListener);
        if(getActivity() != null) {
            notSyncing = SplashIDSharedPreferences.getSyncMethod(getActivity()) != 1;
        }
        return view;
    }

    /**
     * Cancelling the render task stops its onPostExecute, which calls getView, from running after
     * the view is gone.
     */
    public void onDestroyView() {
        super.onDestroyView();
        if(renderTask != null){
            renderTask.cancel(true);
        }
    }

    /**
     * Either failure dismisses the loading dialog and hides the processing text; the backup
     * spinner and base layout are left as they were.
     */
    @Override
    public void onFailure(SplashIDConstants.Operation operation, int statusCode, String message) {
        loadingHandler.sendEmptyMessage(2);
    }

    @Override
    public void onSuccess(SplashIDConstants.Operation operation, int statusCode, String message) {

    }

    @Override
    public void onFailure(final SplashIDConstants.Operation operation, final SplashIDException e) {
        loadingHandler.sendEmptyMessage(2);


    }

    @Override
    public void onSuccess(SplashIDConstants.Operation operation, int statusCode, String message, ArrayList<?> data) {

    }

    /**
     * Handles both requests sent from RenderDashboard. A dashboard reply first ends the loading
     * state, then renders only if data arrived, the dashboard is still the selected option, the
     * view exists and the status is 1. A backup reply hides the spinner and reveals the base
     * layout before making the same kind of checks.
     */
    @Override
    public void onSuccess(SplashIDConstants.Operation operation, int statusCode, String message, Object data) {
        switch (operation) {
            case DASHBOARD:
                loadingHandler.sendEmptyMessage(2);
                if(data != null && HomeScreenActivity.SELECTED_OPTION == 1 && getView() != null) {
                    final User user = (User)data;
                    if(user.getStatus() == 1) {
                        // View work is posted with runOnUiThread, so it runs on the main thread
                        // whatever thread delivers the callback.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDashboard(user);
                            }
                        });
                    }
                }
                break;
            case BACKUP_LIST:
                loadingHandler.sendEmptyMessage(1);
                final User user = (User) data;
                if(user.getStatus() == 1 && HomeScreenActivity.SELECTED_OPTION == 1 && getView() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBackups(user);
                        }
                    });

                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps a ratio from 0 to 1 onto one of seventeen icons in steps of one sixteenth. A ratio of 0
     * gives red_0, and each band up to and including the next sixteenth moves one icon up. For 3
     * out of 10, the ratio 0.3 falls between 0.25 and 0.3125 and selects red_5. Values above 1,
     * below 0 or NaN leave icon at 0, so nothing changes.
     */
    void updateRatioIcon(float weakRatio, int type){
        int icon = 0;
        if(weakRatio == 0){
            icon = R.drawable.red_0;
        } else if(weakRatio > 0 && weakRatio <= 0.0625){
            icon = R.drawable.red_1;
        } else if(weakRatio > 0.0625 && weakRatio <= 0.125){
            icon = R.drawable.red_2;
        } else if(weakRatio > 0.125 && weakRatio <= 0.1875){
            icon = R.drawable.red_3;
        } else if(weakRatio > 0.1875 && weakRatio <= 0.25){
            icon = R.drawable.red_4;
        } else if(weakRatio > 0.25 && weakRatio <= 0.3125){
            icon = R.drawable.red_5;
        } else if(weakRatio > 0.3125 && weakRatio <= 0.375){
            icon = R.drawable.red_6;
        } else if(weakRatio > 0.375 && weakRatio <= 0.4375){
            icon = R.drawable.red_7;
        } else if(weakRatio > 0.4375 && weakRatio <= 0.5){
            icon = R.drawable.red_8;
        } else if(weakRatio > 0.5 && weakRatio <= 0.5625){
            icon = R.drawable.red_9;
        } else if(weakRatio > 0.5625 && weakRatio <= 0.625){
            icon = R.drawable.red_10;
        } else if(weakRatio > 0.625 && weakRatio <= 0.6875){
            icon = R.drawable.red_11;
        } else if(weakRatio > 0.6875 && weakRatio <= 0.75){
            icon = R.drawable.red_12;
        } else if(weakRatio > 0.75 && weakRatio <= 0.8125){
            icon = R.drawable.red_13;
        } else if(weakRatio > 0.8125 && weakRatio <= 0.875){
            icon = R.drawable.red_14;
        } else if(weakRatio > 0.875 && weakRatio <= 0.9375){
            icon = R.drawable.red_15;
        } else if(weakRatio > 0.9375 && weakRatio <= 1.0f){
            icon = R.drawable.red_16;
        }

        if(icon != 0) {
            // type follows PWD_OPTIONS: 1 is old, 2 is repeated and 0 is weak.
            if(type == 1){
                oldPwdIcon.setImageResource(icon);
            } else if(type == 2){
                repeatedPwdIcon.setImageResource(icon);
            } else if(type == 0){
                weakPwdIcon.setImageResource(icon);
            }
        }

    }

    /**
     * Loads the cached dashboard and backup JSON from the database off the main thread, renders
     * them on the main thread, then sends the two network requests whose replies arrive through
     * onSuccess and onFailure.
     */
    private class RenderDashboard extends AsyncTask<Void, Void, Void> {
        String dashboardJson = null;
        String backupJson = null;
        @Override
        protected Void doInBackground(Void... params) {
            // These fields are written on the background thread and read in onPostExecute;
            // AsyncTask makes the writes visible there.
            dashboardJson = new SplashIDDatabaseHandler(getActivity()).getDashboardJsonResponse();
            backupJson = new SplashIDDatabaseHandler(getActivity()).getbackupJsonResponse();
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Catches a cancel that arrives after doInBackground has already finished.
            if(!isCancelled()){
                // With no cached dashboard there is nothing to draw, so a blocking dialog covers
                // the wait for the network reply. With a cache, the cached dashboard is drawn and
                // the processing text stays visible until message 2 hides it.
                if(dashboardJson == null) {
                    mLoadingDialog = new ProgressDialog(getActivity());
                    loadingHandler.sendEmptyMessage(0);
                    processingText.setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.ll_dashboard_base_layout).setVisibility(View.VISIBLE);
                    processingText.setVisibility(View.VISIBLE);
                    try {
                        User u = new ParserManager().parserServerResponse(dashboardJson);
                        showDashboard(u);

                    } catch (SplashIDException e) {
                        e.printStackTrace();
                    }
                }
                // Without a cached backup list, the spinner shows until the BACKUP_LIST reply
                // sends loadingHandler message 1.
                if(backupJson == null){
                    getView().findViewById(R.id.pb_spinner).setVisibility(View.VISIBLE);
                } else {
                    try {
                        User u = new ParserManager().parserServerResponse(backupJson);
                        showBackups(u);
                    } catch (SplashIDException e) {
                        e.printStackTrace();
                    }
                }
                // The dashboard request runs from the month twelve months before now through the
                // current month, both as yyyy-MM, so the range covers thirteen calendar months
                // counting both ends.
                Date date = new Date(System.currentTimeMillis());
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.add(Calendar.MONTH, -12);
                Date ago = cal.getTime();
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                String startMonth = sdf.format(ago);
                String endMonth = sdf.format(date);

                WebServiceManager manager = new WebServiceManager();
                manager.getDashboardData(SplashIDSharedPreferences.getUserName(getActivity()), startMonth, endMonth, 1,
                        DashboardFragment.this,
                        getActivity());

                // A second manager sends the backup-list request; DashboardFragment.this is passed
                // as the callback for both requests.
                manager = new WebServiceManager();
                manager.receiveBackupList(SplashIDSharedPreferences.getUserName(getActivity()), DashboardFragment.this,
                        getActivity());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
