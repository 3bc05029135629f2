/*
 * Searches the local network for desktop sync servers over UDP, lists each server that replies,
 * and hands the chosen server's address to the sync screen. A UDPService thread binds a UDP
 * socket, starts a broadcast and waits for replies. Each reply is posted through a main-looper
 * handler, which appends it to DiscoveryList and to the adapter's item list in the same order so
 * getView can pair them by position. A ten-second timer posts message 3 if no reply arrives, and
 * that message shows a retry dialog. Tapping a row looks up the "ip-port" string that getView
 * stored for it and starts AutoDetectSync, whose result is passed back to this activity's caller.
 */
package com.branovik.android.splashid.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branovik.android.splashid.controller.LockTimerTask;
import com.splashidandroid.R;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.impl.JmDNSImpl;

public class SyncDiscoveryActivity extends LockBaseActivity {
	
	/**
	 * Static, so it is shared by every UDPService: bind retries count across all searches and stop
	 * at five, since nothing shown resets it.
	 */
	static int retryCount = 0;
	/**
	 * REFRESH_ID and DONE are menu ids that the handler also uses as message codes, where
	 * REFRESH_ID adds a reply and DONE removes one. Menu.FIRST is 1, so these codes are 1 and 2
	 * and never clash with the timeout code 3.
	 */
	private final static int REFRESH_ID = Menu.FIRST;
	private final static int DONE = Menu.FIRST + 1;
	private final static int ACTIVITY_LOCK_NOW = 4;
	protected LibraryAdapter adapter;
	protected ListView listView;
	protected boolean paused = false;
	private Timer mSearchTimeOut;
	private ShowMessage mShowMessage;
	ProgressDialog progressDialog;
	private Dialog mDialog;
	private ArrayList<DiscoveryInfo> DiscoveryList;
	public JmDNSImpl impl ;
	public JmDNS jmdns;
	private Handler mHandler;
	
	public static final int SYNC_ACTIVITY=0;
	public final static String SPLASH_ID_DESKTOP="_idsync._tcp.local.";

    public static final String HOSTNAME = "SplashID";

	/**
	 * Runs on the Timer thread, so it only posts code 3 to the handler; the handler then builds
	 * the dialog on the UI thread.
	 */
	class ShowMessage extends TimerTask {
		 
		private void sendMessage() {
			
			mHandler.sendMessage(Message.obtain(mHandler, 3));			
		}
		
	    public void run() {
	    	sendMessage();	    	
	    }
	}
	
	/**
	 * Handles code 3, posted when the search timer fires. The progress dialog is dismissed first
	 * so the two dialogs don't stack. "Try again" dismisses this dialog and starts a fresh search,
	 * whose constructor also schedules a new timeout.
	 */
	protected void showServerNotRunningDialog(){
		
		
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		 
		AlertDialog.Builder dialog = new AlertDialog.Builder(SyncDiscoveryActivity.this);
		dialog.setMessage(getString(R.string.msg_splashid_desktop_not_running));
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {									
			public void onClick(DialogInterface dialogInterface, int which) {
				if(dialogInterface != null)
					dialogInterface.dismiss();
			}
		});
		dialog.setNegativeButton("Try again", new DialogInterface.OnClickListener() {									
			public void onClick(DialogInterface dialogInterface, int which) {
				if(dialogInterface != null)
					dialogInterface.dismiss();
					
					try{

						// A new adapter drops the old rows and their stored addresses, matching
						// the empty DiscoveryList that the new UDPService makes.
						SyncDiscoveryActivity.this.adapter = new LibraryAdapter(SyncDiscoveryActivity.this);
						SyncDiscoveryActivity.this.listView.setAdapter(SyncDiscoveryActivity.this.adapter);
					    new UDPService(SyncDiscoveryActivity.this).start();
					}
					catch(Exception e)
					{
						
					}
				
			}
		});

		
		
		 mDialog = dialog.create();
		mDialog.show();
	}
	
	protected void startAutoDetectSync(final String info, String hostname)
	{
		
		final String ipAndPort = (String)SyncDiscoveryActivity.this.adapter.serviceAddresses.get(info);

		if (ipAndPort == null) return;
		final String[] infoArray = ipAndPort.split("-");
		if (infoArray.length < 2) return;

		Intent syncIntent = new Intent(SyncDiscoveryActivity.this, AutoDetectSync.class);
		// Requires the intent that started this activity to carry extras holding dbpath, which is
		// passed on unchanged.
		syncIntent.putExtra("dbpath", getIntent().getExtras().getString("dbpath"));
		syncIntent.putExtra("hostname", hostname);
		syncIntent.putExtra("ipaddress", infoArray[0]);
		syncIntent.putExtra("portno", infoArray[1]);
		startActivityForResult(syncIntent, SYNC_ACTIVITY);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        // A child result of "false" is passed back as "false" whatever the request code, and this
        // screen closes.
        if (resultCode == RESULT_OK && data != null)
        {
        	String result = data.getStringExtra("result");
        	if(result != null && result.equals("false"))
        	{
		        Intent rintent = new Intent();
				rintent.putExtra("result", "false");
		
				setResult(RESULT_OK, rintent);
				finish();
				return;    		    
        	}
        }

    	// A successful sync closes the progress dialog if it is still up and returns a plain
    	// RESULT_OK with no data.
    	if(requestCode == SYNC_ACTIVITY && resultCode == RESULT_OK) {

    		if (progressDialog != null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    			progressDialog = null;
    		}

    		setResult(RESULT_OK);    		
    		finish();
    	}    	
    	super.onActivityResult(requestCode, resultCode, data);    	
    }	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {				
		super.onCreate(savedInstanceState);				
		// FLAG_SECURE keeps this window out of screenshots and the recent-apps preview.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		setContent(R.layout.sync_discovery);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		try{

			this.adapter = new LibraryAdapter(this);
			this.listView = (ListView) findViewById(android.R.id.list);
			this.listView.setAdapter(this.adapter);
			this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{						    

					// The item is the server name added by notifyFound, while hostname is the
					// visible text, which may be cut at "$".
					final String info = (String) listView.getItemAtPosition(position);
					final TextView textView = (TextView) view.findViewById(android.R.id.text1);
					String hostname = textView.getText().toString();
					startAutoDetectSync(info, hostname);
					
				}
			});
			
			// The timer and task must exist before the UDPService is built, because its
			// constructor cancels both before replacing them.
			mSearchTimeOut = new Timer();
			mShowMessage = new ShowMessage();
		    new UDPService(this).start();      
		    
		}
		catch(Exception e)
		{
			
		}
		
		mHandler = new Handler (Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
	                case REFRESH_ID:
				    	// A null payload only refreshes the list. Adding to DiscoveryList and to
				    	// items in the same step keeps their positions aligned for getView.
				    	if ( msg.obj != null ) {
				    		DiscoveryList.add((DiscoveryInfo)msg.obj);
			    			adapter.notifyFound(((DiscoveryInfo)msg.obj).getServer());
				    	}
				    	adapter.notifyDataSetChanged();
	                	break;
	            	case DONE:   
				    	if ( msg.obj != null )
				    		adapter.notifyRemoved((String)msg.obj);
				    	adapter.notifyDataSetChanged();            		
	            		break;
		    		case 3:
		    			showServerNotRunningDialog();		    					
		    			break;		    			
                } // switch 
                super.handleMessage(msg);
            } // end void handleMessage              
		};
	}
	
	/**
	 * Runs one search: the constructor runs on the UI thread and resets the shared state, and
	 * run() runs on the worker thread. listenTimeout serves both as the local port to bind, 5000
	 * at first, and as the value passed to UDPBroadcast.
	 */
	class UDPService extends Thread 
	{
		DatagramSocket socket;
		String discoveredName=null;
		boolean responded=false;
		long listenTimeout= 5000;
		long shortTimeout= 4998;
		long longTimeout= 5698;
        boolean listening=false;
        int restartCount=0;
		public UDPService(Context context)
		{
			// Cancels any timeout pending from an earlier search and schedules a new one: if no
			// reply cancels it within 10000 ms, ShowMessage posts code 3.
			mSearchTimeOut.cancel();
			mShowMessage.cancel();
			mSearchTimeOut = new Timer();
			mShowMessage = new ShowMessage();
			mSearchTimeOut.schedule(mShowMessage,10000);

			// Each search starts an empty list here on the UI thread, where its adapter is made, so
			// the worker never swaps the list under getView.
			clearDiscoveryList();
			DiscoveryList = new ArrayList<DiscoveryInfo>();

			// An indeterminate, cancelable progress dialog. It is closed by the first reply, the
			// timeout dialog, a finished sync, onSaveInstanceState or onDestroy.
			progressDialog = ProgressDialog.show (context, null,getString(R.string.msg_searching_for_desktop), true,true,null) ;



		}
		
		/**
		 * socket is set to null whether or not close throws, so any later call does nothing.
		 */
		private void CloseConnection() {

			if ( socket != null ) 
			{
				try 
				{
					socket.close();
				} 
				catch (Exception  e) 
				{
					socket = null;
				}
				socket = null;
			}
		}
		
		private String ParseIP( String response ){
			String ip = response.substring(2, response.indexOf(':') );
			return ip;
		}
		
		/**
		 * Only drops the list reference; the loop clears a local variable and leaves the list
		 * itself unchanged.
		 */
		private void clearDiscoveryList()
		{
			if( DiscoveryList == null )
				return;

			if( DiscoveryList.size() == 0 )
			{
				DiscoveryList = null;
				return;
			}
			
			for(int i=0; i< DiscoveryList.size(); i++)
			{
				DiscoveryInfo DInfo = DiscoveryList.get(i);

				DInfo = null;
			}
			
			DiscoveryList = null;
			return;
		}
		private String getUserNameWithIP(  DatagramPacket packet )
		{
			// Only the received bytes: the buffer is reused between packets
			String userName = new String(packet.getData(), packet.getOffset(), packet.getLength()).trim();
			// Drops the first character of InetAddress.toString, the slash that comes before the
			// address when no host name is held.
			String ip = packet.getAddress().toString().substring(1);
			String nameWithIP = String.format( "%s|%s", userName, ip);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			mSearchTimeOut.cancel();
			mShowMessage.cancel();
			// The third argument is longTimeout (5698). getView reads DiscoveryList by the same
			// position as items, so the two lists must be appended in the same order.
			// The reply goes through the main-looper handler so that both lists change only on
			// the UI thread. REFRESH_ID appends it to DiscoveryList and its name to items.
			mHandler.sendMessageDelayed(Message.obtain(mHandler, REFRESH_ID, new DiscoveryInfo( ip,userName, (int)longTimeout)), 100);


			return nameWithIP;
		}
		public void StartSendingDgram()
		{
			new UDPBroadcast(listenTimeout).start();
		}
		
		public synchronized void close() {
			CloseConnection();
		}
		
		public void run() {
			
			try {

				// Binds port (int) listenTimeout on all local addresses. If this throws, listening
				// stays false, and the IOException branch reads that as a failed bind.
				socket = new DatagramSocket((int) listenTimeout);

				listening=true;
				
				StartSendingDgram();
				// Waits up to 20 s for the first reply, then up to 10 s for each of five more, so
				// one search takes at most six replies.
				socket.setSoTimeout( 20000 );
				
				byte[] buf = new byte[128];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				

				socket.receive(packet);
				responded = true;
				getUserNameWithIP(packet);
				
				socket.setSoTimeout( 10000 );
				
				for(int t=0; t <5; t++) {
				
					packet = new DatagramPacket(buf, buf.length);
				
					socket.receive(packet);
					getUserNameWithIP(packet);
				}
		 
				CloseConnection();
			}
	    	catch (InterruptedIOException iioe) {
				  iioe.printStackTrace();
	    		  CloseConnection();
	    	  }
	    	  catch (IllegalArgumentException iae) {
					  iae.printStackTrace();
		    		  CloseConnection();
		    	  }
		     catch (IOException e) {
				
				e.printStackTrace() ;
			
				// After a failed bind, tries the next port up, for example 5000 then 5001, by
				// re-entering run() on the same thread while the shared retryCount is below 5.
				if( listening== false && retryCount < 5)	{				
					listenTimeout = listenTimeout+1;
					retryCount = retryCount + 1;
			    
					run();
				}

				CloseConnection();
			  }
		     catch (Exception e) {
					
				 	responded = false;
					e.printStackTrace() ;
			 	
				}
		     finally{
		    	 				
		 		// If no reply came, or an unexpected exception cleared responded, the search runs
		 		// once more; this happens only on the first such pass, since restartCount only
		 		// grows.
		 		if( responded == false )
		 		{
		 			restartCount++;
		 			if (restartCount == 1)
		 			{
		 				run();
		 			}
		 		}
		     	CloseConnection();
		      }
		}

	}
	
    /**
     * items holds server names in arrival order, and serviceAddresses maps each drawn name to
     * "ip-port". getView reads a row by the same position from both items and DiscoveryList.
     */
    public class LibraryAdapter extends BaseAdapter {


		protected Dictionary serviceAddresses = new Hashtable();//Create Dictionary
		
		protected List items = new LinkedList();
		protected Context context;
		protected LayoutInflater inflater;
		public View footerView;
		
		public LibraryAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, 
			ViewGroup parent) {

			// Reuses a recycled row when one is given and inflates a new one only otherwise.
			if (convertView == null) {
					convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			}

			try 
			{
				final String itemName = getItem(position).toString();

				String userName = (SyncDiscoveryActivity.this.DiscoveryList.get(position)).getServer();
				String mac = userName;
				
				int isConnected_port = (SyncDiscoveryActivity.this.DiscoveryList.get(position)).getPort();
				
				String isConnected_client = (SyncDiscoveryActivity.this.DiscoveryList.get(position)).getIP();
				
				// A reply with no IP, or with port -1, gets no address entry, so tapping its row
				// makes startAutoDetectSync return without starting a sync.
				if (isConnected_client == null || isConnected_port ==-1 ) return convertView;
				
				//Add IP Address
				serviceAddresses.put(itemName, String.format("%s-%d", isConnected_client, isConnected_port));
				// "Office$01" is shown as "Office"; a "$" at index 0 is left as it is, because the
				// check needs an index above 0.
				if(mac.indexOf("$")>0)
					mac=mac.substring(0,mac.indexOf("$"));

				final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
				textView.setText(mac);
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return convertView;
		}		
		
		/**
		 * Called from the handler on the UI thread, which calls notifyDataSetChanged afterward.
		 */
		public void notifyFound(final String remoteHost) {

			this.items.add(remoteHost);
			
		
		}
		
		/**
		 * Removes the first entry equal to remoteHost; serviceAddresses keeps that name's address.
		 */
		public void notifyRemoved(final String remoteHost) {
			
			this.items.remove(remoteHost);
		
		}

		public boolean hasStableIds() {
			return true;
		}
	
	}	
    

 	@Override
	protected void onDestroy() {
		
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();	
			progressDialog = null;
		}
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();

		// Cancels the pending timeout so that code 3 isn't posted after the activity is destroyed.
		mSearchTimeOut.cancel();
		mShowMessage.cancel();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);

		menu.add(0, REFRESH_ID, 0, R.string.refresh);
		menu.add(0, DONE, 0, R.string.done);
		return true;
	}
	
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	// REFRESH_ID restarts the search with an empty adapter; DONE falls through to the home
    	// case and finishes.
    	switch(item.getItemId()) {
        	case REFRESH_ID:

        		try 
        		{		
    				this.adapter = new LibraryAdapter(this);
    				this.listView.setAdapter(this.adapter);
        			
    				new UDPService(this).start();
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        		}

        		break;
			
        	case DONE:           		

        	case android.R.id.home:
        		finish();
        		break;
        		
        }
		return super.onMenuItemSelected(featureId, item);
	}
    

    @Override
    protected void onPause() {
    	super.onPause();  
    	this.paused = true;
    }

    @Override
    protected void onResume () {
    	super.onResume(); 
    	
		// Points the lock timer back at this activity whenever it comes to the front.
		if (LockTimerTask.getTimerTask() != null){
			LockTimerTask.getTimerTask().resetRecipient(this);
		}

    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	// A showing progress dialog is dismissed and cleared before state is saved, and nothing
    	// here shows it again.
    	if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();	
			progressDialog = null;
    	}    	
    	super.onSaveInstanceState(outState);
    }
}
