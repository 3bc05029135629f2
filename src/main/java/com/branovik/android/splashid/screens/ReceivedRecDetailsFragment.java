/*
 * Shows the titles of records another account shared with this user, and lets the user import them
 * now, import later or discard them. Importing asks for a password and then asks WebServiceManager
 * for the records. The Object overload of onSuccess maps each incoming type onto a local type,
 * stores the records in a "Shared" category, hands their ids to the cloud and then asks the server
 * to delete the share. Results reach the user through two main-looper Handlers that dismiss the
 * shared loading dialog and show toasts. receivedRecInfo is built in onCreateView and read by the
 * adapter and by both requests, so it must exist before rows are drawn or any request is sent.
 */
package com.branovik.android.splashid.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.datahandler.RecordDBHandler;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.datahandler.TypeDBHandler;
import com.branovik.android.splashid.encryptionhandler.SplashIDEncryptorUtil;
import com.branovik.android.splashid.entities.SplashIDCategory;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment passes itself as the WebServiceCallback for both requests. Of its callback
 * overloads, only onSuccess taking an Object acts on a result.
 */
public class ReceivedRecDetailsFragment extends Fragment implements WebServiceCallback {
	ListView listView = null;
	/**
	 * Holds the loading dialog of the latest request. Each request replaces it, and whichever
	 * handler handles the result dismisses it.
	 */
	private ProgressDialog mLoadingDialog;
	protected boolean active = true;
	ReceivedRecordsAdapter adapter = null;
	View emptyView = null;
	Button importNowButton = null;
	Button importLaterButton = null;
	Button discardButton = null;
	User.ReceivedRecInfo receivedRecInfo;
	LinearLayout bottomLayout;
	/**
	 * Starts true. Tapping Discard sets it false, and a successful receive sets it back to true. A
	 * delete result shows the server's message only while it is false, and after any delete result
	 * it is reset to false.
	 */
	boolean discardPending = true;

	/**
	 * Packs the arguments under the keys onCreateView reads back. titles must not be null, because
	 * the adapter's getCount calls size on it.
	 */
	public static ReceivedRecDetailsFragment newInstance(String emailAddress, int numOfRec, String timeStamp, long refId, ArrayList<String> titles) {
		ReceivedRecDetailsFragment fragment = new ReceivedRecDetailsFragment();
		Bundle args = new Bundle();
		args.putString("email_address", emailAddress);
		args.putInt("num_of_rec", numOfRec);
		args.putString("received_time", timeStamp);
		args.putLong("ref_id", refId);
		args.putStringArrayList("titles", titles);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup theContainer,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, theContainer, savedInstanceState);

		// restored from saved state: leave this screen
	    if (savedInstanceState != null) {
	    	FragmentManager fm = this.getActivity().getSupportFragmentManager();
	    	fm.popBackStack();
	        return null;
	    }
		View theView = inflater.inflate(R.layout.activity_export_record, null);

		// Each time the view is built, the shared-record flag in preferences is reset to 0.
		SplashIDSharedPreferences.setRecSharedFlag(this.getActivity(), 0);

		String emailAddress = getArguments().getString("email_address");
		int numOfRec = getArguments().getInt("num_of_rec");
		long refId = getArguments().getLong("ref_id");
		ArrayList<String> titles = getArguments().getStringArrayList("titles");
		String receivedTime = getArguments().getString("received_time");

		// Rebuilt from the arguments on every view creation. The adapter and both web requests
		// read this object rather than the Bundle.
		receivedRecInfo = new User.ReceivedRecInfo();
		receivedRecInfo.setmEmailAddress(emailAddress);
		receivedRecInfo.setmNumOfRec(numOfRec);
		receivedRecInfo.setmRefId(refId);
		receivedRecInfo.setmReceivedTime(receivedTime);
		receivedRecInfo.setmRecTitles(titles);

		theView.findViewById(R.id.ll_btm_layout).setVisibility(View.VISIBLE);
		
		listView = (ListView) theView.findViewById(R.id.lv_export_list);

		// The adapter is attached only after receivedRecInfo is set, because getCount reads its
		// title list.
		adapter = new ReceivedRecordsAdapter(getActivity());
		listView.setAdapter(adapter);

		bottomLayout = (LinearLayout) theView.findViewById(R.id.ll_btm_layout);
		bottomLayout.setVisibility(View.VISIBLE);
		importNowButton = (Button) theView.findViewById(R.id.btn_import_now);
		importLaterButton = (Button) theView.findViewById(R.id.btn_import_later);
		discardButton = (Button) theView.findViewById(R.id.btn_discard);  

		importNowButton.setOnClickListener(buttonClickListener);
		importLaterButton.setOnClickListener(buttonClickListener);
		discardButton.setOnClickListener(buttonClickListener);

		return theView;
	}

	/**
	 * Draws one row per received title, read straight from receivedRecInfo. getItem returns null
	 * and getItemId returns 0 because rows are addressed only by position.
	 */
	class ReceivedRecordsAdapter extends BaseAdapter {

		Context context;

		public ReceivedRecordsAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			
			return receivedRecInfo.getmRecTitles().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = null;

			// Reuses a recycled row when one is offered and inflates a new row only when none is.
			if(convertView == null)
			{
				LayoutInflater layoutInflator =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = layoutInflator.inflate(R.layout.item_shared_rec, null);
			}
			else
			{
				itemView = convertView;
			}

			TextView text1 = (TextView) itemView.findViewById(R.id.tv_text1);
			TextView text2 = (TextView) itemView.findViewById(R.id.tv_text2);
			TextView text3 = (TextView) itemView.findViewById(R.id.tv_text3);
			// Both lines are hidden again on every call, so a recycled row always shows only the
			// title line.
			text2.setVisibility(View.GONE);
			text3.setVisibility(View.GONE);

			text1.setText(receivedRecInfo.getmRecTitles().get(position));
			
			return itemView;
		}

	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

		}
	};

	/**
	 * Branches on the id of the tapped button. Discard clears discardPending before asking for
	 * confirmation, so the delete result shows the server's reply. Import later only pops the
	 * screen, so the share stays on the server.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if(view.getId() == R.id.btn_discard)
			{
				discardPending = false;
				confirmDiscard();
			}
			else if(view.getId() == R.id.btn_import_later)
			{
				getActivity().getSupportFragmentManager().popBackStack();
			}
			else if(view.getId() == R.id.btn_import_now)
			{
				receiveWithPassword();
			}
		}
	};
	
	/**
	 * Asks for the password that protects the received records.
	 */
	public void receiveWithPassword() {

		// The buttons are created with null listeners here and given their own listeners after
		// show(). The dialog's buttons exist only after show(), and the replacement listeners keep
		// the dialog open when the password is empty.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View dialogView = inflater.inflate(
				R.layout.dialog_vid_password, null);

		TextView messageTV = (TextView) dialogView
				.findViewById(R.id.tv_messsage);
		messageTV.setText("These records are password protected.");

		alertDialogBuilder.setTitle("Enter the Password").setView(dialogView)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null);
		final AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
		// With cancelling off, Back and outside touches do not close the dialog; only OK with a
		// password, or Cancel, closes it.
		dialog.setCancelable(false);
		Button theButton = dialog
				.getButton(DialogInterface.BUTTON_POSITIVE);
		theButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String password = ((EditText) dialog
						.findViewById(R.id.et_pwd)).getText()
						.toString();
				// An empty field leaves the dialog open with a toast. Any other text is sent
				// exactly as typed, with no trimming.
				if (password.length() == 0) {
					Toast toast = Toast.makeText(
							getActivity()
							.getApplicationContext(),
							"Password field cannot be left empty",
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// The request starts before the dialog closes. Its outcome arrives later in
					// onSuccess with RECEIVE_REC_DETAILS.
					receiveRecords2(password);

					dialog.dismiss();
				}

			}

		});

		theButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		theButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}

		});
	}
	/**
	 * Receives delete results from onSuccess, so that dismissing the dialog and showing the toast
	 * run on the main thread. An empty message, as sent by sendEmptyMessage(0), carries no "msg"
	 * text, so it only dismisses the dialog.
	 */
	Handler deleteHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (mLoadingDialog != null)
				mLoadingDialog.dismiss();
			String message = null;
			if (msg.getData() != null) {
				message = msg.getData().getString("msg");
				if (message != null && message.length() > 0) {
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}
	};

	
	/**
	 * A what of 0 means failure, and the toast shows the Bundle's "msg" text. Any other what is
	 * the count of imported records; for example, what 3 shows "3 Shared record(s) received
	 * successfully".
	 */
	Handler receiveHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (mLoadingDialog != null)
				mLoadingDialog.dismiss();
			String message = null;
			if(msg.what == 0)
			{
				if (msg.getData() != null) {
					message = msg.getData().getString("msg");
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}				
			}
			else
			{
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), msg.what + " Shared record(s) received successfully", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	};

	@Override
	public void onSuccess(Operation operation, int statusId, String message,
			ArrayList<?> list) {

	}

	@Override
	public void onFailure(Operation operation, SplashIDException e) {

	}

	@Override
	public void onFailure(Operation operation, int statusId, String message) {

	}
	
	/**
	 * Shows the loading dialog and asks the server to delete the share identified by refId. The
	 * result returns through onSuccess with RECEIVE_REC_DELETE. Without a network connection, only
	 * a toast is shown and no dialog is opened.
	 */
	void deleteReceivedRecords2() {
		if (SplashIDUtils.isNetworkAvailable(getActivity())) {
			mLoadingDialog = SplashIDUtils
					.createLoadingDailog(getActivity());
			mLoadingDialog.show();

			WebServiceManager webServiceManager = new WebServiceManager();
			webServiceManager.deleteReceivedRecords(receivedRecInfo.getmRefId(), getActivity(), this);
		} else {
			Toast toast = Toast.makeText(getActivity()
					.getApplicationContext(), getString(R.string.no_internet_connection_error_message),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	/**
	 * Works like deleteReceivedRecords2, but also sends the password along with refId. The result
	 * returns through onSuccess with RECEIVE_REC_DETAILS.
	 */
	void receiveRecords2(String pass) {
		if (SplashIDUtils.isNetworkAvailable(getActivity())) {
			mLoadingDialog = SplashIDUtils
					.createLoadingDailog(getActivity());
			mLoadingDialog.show();

			WebServiceManager webServiceManager = new WebServiceManager();
			webServiceManager.receiveRecords(receivedRecInfo.getmRefId(), pass, getActivity(), this);
		} else {
			Toast toast = Toast.makeText(getActivity()
					.getApplicationContext(), getString(R.string.no_internet_connection_error_message),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	/**
	 * Only OK starts the delete. Cancel just closes the dialog and leaves discardPending false.
	 */
	void confirmDiscard() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setMessage(getString(R.string.msg_ays_discard_this_record));
		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteReceivedRecords2();
			}
		});
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.create().show();
	}

	@Override
	public void onSuccess(Operation operation, int statusId, String message) {
		
	}
	
	/**
	 * Scans the categories for the exact, case-sensitive name "Shared" and returns the uid of the
	 * first match, or null if there is none. Each call opens a new database handler.
	 */
	private String getCategoryUID() {
		ArrayList<SplashIDCategory> categories;
		SplashIDDatabaseHandler sdbh = new SplashIDDatabaseHandler(getActivity());
		categories = (ArrayList<SplashIDCategory>) sdbh.getCategoryDBHandler().getCategories();		
		for(int count = 0; count < categories.size(); count++) {
			if(categories.get(count).getName().equals("Shared")) {
				return categories.get(count).getUid();
			}
		}
		return null;
	}
	/**
	 * True only for this exact string. A null typeUID throws NullPointerException.
	 */
	public static boolean unfiledUID(String typeUID)
	{
		return typeUID.equals("0000000000000000");
	}

	String addSharedCategory(String categoryName)
	{
		SplashIDDatabaseHandler sdbh = null;
		sdbh = new SplashIDDatabaseHandler(getActivity());
		String newCategoryUid = sdbh.getCategoryDBHandler().addNewCategory(categoryName, true, false, getActivity());
		return newCategoryUid;
	}
	/**
	 * Returns "Unfiled" for the uid that unfiledUID accepts; for any other uid it returns the
	 * stored type's name.
	 */
	private String getTypeName(String typeUID) {
		SplashIDDatabaseHandler sdbh = new SplashIDDatabaseHandler(getActivity());
		TypeDBHandler typesDBHandler = sdbh.getTypesDBHandler();
		
		String typeName = "";
		if(unfiledUID(typeUID))
			typeName = "Unfiled";
		else
			typeName = typesDBHandler.getType(typeUID, false).getName();
		return typeName;
	}
	
	/**
	 * Decodes column 1 of every stored type and compares it with typeName, ignoring case, stopping
	 * at the first match. For example, "bank" is not unique when "Bank" exists. The cursor is
	 * closed before returning.
	 */
	private boolean isUniqueTypeName(String typeName) {
		boolean unique = true;		
		SplashIDDatabaseHandler sdbh = new SplashIDDatabaseHandler(getActivity());
		TypeDBHandler typesDBHandler = sdbh.getTypesDBHandler();
		
		Cursor types = typesDBHandler.getAllTypes(false);		
		for (int count = 0; count < types.getCount(); count++) {
			types.moveToPosition(count);
			byte[] inByte = types.getBlob(1);
			String name = SplashIDEncryptorUtil.convertBlobToString(inByte);
			if(name.equalsIgnoreCase(typeName))
			{
				unique = false;
				break;
			}						
			
		}
		types.close();
		return unique;
	}
	
	/**
	 * Returns a three-element list: the local type uid, a custom flag of "0" or "1", and a custom
	 * type uid (or " "). It returns null when a name other than Unfiled matches no local type,
	 * which mapTypesForImport treats as a request to create a new type.
	 */
	ArrayList resolveTypeForImport(SplashIDType type)
	{
		ArrayList typeInfo = new ArrayList();
		String newTypeUid = null;
		byte[] inByte = null;

		SplashIDDatabaseHandler sdbh = new SplashIDDatabaseHandler(getActivity());
		TypeDBHandler typesDBHandler = sdbh.getTypesDBHandler();

		// An Unfiled type with labels "Field 1" through "Field 9", icon 24 and mask 0 maps
		// straight to the unfiled uid. Any difference stores a copy as a custom type and sets the
		// flag to "1".
		if(type.getName().equals("Unfiled"))
		{
			if ("Field 1".equals(type.getFields()[0])
					&& "Field 2".equals(type.getFields()[1])
					&& "Field 3".equals(type.getFields()[2])
					&& "Field 4".equals(type.getFields()[3])
					&& "Field 5".equals(type.getFields()[4])
					&& "Field 6".equals(type.getFields()[5])
					&& "Field 7".equals(type.getFields()[6])
					&& "Field 8".equals(type.getFields()[7])
					&& "Field 9".equals(type.getFields()[8])
					&& "24".equals(String.valueOf(type.getIdIcon()))
					&& "0".equals(String.valueOf(type.getMask())))
			{	
				typeInfo.add("0000000000000000");
				typeInfo.add("0");
				typeInfo.add(" ");
			}
			else
			{
				SplashIDType newtype = new SplashIDType();
				newtype.idIcon = type.getIdIcon();
				newtype.fields = type.getFields();
				newtype.mask = type.getMask();
				newtype.name = type.getName();
				newtype.uid = null;
				newTypeUid = typesDBHandler.addNewCustomType(newtype, false, getActivity());
				typeInfo.add("0000000000000000");
				typeInfo.add("1");
				typeInfo.add(newTypeUid);
			}
			return typeInfo;
		}
		else //Find Type by Name
		{	
			// Column layout read below: 0 is the uid, 1 the name blob, 2 the icon, 3 the mask, and
			// 4 through 13 the ten field blobs.
			Cursor types = typesDBHandler.getAllTypeInfo(false);
			types.moveToFirst();
			if (types.moveToFirst()) {
				do {

					String typeUid = types.getString(0);

					inByte = types.getBlob(1);
					String name = SplashIDEncryptorUtil.convertBlobToString(inByte);
					String icon = types.getString(2);
					String mask = types.getString(3);

					inByte = types.getBlob(4);			
					String field1 = SplashIDEncryptorUtil.convertBlobToString(inByte);
					inByte = types.getBlob(5);			
					String field2 = SplashIDEncryptorUtil.convertBlobToString(inByte);
					inByte = types.getBlob(6);
					String field3 = SplashIDEncryptorUtil.convertBlobToString(inByte);
					inByte = types.getBlob(7);
					String field4 = SplashIDEncryptorUtil.convertBlobToString(inByte);
					inByte = types.getBlob(8);
					String field5 = SplashIDEncryptorUtil.convertBlobToString(inByte);
					inByte = types.getBlob(9);			
					String field6 = SplashIDEncryptorUtil.convertBlobToString(inByte);
					inByte = types.getBlob(10);
					String field7 = SplashIDEncryptorUtil.convertBlobToString(inByte);
					inByte = types.getBlob(11);
					String field8 = SplashIDEncryptorUtil.convertBlobToString(inByte);
					inByte = types.getBlob(12);			
					String field9 = SplashIDEncryptorUtil.convertBlobToString(inByte);
					inByte = types.getBlob(13);
					String field10 = SplashIDEncryptorUtil.convertBlobToString(inByte);

					// Only the first stored type whose name matches exactly decides the result. It
					// is reused when all ten fields, the icon and the mask match; otherwise a
					// custom copy is stored and linked to that type's uid.
					if(name.equals(type.getName()))
					{
						if (field1.equals(type.getFields()[0])
								&& field2.equals(type.getFields()[1])
								&& field3.equals(type.getFields()[2])
								&& field4.equals(type.getFields()[3])
								&& field5.equals(type.getFields()[4])
								&& field6.equals(type.getFields()[5])
								&& field7.equals(type.getFields()[6])
								&& field8.equals(type.getFields()[7])
								&& field9.equals(type.getFields()[8])
								&& field10.equals(type.getFields()[9])
								&& icon.equals(String.valueOf(type.getIdIcon()))
								&& mask.equals(String.valueOf(type.getMask())))
						{	
							typeInfo.add(typeUid);
							typeInfo.add("0");
							typeInfo.add(" ");
							
						}
						else //add a custom copy of the type
						{
							SplashIDType newtype = new SplashIDType();
							newtype.idIcon = type.getIdIcon();
							newtype.fields = type.getFields();
							newtype.mask = type.getMask();
							newtype.name = type.getName();
							newtype.uid = null;
							newTypeUid = typesDBHandler.addNewCustomType(newtype, false, getActivity());
							typeInfo.add(typeUid);
							typeInfo.add("1");
							typeInfo.add(newTypeUid);
						}

						// The cursor is closed on this early return as well as after the loop.
						types.close();
						return typeInfo;
					}
				} while (types.moveToNext());
			} 
			types.close();
		}		
		return null;
	}
	
	/**
	 * Builds a map from each incoming type uid to its three-element list. It also rewrites names
	 * and uids inside the passed types in place, so the caller's list changes.
	 */
	Map mapTypesForImport(ArrayList<SplashIDType> types)
	{
		
		SplashIDDatabaseHandler sdbh = new SplashIDDatabaseHandler(getActivity());
		TypeDBHandler typesDBHandler = sdbh.getTypesDBHandler();
		String newUid;
		Map typeMap = new HashMap();
		for(int count = 0; count < types.size(); count++)
		{					
			ArrayList typeInfo = resolveTypeForImport(types.get(count));
			// When no local type has this name, a free name is chosen by adding a counter. For
			// example, with "Bank" and "Bank(1)" already stored, the loop tries "Bank", then
			// "Bank(1)", and settles on "Bank(2)".
			if(typeInfo == null || typeInfo.size() <= 0)				
			{
				String orgTypeName = types.get(count).getName();
				String typeName = orgTypeName;
				int i = 1;				
				while(!isUniqueTypeName(typeName))
				{
					typeName = orgTypeName + "(" + i + ")";
					types.get(count).setName(typeName);
					i++;
				}
				
				// The original uid is saved before it is cleared, because records look their types
				// up by that uid.
				String oldUid = types.get(count).getUid();
				
				types.get(count).setUid(null);
				SplashIDType newtype = new SplashIDType();
				newtype.fields = types.get(count).getFields();
				newtype.idIcon = types.get(count).getIdIcon();
				newtype.uid = types.get(count).getUid();
				newtype.mask = types.get(count).getMask();
				newtype.name = types.get(count).getName();
				// The uid returned by the local insert is set on newtype before addTypeToCloud, so
				// the cloud call receives the same uid.
				String newUid1 = typesDBHandler.addNewType("typestable", newtype, false, getActivity());
				newtype.uid = newUid1;

				new WebServiceManager().addTypeToCloud("typestable", newtype, false, getActivity());
				newUid = newUid1;
				
				types.get(count).setUid(newUid);
				ArrayList typeNewInfo = new ArrayList();
				typeNewInfo.add(newUid);
				typeNewInfo.add("0");			
				typeNewInfo.add(""); 
				typeMap.put(oldUid, typeNewInfo);
			}
			else
			{
				String oldUid = types.get(count).getUid();
				typeMap.put(oldUid, typeInfo);
				// The incoming type now carries the resolved local uid, not the custom copy's uid.
				types.get(count).setUid((String)typeInfo.get(0));				
			}
		}
		return typeMap;
	}

	/**
	 * For each record, rewrites the type fields from typeMap, builds a new record in the Shared
	 * category and stores it locally, collecting each duid. It then makes a single
	 * addRecordsToCloud call with all the ids. Every record's type id must be a key of typeMap.
	 */
	void importRecords(Map typeMap, ArrayList<SplashIDRecord> records)
	{
		SplashIDDatabaseHandler sdbh = new SplashIDDatabaseHandler(getActivity());
		RecordDBHandler recordsDBHandler = sdbh.getRecordsDBHandler();
		ArrayList<Long> recordUIDList = new ArrayList<Long>();		
		for (int i = 0; i < records.size(); i++) {
			SplashIDRecord rec = records.get(i);
			//update type id for this record
			ArrayList typeInfo = (ArrayList) typeMap.get(records.get(i).getTypeID());			
			rec.setTypeID((String)typeInfo.get(0));
			try {
			// Parses the "0"/"1" flag. A non-numeric flag is logged, and the record keeps its
			// earlier flag.
			rec.setHasCustomType(Integer.parseInt((String)typeInfo.get(1)));
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			rec.setCustomtTypeID((String)typeInfo.get(2));	
			
			SplashIDRecord importRecord = new SplashIDRecord();
			importRecord.uid = null;
			importRecord.palmuid = 0L;
			// The Shared category is looked up again for each record; onSuccess makes sure it
			// exists before this method runs.
			importRecord.categoryID = getCategoryUID();
			importRecord.typeID = rec.getTypeID();
			importRecord.values = new String[10];
			// This assignment makes importRecord share rec's values array, so writing index 9 also
			// changes rec. The array needs at least ten entries.
			importRecord.values = rec.getValues();
			importRecord.values[9] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(System.currentTimeMillis()));
			importRecord.notes = rec.getNotes();
			importRecord.hasCustomType = rec.getHasCustomType();
			importRecord.customtTypeID = rec.getCustomtTypeID();
			importRecord.flags = 0;
			recordsDBHandler.addNewRecord(importRecord, true, false, getActivity());
			// duid is read after addNewRecord, which relies on addNewRecord having filled it in.
			recordUIDList.add(importRecord.duid);
		}		
		long[] recordsArray = new long[recordUIDList.size()];
		for(int i = 0; i < recordUIDList.size(); i++)
		{
			recordsArray[i] = recordUIDList.get(i);
		}
		WebServiceManager mgr = new WebServiceManager();
		mgr.addRecordsToCloud(recordsArray, false, getActivity());
	}
	
	/**
	 * A plain holder of type data. The type maps in this class use three-element ArrayLists
	 * instead.
	 */
	class TypeInfo
	{
		public String uid;
		public int hasCustomFields;
		public String customuid; 
	}
	
	@Override
	public void onSuccess(Operation operation, int statusId, String message,
			Object object) {
		
		// On a null object the method returns at once, so no handler runs.
		if(object == null){
				return;
		}
		
		User userObject = (User) object;
		
		// For a delete result, a status of 0 counts as failure, and the status also becomes
		// msg.what. In both branches the screen is then popped.
		if (operation == Operation.RECEIVE_REC_DELETE) {
			if(!discardPending) //discard chosen by the user, so the message comes from the server
			{
				Message msg = new Message();
				Bundle data = new Bundle();
				if(userObject.getStatus() == 0)
					data.putString("msg", userObject.getErrMsg() != null ? userObject.getErrMsg() : "Record(s) were not imported but could not be deleted");
				else
					data.putString("msg", "Record(s) have been deleted");
				msg.setData(data);
				msg.what = userObject.getStatus();
				deleteHandler.sendMessage(msg);
			}
			else //local 
			{
				deleteHandler.sendEmptyMessage(0);
			}
			discardPending = false;
			getActivity().getSupportFragmentManager().popBackStack();
			return;
	    } else if (operation == Operation.RECEIVE_REC_DETAILS) {			
			// A status of 0 leaves what at 0, so receiveHandler shows the server's error text or
			// the default text.
			if(userObject.getStatus() == 0)
			{
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("msg", userObject.getErrMsg() != null ? userObject.getErrMsg() : "Shared record(s) not received. Please try again.");
				msg.setData(data);
				receiveHandler.sendMessage(msg);
			}
			else
			{
				discardPending = true; //make sure discard is from local when user has received
				// The Shared category is created locally and in the cloud before the import, so
				// that getCategoryUID finds it for each record.
				String sharedCatUid = getCategoryUID();
				if(sharedCatUid == null) {
					String newCategoryUid = addSharedCategory("Shared");
					new WebServiceManager().addCategoryToCloud(newCategoryUid, "Shared", true, false, getActivity());
				}
				
				// Types are mapped first because importRecords looks up each record's original
				// type id in typeMap.
				Map typeMap = mapTypesForImport(userObject.getTypesList());
				importRecords(typeMap, userObject.getRecordsList());
				HomeScreenActivity.markListForRefresh();
				// The record count becomes what for the success toast. The delete request is then
				// started on the UI thread. Because discardPending is true at this point, the
				// delete result shows no second message.
				receiveHandler.sendEmptyMessage(userObject.getRecordsList().size());
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						deleteReceivedRecords2();					
					}
				});
			}
		}
	}
	
	@Override
	public void onActivityCreated (Bundle bundle) {
		super.onActivityCreated(bundle);
		// Each time the activity is created, this fragment removes itself if
		// HomeScreenActivity.STR_PWD is null.
		if(HomeScreenActivity.STR_PWD == null) {
	    	FragmentManager fm = this.getActivity().getSupportFragmentManager();
	    	FragmentTransaction ft = fm.beginTransaction();
	        ft.remove(this);
	        ft.commit();

		}
	}

}
