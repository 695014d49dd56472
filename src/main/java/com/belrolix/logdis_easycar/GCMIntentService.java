/*
 * Receives push messages from Google Cloud Messaging for a driver device and sends each one to a
 * handler chosen by its "type" extra. The handlers update the local CARRERAS table, the offer list
 * held by GlobalVars, or open screens through broadcasts, and most of them end by posting a
 * status-bar notification through notificarMensaje. On registration, the device IMEI and the
 * registration id are stored in fields and then sent to the server by asyncUserRegister on a
 * background thread. The notification type code is used both as the PendingIntent request code and
 * as the notification id, so a newer notification of a type replaces the older one of that type.
 */
package com.belrolix.logdis_easycar;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.belrolix.models.Carrera;
import com.belrolix.services.CarrerasService;
import com.belrolix.services.HttpRequestHelper;
import com.belrolix.services.TaxipagoApplication;
import com.belrolix.util.HttpJsonAux;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GCMIntentService extends GCMBaseIntentService{
	
	String TAG = "GCM Service";
	/**
	 * Set in onRegistered before asyncUserRegister starts, and read later by registrarUsuario on
	 * the background thread.
	 */
	private String IMEI=null;
	private String GCM_ID=null;
	/**
	 * Type codes passed to notificarMensaje. Each one also becomes the "activity" extra for
	 * MainActivity, the PendingIntent request code and the notification id.
	 */
	public static final int TYPE_CHAT = 1;
	public static final int TYPE_CARRERA = 2;
	public static final int TYPE_OFERTA = 3;
	public static final int TYPE_OFERTA_ASIGNADA = 4;
	public static final int TYPE_CARRERA_CANCELADA = 5;
	public static final int TYPE_CHAT_CLIENTE = 6;

	public GCMIntentService() {
		// The sender id from GlobalVars is handed to the base class, which accepts messages for
		// that sender.
		super(GlobalVars.getInstance().getGCMSenderID());
	}

	@Override
	protected void onError(Context contexto, String errorID) {
		// Registration errors are only logged, and nothing here retries.
		Log.e(TAG, "Error: "+errorID);
	}
	
	@Override
	protected void onRegistered(Context contexto, String regID) {
		// Both fields are filled before the task starts, because registrarUsuario reads them from
		// the worker thread.
		IMEI = GlobalVars.getInstance().getImei(contexto);
		GCM_ID = regID;
		new asyncUserRegister().execute();
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	@Override
	protected void onMessage(Context contexto, Intent datosRecibidos) {
		// A push without a "type" extra is ignored entirely.
		if(datosRecibidos.hasExtra("type")){
			if(GlobalVars.DEBUG_STATUS){
				Log.i(TAG, "Recibido: "+datosRecibidos.getExtras().toString());
			}
			
			// The type strings are all distinct, so at most one handler runs, and an unknown type
			// does nothing.
			String type = datosRecibidos.getStringExtra("type");

			if(type.equals("chat")){
				chatProcessing(contexto, datosRecibidos);
			}
			
			if(type.equals("carrera")){
				boolean process_service=true;
				// When MULTI_SERVICE is off, a carrera push is dropped unless the device is
				// available, and nothing tells the server.
				if(!GlobalVars.MULTI_SERVICE && GlobalVars.getInstance().getDeviceStatus(contexto)!=TaxipagoApplication.DEVICE_STATUS_DISPONIBLE){
					process_service = false;
				}
				if(process_service)
					carreraProcessing(contexto, datosRecibidos);
			}
			
			if(type.equals("oferta")){
				procesarOfertas(contexto, datosRecibidos);
			}
			
			if(type.equals("asignacion_oferta")){
				procesarAsignacionOferta(contexto, datosRecibidos);
			}
				
			if(type.equals("eliminar_oferta")){
				procesarEliminarOferta(contexto,datosRecibidos);
			}
			
			if(type.equals("cancelar_carrera")){
				cancelarCarrera(contexto,datosRecibidos);
			}
			
			if(type.equals("mensaje_cliente")){
				procesarMensajesClientes(contexto,datosRecibidos);
			}
		}
	}

	
	/**
	 * Se registra el IMEI del dispositivo y el ID de GCM
	 *
	 */
	private void registrarUsuario(){
		// Sends imei and gcmcode as request parameters with the "GET" method. Any exception is
		// caught and logged, so a failed registration is not reported to the caller.
		String URL;
		ArrayList<NameValuePair> postparams;
		HttpJsonAux REQUEST = new HttpJsonAux();
		Log.i(TAG,"registrarUsuario");	
		Log.i(TAG,"IMEI: "+IMEI);			
		Log.i(TAG,"regID: "+GCM_ID);			
		try{
			URL = GlobalVars.getInstance().getURLSaveGoogleUser();
			postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("imei", IMEI));
			postparams.add(new BasicNameValuePair("gcmcode", GCM_ID));
			Log.i(TAG, "Enviando: "+ postparams + " a "+URL);			
			REQUEST.getServerData(postparams, URL,"GET");
		}catch(Exception ex){
			Log.e(TAG,"ex: "+ex.getMessage().toString());
		}
	}
	
	/**
	 * Procesar los mensajes de cliente recibidos
	 * @param context
	 * @param intent
	 */
	public void procesarMensajesClientes(Context context, Intent intent){
		// Called before the screen check, so it runs whether or not the client chat screen is
		// open.
		HttpRequestHelper helper = new HttpRequestHelper(context);
		helper.updateClientesMessage("");
		String mensaje = intent.getStringExtra("message");
		
		// An open client chat screen receives the text by broadcast instead of a notification.
		// Otherwise a TYPE_CHAT_CLIENTE notification is posted.
		if(MensajesclientesActivity.activityIsOpen()){
			Intent broadCastItem = new Intent("BROADCAST_CHAT_CLIENTES");
			broadCastItem.putExtra("message", mensaje);
			context.sendBroadcast(broadCastItem);
			Log.i(TAG, "Chat cliente Activity activo, no se notifica el mensaje: "+ mensaje);
		}else{
			Log.i(TAG, "Mensaje cliente recibido: "+ mensaje);
			notificarMensaje(context, mensaje, TYPE_CHAT_CLIENTE);
		}
	}
	
	/**
	 * Se cancela una carrera, se elimina de la DB local y se notifica al usuario
	 * @param context
	 * @param intent
	 */
	public void cancelarCarrera(Context context, Intent intent){
		// Missing extras leave message empty and id at 0. In that case no local data is touched,
		// but the notification and the dialog are still shown. Integer.parseInt throws on a
		// non-numeric id.
		String message = "";
		String idCarrera = "";
		if(intent.hasExtra("message"))
			message = intent.getStringExtra("message");
		if(intent.hasExtra("id"))
			idCarrera = intent.getStringExtra("id");

		int id = 0;
		if(idCarrera.length()>0)
			id = Integer.parseInt(idCarrera);
		
		// The carreras and taximeter screens are finished before any data is cleared.
		if(CarrerasActivity.activityIsOpen())
			CarrerasActivity.ActivityThis.finish();
		
		if(TaximetroActivity.activityIsOpen())
			TaximetroActivity.ActivityThis.finish();
		
		Carrera carrera = GlobalVars.getInstance().getCarreraObj();
		// Example: an id extra of "42" parses to 42. The in-memory current carrera is reset only
		// if its id is 42, and the rows with ID_CARRERA=42 are deleted.
		if(id>0){
			if(carrera!=null && carrera.getId()==id){
				carrera.reset();
			}
			DataBaseHelper database = new DataBaseHelper(this.getApplicationContext());
			database.open();
			database.delete("CARRERAS", "ID_CARRERA="+id, null);
			database.close();
		}
		
		notificarMensaje(context, message, TYPE_CARRERA_CANCELADA);
		
		Intent dialog = new Intent(getBaseContext(), CancelarcarreraActivity.class);
		// The flag is needed because the activity is started from a non-activity context.
		dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dialog.putExtra("message", message);
		dialog.putExtra("id", id);
		getApplication().startActivity(dialog);
	}
	
	/**
	 * Se procesan los mensajes recibidos en el chat y se buzcan las clases para actualizar la vista en caso de encontrarse abiertas
	 * @param context
	 * @param datosRecibidos
	 */
	private void chatProcessing(Context context, Intent datosRecibidos){
		// Same pattern as procesarMensajesClientes. A receiver must register the exact action
		// string "BROATCAST_CHAT" to get the text.
		String msg = datosRecibidos.getExtras().getString("message");

		boolean activityOpen = ChatActivity.activityIsOpen();
		HttpRequestHelper helper = new HttpRequestHelper(context);
		helper.updateMessages("");
		
		if(activityOpen){
			Intent broadCastItem = new Intent("BROATCAST_CHAT");
			broadCastItem.putExtra("message", msg);
			context.sendBroadcast(broadCastItem);
			Log.i(TAG, "Chat Activity activo, no se notifica el mensaje: "+ msg);
		}else{
			Log.i(TAG, "Mensaje recibido: "+ msg);
			notificarMensaje(context, msg,TYPE_CHAT);
		}
	}
	
	/**
	 * Procesamos una nueva carrera que ingresa por medio de GCM
	 * @param context
	 * @param datosRecibidos
	 */
	private void carreraProcessing(Context context,Intent datosRecibidos){
		String message = "Se le ha asignado una carrera";
		String ID = datosRecibidos.getExtras().getString("id");
		String cliente = datosRecibidos.getExtras().getString("cliente");
		String direccion = datosRecibidos.getExtras().getString("direccion");
		String ubicacion = datosRecibidos.getExtras().getString("ubicacion");
		String movil = datosRecibidos.getExtras().getString("movil");
		
		CarrerasActivity.activityIsOpen();
		
		Log.i(TAG, "ID CARRERA: "+ID);
		Log.i(TAG, "CLIENTE: "+cliente);
		Log.i(TAG, "DIRECCION: "+direccion);
		Log.i(TAG, "UBICACION: "+ubicacion);
		Log.i(TAG, "MOVIL: "+movil);
		
		// Integer.parseInt throws on a missing or non-numeric id. Ids of 0 or less are ignored.
		int id = Integer.parseInt(ID);
		if(id>0){
			DataBaseHelper database = new DataBaseHelper(context);
			database.open();
			try{
				String selectQuery = "SELECT ID_CARRERA FROM CARRERAS WHERE ID_CARRERA = ?";
				String[] args = { ID };
				Cursor cursor = database.rawQuery(selectQuery,args );
				// A repeated push for an id already stored is only logged, so no second row and no
				// second notification are produced.
				if(cursor.getCount()>0){
					if(GlobalVars.DEBUG_STATUS)
						Log.i(TAG, "La carrera id "+ID+" ya se encuentra registrada");
				}else{
					ContentValues registro = new ContentValues();
					registro.put("ID_CARRERA", ID);
					// TIPO_CARRERA_OPERADORA marks a carrera assigned directly, while
					// procesarAsignacionOferta stores TIPO_CARRERA_OFERTA for one won through an offer.
					registro.put("TIPO", CarrerasService.TIPO_CARRERA_OPERADORA);
					registro.put("CLIENTE", cliente);
					registro.put("DIRECCION", direccion);
					registro.put("UBICACION", ubicacion);
					registro.put("MOVIL", movil);
					registro.put("ESTADO", CarrerasService.ESTADO_CARRERA_ESPERA);
					database.insert("CARRERAS", registro);
					// The carreras screen is finished only when a new row was actually inserted.
					if(CarrerasActivity.activityIsOpen())
						CarrerasActivity.ActivityThis.finish();
					notificarMensaje(context, message, TYPE_CARRERA);
				}
				cursor.close();
			}catch(Exception ex){
				Log.e(TAG,"Error insertando datos en la DB local");
			}
			database.close();
		}
	}
	
	/**
	 * Procesamos una nueva oferta recibida via GCM
	 * @param context
	 * @param datosRecibidos
	 */
	private void procesarOfertas(Context context,Intent datosRecibidos){
		String message = "Una nueva oferta se encuentra disponible";
		String ID = datosRecibidos.getExtras().getString("id");
		String zona = datosRecibidos.getExtras().getString("zona");
		
		DataBaseHelper database = new DataBaseHelper(getApplicationContext());
		database.open();
		
		// Counts every row in CARRERAS whatever its ESTADO. For example, with one stored carrera
		// the offer is accepted, and with two it is dropped silently.
		Cursor cursor = database.query("CARRERAS", new String[]{"ID_CARRERA","ESTADO"}, null, null, null, null, null);
		//Solo se aceptan ofertas si hay menos de dos carreras registradas
		if(cursor.getCount()<2){
			
			// Offers are kept only in the GlobalVars list, not in the database, and are
			// de-duplicated by their id string.
			boolean exist = GlobalVars.getInstance().isOfertaItemExist(ID);
			
			if(!exist){
				GlobalVars.getInstance().addOfertaItem(ID, zona);
				
				//Verificar si la actividad ofertas se encuentra activa y transmitirle el aviso
				boolean activityOpen = OfertasActivity.activityIsOpen();
				if(activityOpen){
					// The broadcast carries only the update action, not the offer itself.
					Intent broadCastItem = new Intent("BROATCAST_OFERTAS");
					broadCastItem.putExtra("action", OfertasActivity.ACTION_UPDATE_LIST);
					context.sendBroadcast(broadCastItem);
				}
				
				notificarMensaje(context, message, TYPE_OFERTA);
			}
		}
		cursor.close();
		database.close();
	}
	
	/**
	 * Si una oferta seleccionada por el dispositivo es asignada, el mensaje ingresa por GCM
	 * @param context
	 * @param datosRecibidos
	 */
	private void procesarAsignacionOferta(Context context,Intent datosRecibidos){
		String message = "Se le ha asignado una oferta";
		String ID = datosRecibidos.getExtras().getString("id");
		String cliente = datosRecibidos.getExtras().getString("cliente");
		String direccion = datosRecibidos.getExtras().getString("direccion");
		String ubicacion = datosRecibidos.getExtras().getString("ubicacion");
		String movil = datosRecibidos.getExtras().getString("movil");
		
		// Mirrors carreraProcessing but stores TIPO_CARRERA_OFERTA, and it does not finish
		// CarrerasActivity.
		int id = Integer.parseInt(ID);
		if(id>0){
			DataBaseHelper database = new DataBaseHelper(context);
			database.open();
			try{
				String selectQuery = "SELECT ID_CARRERA FROM CARRERAS WHERE ID_CARRERA = ?";
				String[] args = { ID };
				Cursor cursor = database.rawQuery(selectQuery,args );
				if(cursor.getCount()>0){
					if(GlobalVars.DEBUG_STATUS)
						Log.i(TAG, "La carrera id "+ID+" ya se encuentra registrada");
				}else{
					ContentValues registro = new ContentValues();
					registro.put("ID_CARRERA", ID);
					registro.put("TIPO", CarrerasService.TIPO_CARRERA_OFERTA);
					registro.put("CLIENTE", cliente);
					registro.put("DIRECCION", direccion);
					registro.put("UBICACION", ubicacion);
					registro.put("MOVIL", movil);
					registro.put("ESTADO", CarrerasService.ESTADO_CARRERA_ESPERA);
					database.insert("CARRERAS", registro);
					
					notificarMensaje(context, message, TYPE_OFERTA_ASIGNADA);
				}
				cursor.close();
			}catch(Exception ex){
				// Unlike carreraProcessing, the failure is logged only in debug builds.
				if(GlobalVars.DEBUG_STATUS)
					Log.e(TAG,"Error insertando datos en la DB local");
			}
			database.close();
		}
	}
	
	/**
	 * Se elimina la oferta indicada si se encuentra en la lista de ofertas
	 * @param context
	 * @param datosRecibidos
	 */
	private void procesarEliminarOferta(Context context,Intent datosRecibidos){
		// Removes the offer only from the in-memory GlobalVars list. The CARRERAS table is not
		// touched.
		String ID = datosRecibidos.getExtras().getString("id");
		
		int id = Integer.parseInt(ID);
		if(id>0){
			boolean exist = GlobalVars.getInstance().isOfertaItemExist(ID);
			if(exist){
				GlobalVars.getInstance().deleteOfertaItem(ID);
				boolean activityOpen = OfertasActivity.activityIsOpen();
				if(activityOpen){
					Intent broadCastItem = new Intent("BROATCAST_OFERTAS");
					broadCastItem.putExtra("action", OfertasActivity.ACTION_UPDATE_LIST);
					context.sendBroadcast(broadCastItem);
				}
			}
		}
	}
	
	/**
	 * Generacion y envio de notificaciones a la barra de notificaciones segun type, dependiendo del
	 * type de mensaje, se genera un Ticker y un titulo
	 * @param context
	 * @param message
	 * @param type
	 */
	private void notificarMensaje(Context context, String message, int type){
		Context appContext = context.getApplicationContext();
		// Tapping the notification opens MainActivity, with the "activity" extra telling it which
		// type arrived.
		Intent intent = new Intent(appContext, MainActivity.class);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = "Nuevo mensaje Push";
		CharSequence contentTitle = "Nuevo mensaje";
		CharSequence contentText = message;
		// For a type outside the switch, this stays 0. The notification then gets the generic
		// titles, id 0 and no "activity" extra.
		int message_type = 0;

		switch(type){
			//Mensaje de chat item
			case TYPE_CHAT:
				tickerText = "Nuevo mensaje";
				contentTitle = "Nuevo mensaje";
				intent.putExtra("activity", TYPE_CHAT);
				message_type = TYPE_CHAT;
				break;
				
			//notificar por una nueva carrera
			case TYPE_CARRERA:
				tickerText = "Nueva carrera";
				contentTitle = "Nueva carrera";
				intent.putExtra("activity", TYPE_CARRERA);
				message_type = TYPE_CARRERA;
				break;
				
			//notificar a usuario por ingreso de una nueva oferta
			case TYPE_OFERTA:
				tickerText = "Nueva Oferta";
				contentTitle = "Nueva Oferta";
				intent.putExtra("activity", TYPE_OFERTA);
				message_type = TYPE_OFERTA;
				break;
				
			case TYPE_OFERTA_ASIGNADA:
				tickerText = "Oferta Asignada";
				contentTitle = "Oferta Asignada";
				intent.putExtra("activity", TYPE_OFERTA_ASIGNADA);
				message_type = TYPE_OFERTA_ASIGNADA;
				break;
				
			case TYPE_CARRERA_CANCELADA:
				tickerText = "Carrera Cancelada";
				contentTitle = "Carrera Cancelada";
				intent.putExtra("activity", TYPE_CARRERA_CANCELADA);
				message_type = TYPE_CARRERA_CANCELADA;
				break;
				
			case TYPE_CHAT_CLIENTE:
				tickerText = "Nuevo mensaje de Cliente";
				contentTitle = "Nuevo mensaje de Cliente";
				intent.putExtra("activity", TYPE_CHAT_CLIENTE);
				message_type = TYPE_CHAT_CLIENTE;
				break;
		}
		
		// The request code is the message type, so each type's notification keeps its own tap action.
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, message_type, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setContentIntent(contentIntent).setTicker(tickerText).setContentTitle(contentTitle).setContentText(contentText)
		.setSmallIcon(icon).addAction(icon, tickerText, contentIntent)
		.setVibrate(new long[] { 100, 250, 100, 500 }).setAutoCancel(true);
		try {
			// The Uri points at the raw sound resource packaged with the app.
			Uri notify = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.mitaxi);
			// A new carrera and an assigned offer play the bundled sound on the
			// ring stream. Every other type uses the default notification sound, which is also the
			// fallback if building the resource Uri fails.
			switch(type){
				case TYPE_CARRERA:
				case TYPE_OFERTA_ASIGNADA:
						mBuilder.setSound(notify, AudioManager.STREAM_RING);
						break;
				default:
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
		} catch (Exception e) {
			e.printStackTrace();
			mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		
		// Reusing the type as the id replaces any earlier notification of the same type. For
		// example, a second chat message overwrites the first chat notification.
		notificationManager.notify(message_type, mBuilder.build());
	}
	
	/**
	 * Clases de tareas asincronas
	 */
	public class asyncGetCarreraData extends AsyncTask<Void, Integer, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			
			return null;
		}
		
	}
	
	/**
	 * Started from onRegistered so that the server request runs off the main thread.
	 */
	public class asyncUserRegister extends AsyncTask<Void, Integer, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			registrarUsuario();
			return null;
		}
		
	}
}
