/*
 * Runs a chat screen: it draws stored messages from GlobalVars as bubbles, sends typed or picked
 * phrases through HttpRequestHelper on a background thread, and appends messages that arrive as
 * "BROATCAST_CHAT" broadcasts. onCreate draws the cached list first, then asyncUpdateMessages
 * calls updateMessages with an empty string and rebuilds the list from GlobalVars when it
 * finishes. Both receivers are registered in onResume and unregistered in onPause, so sensor icons
 * and incoming chat lines only update while the screen is in the foreground. The static active
 * flag follows the same lifecycle and is exposed through activityIsOpen.
 */
package com.belrolix.logdis_easycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrolix.services.HttpRequestHelper;
import com.belrolix.services.TaxipagoApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ChatActivity extends Activity {

    ImageButton gps_sensor;
    ImageButton status_sensor;
    ImageButton network_sensor;
    ImageButton print_sensor;
	
	private ScrollView scrollContainer;
	private ViewGroup messagesContainer;
	private EditText messageText;
	private Button sendMessageButton;
	private String TAG = "CHAT_ACTIVITY";

    /**
     * Static, so it is shared by every instance; it is set true in onCreate, onStart and onResume
     * and false in onPause and onStop, so activityIsOpen reports false as soon as the screen is
     * paused.
     */
    private static boolean active = false;
    /**
     * Passes each sensor broadcast to the application object together with the four status icons,
     * which redraws them; it receives only between onResume and onPause.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ((TaxipagoApplication) getApplication()).sensorBroadcastManager(context, intent, gps_sensor, network_sensor, print_sensor, status_sensor);
        }
    };

    /**
     * Receives chat broadcasts and hands the intent to updateUI, which expects a "message" extra.
     */
    private BroadcastReceiver broadcastChatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI(intent);
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
        gps_sensor = (ImageButton) findViewById(R.id.gps_sensor);
        status_sensor = (ImageButton) findViewById(R.id.status_sensor);
        print_sensor = (ImageButton) findViewById(R.id.print_sensor);
        network_sensor = (ImageButton) findViewById(R.id.network_sensor);
		messagesContainer = (ViewGroup) findViewById(R.id.messagesContainer);
		scrollContainer = (ScrollView) findViewById(R.id.scrollContainer); 
		messageText = (EditText) findViewById(R.id.messageEdit);
		sendMessageButton = (Button) findViewById(R.id.sendButton);
		
		// loadMessages must run after the views above are looked up, because it also attaches the
		// send button listener; updateMessages then redraws the list once its background call
		// ends.
		loadMessages();
        updateMessages();
		// Returning true consumes the long press, so the canned phrase list opens instead of the
		// default text selection.
		messageText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showCodeList();
                return true;
            }
        });


        active = true;
	}

    public void showCodeList(){

        // Picking an entry only copies its text into the input box; nothing is sent until the send
        // button is pressed.
        final String[] items = new String[] {
                "Llego en 5 minutos",
                "Llego en 10 minutos",
                "Llego en 15 minutos",
                "Llego en 20 minutos",
                "Llego en 25 minutos",
                "Llego en 30 minutos",
                "No contesta el telefono el cliente",
                "Carrera Cancelada",
                "Cliente Sospechoso",
                "Copiado",
                "Aplicando Carrera",
                "Positivo",
                "Negativo",
                "Gracias",
                "Me retiro del lugar, no sale nadie",
                "Estoy en el lugar indicado",
                "El cliente se port\ufffd grosero",
                "El cliente no cancelo lo que marca el taximetro",
                "No aplico por cliente ebrio",
                "Me retiro, muchas personas desean abordar",
                "No ubico el lugar",
                "No se puede esperar, lugar zona roja",
                "El cliente se fue en otra unidad",
                "No se puede abordar, cliente con mascota",
                "No puedo avanzar, mucho trafico",
                "Problema con llanta, voy a demorar",
                "Me chocaron",
                "Me robaron",
                "Me retiro de la frecuencia",
                "Tengo un problema familiar",
                "Muy buenas",
                "Tengo problemas con el equipo",
                "Envie mensaje al cliente"
                };
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
        builder.setTitle("Elija el mensaje a enviar");
        builder.setIcon(android.R.drawable.ic_menu_more);
        builder.setItems(items, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int item) {
                messageText.setText(items[item]);
                switch (item){
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        break;
                    case 3:
                        break;
                    case 4:
                        break;
                }
            }
        });
        builder.show();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    private void updateMessages(){
        new asyncUpdateMessages().execute();
    }

	private void loadMessages(){
        Log.i(TAG, "Solicitando mensajes...");
        // Clearing first lets this method run again after asyncUpdateMessages without duplicating
        // rows.
        messagesContainer.removeAllViews();
		String owner;
		String msg;
		String fecha;
		// Recuperando mensajes
		ArrayList<HashMap<String, String>> mensajes = GlobalVars.getInstance().getMessages();
		Log.i(TAG, "Total mensajes: "+mensajes.size());
		// Each map is read by the keys "owner", "fecha" and "mensaje"; a missing owner reaches
		// owner.equals in getLayoutRow as null and throws.
		for (int i = 0; i < mensajes.size(); i++) {
			HashMap<String, String> mensaje = mensajes.get(i);
			owner = mensaje.get("owner");
			fecha = mensaje.get("fecha");
			msg = mensaje.get("mensaje");
			insertMessage(owner, msg, fecha);
		}
		// Manejar cuando se envien mensajes
		sendMessageButton.setOnClickListener(new OnClickListener() {  
			@Override  
			public void onClick(View v) {
				String localMsg = messageText.getText().toString().trim();
				// The message is echoed locally with owner "0" before the task starts; execute
				// runs onPreExecute on this thread, which reads the same text and then clears the
				// box, so this insert must come first. Empty text is still inserted and sent.
				insertMessage("0",localMsg, getCurrentDate());
				new asyncSendMessage().execute();
			}
		});
	}

	/**
	 * Fields are not zero-padded: for example, March 7 at 09:05:03 gives "-3-7 9:5:3" after the
	 * year.
	 */
	private String getCurrentDate(){
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based
		String dateNow = 
		Integer.toString(c.get(Calendar.YEAR))+'-'+
		Integer.toString(c.get(Calendar.MONTH) + 1)+'-'+
		Integer.toString(c.get(Calendar.DAY_OF_MONTH))+' '+
		Integer.toString(c.get(Calendar.HOUR_OF_DAY))+':'+
		Integer.toString(c.get(Calendar.MINUTE))+':'+
		Integer.toString(c.get(Calendar.SECOND));
		return dateNow;
	}

	public void insertMessage(String owner, String msg, String fecha) {
		LinearLayout layout = getLayoutRow(owner, msg, fecha);
		messagesContainer.addView(layout);
		// The new row is not laid out yet, so the immediate scroll may stop short; the posted
		// fullScroll runs after layout and reaches the true bottom.
		if (scrollContainer.getChildAt(0)!=null){
			scrollContainer.scrollTo(scrollContainer.getScrollX(),
			scrollContainer.getChildAt(0).getHeight());
		}
		scrollContainer.fullScroll(View.FOCUS_DOWN);
		scrollContainer.post(new Runnable() {              
			@Override
			public void run() {
				scrollContainer.fullScroll(View.FOCUS_DOWN);
			}
		});

	}

	/**
	 * Only owner "1" (incoming broadcasts) gets the right-hand bubble with right gravity on both
	 * the row and its date; any other value, including the local "0", stays on the left.
	 */
	private LinearLayout getLayoutRow(String owner, String msg, String fecha){
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflating with a null parent drops the root's XML layout params, which is why lp is set
		// explicitly below.
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.rowschat, null);
		TextView message = (TextView) layout.findViewById(R.id.message_text);
		TextView date = (TextView) layout.findViewById(R.id.time_text);
		message.setText(msg);
		date.setText(fecha);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
		LayoutParams.WRAP_CONTENT);
		int bg = R.drawable.left_message_bg;
		if (owner.equals("1")) {
			bg = R.drawable.right_message_bg;
			lp.gravity = Gravity.RIGHT;
			date.setLayoutParams(lp);
		}
		layout.setLayoutParams(lp);
		message.setBackgroundResource(bg);
		return layout;
	}
	
	//Asynctask envia y actualiza los mensajes
	public class asyncSendMessage extends AsyncTask<Void, Integer, Void> {
		private int result_status;
		private String mensaje;
		
		/**
		 * Runs on the UI thread before doInBackground, capturing the trimmed text and clearing the
		 * box so the background thread never touches the view.
		 */
		@Override
		protected void onPreExecute() {
			mensaje = messageText.getText().toString().trim();
			messageText.setText("");
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		@Override
		protected void onPostExecute(Void result) {
		}
		@Override
		protected Void doInBackground(Void... params) {
			// The request runs off the main thread; onPostExecute does nothing, so the list is not
			// reloaded after a send and the local echo stands as drawn.
			HttpRequestHelper REQUEST = new HttpRequestHelper(ChatActivity.this);
			result_status = REQUEST.updateMessages(mensaje);
			return null;
		}
	}

    public class asyncUpdateMessages extends AsyncTask<Void, Integer, Void> {
        private int result_status;
        private String mensaje;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the request, so loadMessages may clear and rebuild the
            // views from GlobalVars.
            loadMessages();
        }
        @Override
        protected Void doInBackground(Void... params) {
            HttpRequestHelper REQUEST = new HttpRequestHelper(ChatActivity.this);
            //Send empty message
            result_status = REQUEST.updateMessages("");
            return null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        ((TaxipagoApplication) getApplication()).sensorManager(ChatActivity.this, gps_sensor, network_sensor, print_sensor, status_sensor);
        registerReceiver(broadcastReceiver, new IntentFilter("apanbla.com.admin.sensor"));
        // From API 33, RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastChatReceiver, new IntentFilter("BROATCAST_CHAT"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastChatReceiver, new IntentFilter("BROATCAST_CHAT"));
        }
        // The receivers are already registered here, and finish still passes through onPause,
        // which unregisters them, keeping the pairs balanced.
        if (getIntent().hasExtra("finishApplication")) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
        // Each unregister matches the registration in onResume; unregistering a receiver that is
        // not registered throws IllegalArgumentException, so the two methods must stay paired.
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(broadcastChatReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    /**
     * Static, so other components can ask whether the chat is in front without holding an
     * instance.
     */
    public static boolean activityIsOpen() {
        return active;
    }

    private void updateUI(Intent intent){
        // Needs the intent to carry extras; the message is shown as owner "1" with the local time
        // of receipt, not a time sent with the broadcast.
        String msg = intent.getExtras().getString("message");
        Log.i(TAG, "BroadCast: "+msg);
        insertMessage("1", msg, getCurrentDate());
    }

}
