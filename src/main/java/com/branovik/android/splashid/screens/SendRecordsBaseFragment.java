/*
 * Abstract base for screens that send records to another user, protected by a password. In
 * onCreate it collects the email addresses of the device contacts on a background thread into the
 * inherited items list, provided contacts permission is granted. A main-looper handler then turns
 * that list into autocomplete suggestions. showAlert builds the send dialog. Its Done button runs
 * subclass checkUser, validates the recipient and password, and hands them to subclass
 * sendRecords. Touching the dialog or typing in either password field resets the lock timer, so
 * the app does not lock while the user fills it in.
 */
package com.branovik.android.splashid.screens;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.branovik.android.splashid.controller.LockTimerTask;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

public abstract class SendRecordsBaseFragment extends BaseFragment {

    /**
     * Called only after every Done-button check passes, with the recipient exactly as typed and
     * the entered password.
     */
    abstract public void sendRecords(String emailId,String password);
    /**
     * Runs on every Done click before any validation, whether or not the later checks pass.
     */
    abstract public void checkUser();


    // fills the recipient suggestions with the collected contact emails
    Handler contactsHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // The message content is ignored. Each message rebuilds the suggestions from a fresh
            // snapshot of items into keys.
            if (items!=null && getActivity()!=null) {
                keys = (String[]) items.toArray(new String[items.size()]);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_dropdown_item_1line, keys);
                if (autoCompleteView!=null) {
                    autoCompleteView.setAdapter(adapter);
                }
            }
        }
    };
    /**
     * Holds the layout of the most recent dialog. The click listener reads both password fields
     * from it.
     */
    View dialogView = null;

    /**
     * Queries contact data rows whose MIME type is email, ordered by contact id, and appends every
     * non-empty address to items. Duplicates are kept. The handler message is sent even when
     * nothing was found, so the suggestions are always refreshed once the loader finishes.
     */
    void loadContactEmails() {
        Thread itemsLoader = new Thread() {
            @Override
            public void run() {
                Cursor contacts = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, ContactsContract.Data.CONTACT_ID);
                if (contacts!=null && contacts.getCount()>0){
                    while(contacts.moveToNext()){
                        String emailId = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        if (emailId!=null && !emailId.equals("")){
                            items.add(emailId);
                        }
                    }
                }
                // The cursor is closed before the handler is notified, whether or not it had rows.
                if (contacts!=null){
                    contacts.close();
                }
                // Posting through the main-looper handler moves the adapter update off this worker
                // thread onto the UI thread.
                contactsHandler.sendEmptyMessage(0);
            }
        };
        itemsLoader.start();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 23 contacts access is a runtime permission. Without it no query runs, but the
        // handler still builds suggestions from whatever items already holds.
        if (Build.VERSION.SDK_INT >= 23){
            int result = getActivity().checkSelfPermission(android.Manifest.permission.READ_CONTACTS);
            if(result== PackageManager.PERMISSION_GRANTED) {
                loadContactEmails();
            }else{
                contactsHandler.sendEmptyMessage(0);
            }
        }else {
            loadContactEmails();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int btnId = v.getId();
            switch (btnId){
                case R.id.btn_cancel :
                    alertDialog.dismiss();
                    break;
                // Each check below stops at the first failure with a toast, and break leaves the
                // switch without sending. The order is: empty recipient, invalid email format, own
                // address, empty password, short password, mismatched confirmation.
                case R.id.btn_done:
                    checkUser();
                    final EditText confirmKeyText = (EditText)dialogView.findViewById(R.id.et_confirm_key);
                    final EditText keyText = (EditText)dialogView.findViewById(R.id.et_key);
                    if (autoCompleteView.getText().toString().length()==0){
                        SplashIDUtils.showToast("Recipient email cannot be left empty",Toast.LENGTH_SHORT,getActivity().getApplicationContext());
                        break;
                    }
                    if (!Patterns.EMAIL_ADDRESS.matcher(autoCompleteView.getText().toString()).matches()){
                        SplashIDUtils.showToast(getString(R.string.msg_plz_enter_valid_email),Toast.LENGTH_SHORT,getActivity().getApplicationContext());
                        break;
                    }
                    // Both sides are lowercased, so a recipient that differs from the stored user
                    // name only in letter case is still rejected. When no user name is stored, the
                    // comparison is against null, which never matches.
                    String myEmailId = SplashIDSharedPreferences.getUserName(getActivity());
                    if (myEmailId!=null){
                        myEmailId = myEmailId.toLowerCase();
                    }
                    if (autoCompleteView.getText().toString().toLowerCase().equals(myEmailId)){
                            SplashIDUtils.showToast(getString(R.string.you_cannot_share_records_with_yourself),Toast.LENGTH_SHORT,getActivity().getApplicationContext());
                        break;
                    }

                    if (keyText.getText().toString().length()==0){
                        SplashIDUtils.showToast("Password field cannot be left empty",Toast.LENGTH_SHORT,getActivity().getApplicationContext());
                        break;
                    }
                    // A two-character password such as "ab" is rejected here, while "abc" passes.
                    if (keyText.getText().toString().length()<3){
                        SplashIDUtils.showToast("Password must be atleast 3 characters long",Toast.LENGTH_SHORT,getActivity().getApplicationContext());
                        break;
                    }
                    // The comparison is exact and case-sensitive, so "Abc" and "abc" do not match.
                    if (!keyText.getText().toString().equals(confirmKeyText.getText().toString())){
                        SplashIDUtils.showToast("Passwords do not match. Please try again.",Toast.LENGTH_SHORT,getActivity().getApplicationContext());
                        break;
                    }
                    sendRecords(autoCompleteView.getText().toString(),keyText.getText().toString());
                    break;
            }
        }
    };

    // typing in the password fields counts as activity for the lock timer
    TextWatcher lockTimerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A null timer task means there is nothing to reset. Otherwise its reference time
            // moves to now.
            LockTimerTask timerTask = LockTimerTask.getTimerTask();
            if (timerTask!=null) {
                timerTask.resetTime(System.currentTimeMillis());
            }
        }
    };

    /**
     * Inflates a fresh dialog layout on every call, replacing dialogView, checkBox,
     * autoCompleteView and alertDialog.
     */
    void showAlert() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        dialogView = inflater.inflate(R.layout.send_rec_layout, null);
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(buttonClickListener);
        dialogView.findViewById(R.id.btn_done).setOnClickListener(buttonClickListener);
        checkBox = (CheckBox)dialogView.findViewById(R.id.cb_send_password);
        // The send-password option starts checked each time the dialog opens.
        checkBox.setChecked(true);
        if (SplashIDSharedPreferences.isIsolatedApp(getActivity())){
            dialogView.findViewById(R.id.tv_connect_warning_text).setVisibility(View.VISIBLE);
        }
        autoCompleteView = (AutoCompleteTextView)dialogView.findViewById(R.id.et_email_address);
        // Uses the addresses loaded so far. If the loader finishes later, contactsHandler replaces
        // this adapter.
        if (items!=null){
            keys = (String[]) items.toArray(new String[items.size()]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_dropdown_item_1line, keys);
            if (autoCompleteView!=null){
                autoCompleteView.setAdapter(adapter);
            }
        }
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(dialogView);
        // Kept in the inherited field so the Cancel button can dismiss this dialog.
        alertDialog = dialog.create();
        alertDialog.show();
        dialogView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LockTimerTask timerTask = LockTimerTask.getTimerTask();
                if (timerTask!=null){
                    timerTask.resetTime(System.currentTimeMillis());
                }
                // Returning false lets the touch continue to its normal handling after the timer
                // reset.
                return false;
            }
        });
        EditText keyTextLock = (EditText)dialogView.findViewById(R.id.et_key);
        // Both password fields share one watcher, so typing in either resets the lock timer.
        keyTextLock.addTextChangedListener(lockTimerWatcher);
        EditText keyTextConfirmLock = (EditText)dialogView.findViewById(R.id.et_confirm_key);
        keyTextConfirmLock.addTextChangedListener(lockTimerWatcher);

    }
}
