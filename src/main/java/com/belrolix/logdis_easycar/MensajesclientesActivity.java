/*
 * Shows a chat of messages between this device and clients, drawn as bubble rows in a scrolling
 * container. onCreate first draws the messages already held by GlobalVars, then starts
 * asyncUpdateMessages; when that request reports HTTP_RESULT_OK, loadMessages clears the container
 * and redraws everything from the store. Sending a message adds a row at once with the local time,
 * clears the input and runs the same request carrying the typed text. While the screen is resumed,
 * broadcasts with action "BROADCAST_CHAT_CLIENTES" add client rows. A static flag, read through
 * activityIsOpen, is true from onCreate, onStart or onResume until onPause or onStop.
 */
package com.belrolix.logdis_easycar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrolix.services.HttpRequestHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@SuppressLint("NewApi")
public class MensajesclientesActivity extends Activity {

	// Static Vars
	private static String TAG = "MENSAJES_ACTIVITY";
	/**
	 * Owner code "1" marks client messages, drawn on the right. getLayoutRow draws every other
	 * owner value, including "2" for messages sent from here, on the left.
	 */
	private final String TYPE_MESSAGE_CLIENTE = "1";
	private final String TYPE_MESSAGE_VEHICLE = "2";
	
	// Objects
	private ViewGroup messagesContainer;
	private ScrollView scrollContainer;
	private EditText inputMensaje;
	static public Activity ActivityThis;
	
	// Vars
	private String valueMensaje = "";
	/**
	 * Static, so it is shared by every instance of this activity and outlives any single one.
	 */
	private static boolean active = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this call has to come
		// first.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.activity_mensajesclientes);
		setFinishOnTouchOutside(false);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);
		
		messagesContainer = (ViewGroup) findViewById(R.id.messagesContainer);
		scrollContainer = (ScrollView) findViewById(R.id.scrollContainer);
		inputMensaje = (EditText) findViewById(R.id.input_message);
		
		// Draws the cached messages at once. The request started next may later replace them with
		// a fresh copy.
		loadMessages();
		updateMessages();
		
		ActivityThis = this;
		active = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mensajesclientes, menu);
		// Returning false means the menu is not shown, even though it was inflated.
		return false;
	}

	public void enviarMensaje(View view) {
		valueMensaje = inputMensaje.getText().toString().trim();
		// Trimming turns whitespace-only input into length 0, so nothing is added or sent.
		if (valueMensaje != null && valueMensaje.length() > 0) {
			// This row is drawn before the server call. If the call succeeds, loadMessages
			// rebuilds the container from the store.
			insertMessage(TYPE_MESSAGE_VEHICLE, valueMensaje, getCurrentDate());
			inputMensaje.setText("");
			new asyncUpdateMessages().execute();
		}
	}
	
	private void loadMessages () {
		if (GlobalVars.DEBUG_STATUS) Log.i(TAG, "Solicitando mensajes...");
		// Clears the rows first, so repeated loads do not show any message twice.
		messagesContainer.removeAllViews();
		ArrayList<HashMap<String, String>> mensajes = GlobalVars.getInstance().getClientesMessages();
		Log.i(TAG, "Total mensajes: "+mensajes.size());
		for (int i = 0; i < mensajes.size(); i++) {
			HashMap<String, String> mensaje = mensajes.get(i);
			String owner = mensaje.get("owner");
			String fecha = mensaje.get("fecha");
			String msg = mensaje.get("mensaje");
			insertMessage (owner, msg, fecha);
		}
	}
	
	private void updateMessages () {
		new asyncUpdateMessages().execute();
	}
	
	/**
	 * Sends valueMensaje through updateClientesMessage off the main thread. Back on the main
	 * thread, only HTTP_RESULT_OK triggers a redraw; any other result leaves the current rows in
	 * place.
	 */
	public class asyncUpdateMessages extends AsyncTask<Void, Integer, Void> {
		
		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
		 * write visible to onPostExecute.
		 */
		private int http_result;
		
		@Override
		protected void onPostExecute(Void result) {
			if (http_result == GlobalVars.HTTP_RESULT_OK) {
				loadMessages();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpRequestHelper REQUEST = new HttpRequestHelper(
					MensajesclientesActivity.this);
			http_result = REQUEST.updateClientesMessage(valueMensaje);
			return null;
		}
	}
	
	public void insertMessage(String owner, String msg, String fecha) {
		LinearLayout layout = getLayoutRow(owner, msg, fecha);
		messagesContainer.addView(layout);
		// Scroll to bottom
		if (scrollContainer.getChildAt(0) != null) {
			// The immediate scrolls may run before the new row has been measured. The posted
			// fullScroll repeats the scroll on a later main-thread turn, after layout has run.
			scrollContainer.scrollTo(scrollContainer.getScrollX(), scrollContainer.getChildAt(0).getHeight());
		}
		scrollContainer.fullScroll(ScrollView.FOCUS_DOWN);
		scrollContainer.post(new Runnable() {
			@Override
			public void run() {
				scrollContainer.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	private LinearLayout getLayoutRow (String owner, String msg, String fecha) {
		// Inflated with no parent, so layout params are set below by hand.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.rowschat, null);
		TextView message = (TextView) layout.findViewById(R.id.message_text);
		TextView date = (TextView) layout.findViewById(R.id.time_text);
		message.setText(msg);
		date.setText(fecha);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The same params object serves both the row and, for client rows only, the date text, so
		// both get right gravity.
		int bgRes = R.drawable.left_message_bg;
		if (owner.equals(TYPE_MESSAGE_CLIENTE)) {
			bgRes = R.drawable.right_message_bg;
			params.gravity = Gravity.RIGHT;
			date.setLayoutParams(params);
		}
		layout.setLayoutParams(params);
		message.setBackgroundResource(bgRes);
		return layout;
	}
	
	/**
	 * Fields are not zero-padded. For example, month index 2 becomes 3, and minute 7 prints as
	 * "7", not "07".
	 */
	private String getCurrentDate() {
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH is zero-based
		String dateNow = Integer.toString(now.get(Calendar.YEAR)) + '-'
				+ Integer.toString(now.get(Calendar.MONTH) + 1) + '-'
				+ Integer.toString(now.get(Calendar.DAY_OF_MONTH)) + ' '
				+ Integer.toString(now.get(Calendar.HOUR_OF_DAY)) + ':'
				+ Integer.toString(now.get(Calendar.MINUTE)) + ':'
				+ Integer.toString(now.get(Calendar.SECOND));
		return dateNow;
	}
	
	private BroadcastReceiver broadcastChatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(intent);
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		active = true;
		// On API 33 and later the receiver is registered as not exported, so only broadcasts from
		// this app reach it.
		IntentFilter chatFilter = new IntentFilter("BROADCAST_CHAT_CLIENTES");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(broadcastChatReceiver, chatFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastChatReceiver, chatFilter);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		active = false;
		// Registered in onResume and unregistered here, so messages broadcast while the screen is
		// paused are not added.
		unregisterReceiver(broadcastChatReceiver);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}
	
	public static boolean activityIsOpen(){
	    return active;
	}
	
	// ----------------------------------
	// BROADCAST
	private void updateUI(Intent intent) {
		Bundle extra = intent.getExtras();
		// Intents without "message" are ignored. Incoming text is always shown as a client row.
		if (intent.hasExtra("message")) {
			// The new row gets the local time of arrival, not a time taken from the intent.
			String msg = extra.getString("message");
			if (GlobalVars.DEBUG_STATUS) Log.i(TAG, "BroadCast: "+msg);
			insertMessage(TYPE_MESSAGE_CLIENTE, msg, getCurrentDate());
		}
	}
}
