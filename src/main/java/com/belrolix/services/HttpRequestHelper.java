/*
 * Talks to the server over HTTP. Each request method builds name/value parameters keyed by the
 * device IMEI from GlobalVars, often adding the current position as "lat,lng" or "0,0" when that
 * position cannot be read. It sends them through HttpJsonAux with "GET" and reads only the first
 * object of the returned JSON array. Results come back as int status codes, with 0 for any
 * failure, or as arrays, and extra data is stored in the GlobalVars singleton. The location poll
 * can also insert a newly assigned ride into the local CARRERAS table and raise a notification.
 */
package com.belrolix.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belrolix.logdis_easycar.CarrerasActivity;
import com.belrolix.logdis_easycar.DataBaseHelper;
import com.belrolix.logdis_easycar.GCMIntentService;
import com.belrolix.logdis_easycar.GlobalVars;
import com.belrolix.logdis_easycar.MainActivity;
import com.belrolix.logdis_easycar.R;
import com.belrolix.models.Carrera;
import com.belrolix.util.HttpJsonAux;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestHelper {
	
	/**
	 * Used for the IMEI lookup, for storing device status, and for the local database and the
	 * notification service; it is held for the life of the helper.
	 */
	private Context context;
	private String TAG = "HTTP_REQUEST_HELPER";
	/**
	 * Read once in the constructor, so a later change to the global debug status does not reach an
	 * existing helper; actualizar_ubicacion and carreraProcessing check GlobalVars.DEBUG_STATUS
	 * directly for some of their logs.
	 */
	private boolean debug;
	/**
	 * Replaced by a new HttpJsonAux before each request, so nothing from an earlier call is
	 * reused.
	 */
	private HttpJsonAux REQUEST = null;
	
	public HttpRequestHelper(Context cont) {		
		context   = cont;
		debug     = GlobalVars.getInstance().getDebugStatus();			
	}
	
	/**
	 * Startup sync. Returns 2 when the server version is higher than the local version in
	 * GlobalVars. Returns 1 when the server reports status 1 and every unit, taximeter and message
	 * field was read. Otherwise returns 0: no response, an empty array, another status, or a parse
	 * failure. Example: local 1.2 and server 1.3 gives 2 without looking at status; local 1.3,
	 * server 1.3 and status 1 goes on to load the settings.
	 */
	public int obtenerDatosInicio(){
		int status = 0;
		JSONArray jsonArray = null;
		String imei = GlobalVars.getInstance().getImei(this.context);
		REQUEST = new HttpJsonAux();
		
		try{
			String URL = GlobalVars.getInstance().getURLInicio();
			
			ArrayList<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("imei", imei));
			
			if (debug) Log.i(TAG, "Enviando: "+postparams+" a " + URL);
			
			// The server answers with a JSON array and only its first object is read; a null or
			// empty array leaves status at 0.
			jsonArray = REQUEST.getServerData(postparams, URL,"GET");
			
			if ((jsonArray!=null)&&(jsonArray.length()>0)){
				JSONObject jsonObject = null;
				try {
					jsonObject = jsonArray.getJSONObject(0);
					if (debug) Log.i(TAG, "JSON_OBJECT Recv: "+jsonObject.toString());					
					
					int logStatus = jsonObject.getInt("status");
					double current_version = jsonObject.getDouble("version");
					
					double local_version = GlobalVars.getInstance().getVersion();
					
					// The version test comes first, so an update demand wins over a successful
					// login, and no settings are stored in that case.
					if(local_version <  current_version){
						
						if (debug) Log.i(TAG, "HAY QUE ACTUALIZAR!!!!!!");
						status = 2;
					}else{
					
						if (debug) Log.i(TAG, "ESTADO LOG: "+logStatus);
						
						if(logStatus == 1){
							String GCMCODE = jsonObject.getString("gcmcode");
							if(GCMCODE != null)
								if(GCMCODE.equals("null")){}
							
							// Stored before the later fields are read. If datos_unidad or
							// taximetro is missing, the device status stays updated while the
							// method still returns 0 through the JSONException catch.
							int device_status = jsonObject.getInt("estado");
							GlobalVars.getInstance().setDeviceStatus(this.context, device_status);							
							
							
							JSONObject unidad_data = jsonObject.getJSONObject("datos_unidad");
							String unidad_numero = unidad_data.getString("numero");
							String unidad_conductor = unidad_data.getString("conductor");
							String unidad_identificacion = unidad_data.getString("identificacion");
							GlobalVars.getInstance().setUnidadData(this.context, unidad_numero, unidad_conductor,unidad_identificacion);
							
							JSONObject taximetro_data = jsonObject.getJSONObject("taximetro");
							// Taximeter values arrive as strings and are parsed with
							// Float.parseFloat. A non-numeric value throws NumberFormatException,
							// which is not a JSONException, so it reaches the outer catch and
							// status stays 0.
							float taximetro_arranque = Float.parseFloat(taximetro_data.getString("arranque"));
							float taximetro_espera = Float.parseFloat(taximetro_data.getString("espera"));
							float taximetro_kilometro = Float.parseFloat(taximetro_data.getString("kilometro"));
							float taximetro_tarifa_minima = Float.parseFloat(taximetro_data.getString("tarifa_minima"));
							
							GlobalVars.getInstance().setTaximetroParams(this.context, taximetro_arranque, taximetro_espera, taximetro_kilometro, taximetro_tarifa_minima);
														
							// Messages are optional: an absent or JSON-null mensajes keeps the
							// earlier list in GlobalVars.
							if(!jsonObject.isNull("mensajes"))
								GlobalVars.getInstance().setMessagesList(jsonObject.getJSONArray("mensajes"));									
							
							//actualizamos la ultima actualizacion
							Calendar c = Calendar.getInstance();
							// Seconds since the epoch by integer division, so 5,999 ms becomes 5;
							// this value is stored as the last-update time.
							long lastupdate = Math.abs(c.getTimeInMillis()/1000);
							GlobalVars.getInstance().setLastUpdate(this.context, lastupdate);
							
							status = 1; //logueado con exito
						}
					}
				} catch (JSONException e) {
					if (debug) Log.e(TAG, "Error: "+e);
				}	
			}
		}catch (Exception e){
			if (debug) Log.e(TAG, "ex: "+e.getMessage().toString());
		}
		return status;
	}
	
	/**
	 * Location poll, called with a "lat,lng" string. Sends the IMEI, the location and the locally
	 * stored device status. When the server status is 1, it may register a pushed ride and then
	 * returns the device status read again from GlobalVars; any other answer or failure returns 0.
	 */
	public int actualizar_ubicacion(String LatLng){		
		String imei = GlobalVars.getInstance().getImei(this.context);
		REQUEST = new HttpJsonAux();
		
		try{
			String URL = GlobalVars.getInstance().getURLUpdateLocation();
			
			ArrayList<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("imei", imei));
			postparams.add(new BasicNameValuePair("ubicacion", LatLng));
			postparams.add(new BasicNameValuePair("estado", Integer.toString(GlobalVars.getInstance().getDeviceStatus(context))));
			
			if (GlobalVars.DEBUG_STATUS) Log.i(TAG, "Enviando: "+postparams+" a " + URL);			
			
			JSONArray jsonArray = REQUEST.getServerData(postparams, URL,"GET");
			
			if ((jsonArray!=null)&&(jsonArray.length()>0)){
				JSONObject jsonObject = null;
				try {
					jsonObject = jsonArray.getJSONObject(0);
					if (GlobalVars.DEBUG_STATUS) Log.i(TAG, "JSON_OBJECT Recv: "+jsonObject.toString());					
					
					int logStatus = jsonObject.getInt("status");
					
					if(logStatus == 1){
						
						// Both carrera and its id_carrera must be present for a ride to be
						// handled; otherwise the poll just returns the device status.
						if(jsonObject.has("carrera")){
							
							JSONObject carrerasObject = jsonObject.getJSONObject("carrera");
							
							if(carrerasObject.has("id_carrera")){					
		
								boolean process_service = true;
								
								// without multi-service, only process a new ride when the device is available
								if(!GlobalVars.MULTI_SERVICE)
									if(GlobalVars.getInstance().getDeviceStatus(context) != TaxipagoApplication.DEVICE_STATUS_DISPONIBLE)
										process_service = false;
								
								// A NumberFormatException from a non-numeric id in
								// carreraProcessing is caught neither there nor by the inner
								// JSONException catch here, so it ends in the outer catch and the
								// poll returns 0.
								if(process_service)
									carreraProcessing(carrerasObject);
							}
						}
						
						return GlobalVars.getInstance().getDeviceStatus(this.context);
					}
				} catch (JSONException e) {
					if (debug) Log.e(TAG, "Error: "+e);
				}	
			}
		}catch (Exception e){
			if (debug) Log.e(TAG, "ex: "+e.getMessage().toString());
		}
		return 0;
	}
	
	/**
	 * Stores a ride pushed through the poll in the local CARRERAS table and notifies the user.
	 * getString throws for any of the five keys if it is missing; that is logged and stops the
	 * method before the database is opened.
	 */
	private void carreraProcessing(JSONObject carrerasObject){
		try {
			
			String ID = carrerasObject.getString("id_carrera");
			String cliente = carrerasObject.getString("cliente");
			String direccion = carrerasObject.getString("direccion");
			String ubicacion = carrerasObject.getString("ubicacion");
			String movil = carrerasObject.getString("movil");
			
			CarrerasActivity.activityIsOpen();
			
			Log.i(TAG, "Carrera recibida mediante pull");
			Log.i(TAG, "ID CARRERA: "+ID);
			Log.i(TAG, "CLIENTE: "+cliente);
			Log.i(TAG, "DIRECCION: "+direccion);
			Log.i(TAG, "UBICACION: "+ubicacion);
			Log.i(TAG, "MOVIL: "+movil);
			
			int id_carrera = Integer.parseInt(ID);
			
			// Ids of zero or below are skipped entirely, with no database access.
			if(id_carrera > 0){
				
				DataBaseHelper database = new DataBaseHelper(this.context);
				database.open();
				String query = "";
				Cursor row;				
				
				try{	            
		            query = "SELECT ID_CARRERA FROM CARRERAS WHERE ID_CARRERA = ?";
		            String[] query_args = {ID};
		            row = database.rawQuery(query, query_args);
		            // The lookup makes insertion idempotent: a ride already stored, for example
		            // one sent again on the next poll, is neither inserted nor notified a second
		            // time.
		            if (row.getCount() > 0){
		            	if(GlobalVars.DEBUG_STATUS) Log.i(TAG, "La carrera id "+ ID +" ya se encuentra registrada");
		            }else{
		    	        ContentValues vals = new ContentValues();	        
		    	        vals.put("ID_CARRERA", ID);
		    	        // New rows are marked as operator rides and start in the waiting state,
		    	        // using the CarrerasService constants.
		    	        vals.put("TIPO", CarrerasService.TIPO_CARRERA_OPERADORA);
		    	        vals.put("CLIENTE", cliente);
		    	        vals.put("DIRECCION", direccion);
		    	        vals.put("UBICACION", ubicacion);
		    	        vals.put("MOVIL", movil);
		    	        vals.put("ESTADO", CarrerasService.ESTADO_CARRERA_ESPERA);		    	        
		    	        database.insert("CARRERAS", vals);
		    	        
		    	        // An open CarrerasActivity is finished before the notification is raised.
		    	        if(CarrerasActivity.activityIsOpen())
		    	        	CarrerasActivity.ActivityThis.finish();
		    	        
		    	        notificarMensaje("Se le ha asignado una carrera", GCMIntentService.TYPE_CARRERA);
		            }
		            row.close();
				}catch (Exception e){
	    			if(GlobalVars.DEBUG_STATUS) Log.e(TAG, "Error insertando datos en la DB local");
				}
				
				database.close();
			}

		
		} catch (JSONException e) {
			if(GlobalVars.DEBUG_STATUS) Log.e(TAG, "Error: "+e);
		}
	}
	
	/**
	 * Shows a notification whose tap opens MainActivity. Only TYPE_CARRERA changes the titles,
	 * adds the "activity" extra and uses its own id; every other type keeps the generic texts and
	 * id 0.
	 */
	private void notificarMensaje(String msg, int type){
		
		Intent intent = new Intent(this.context, MainActivity.class);
		NotificationManager notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		int icono = R.drawable.ic_launcher;
		CharSequence ticker = "Nuevo mensaje Push";
		CharSequence contTitle = "Nuevo mensaje";
		CharSequence contText = msg;
		
		// Serves both as the PendingIntent request code and as the notification id, so a new
		// notification of one type replaces the one of that type already shown.
		int message_type = 0;
		
		switch(type){
		
		case GCMIntentService.TYPE_CARRERA:
			ticker = "Nueva carrera";
			contTitle = "Nueva carrera";
			intent.putExtra("activity", GCMIntentService.TYPE_CARRERA);
			message_type = GCMIntentService.TYPE_CARRERA;
			break;
		}
		
		// The request code is the message type, so each type keeps its own PendingIntent.
		// FLAG_CANCEL_CURRENT cancels the earlier one of the same type so the extras of this intent
		// are the ones delivered.
		PendingIntent pendingIntent = PendingIntent.getActivity(this.context, message_type, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// The action button reuses the content intent. The vibration pattern waits 100 ms,
		// vibrates 250 ms, pauses 100 ms and vibrates 500 ms. Auto-cancel removes the notification
		// once it is tapped.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context)
		        .setContentIntent(pendingIntent)
		        .setTicker(ticker)
		        .setContentTitle(contTitle)
		        .setContentText(contText)
		        .setSmallIcon(icono)
		        .addAction(icono, ticker, pendingIntent)
		        .setVibrate(new long[] {100, 250, 100, 500})
		        .setAutoCancel(true);
		
		//Sound
		try{
			
			// Points to the raw sound resource bundled in this package.
			Uri uri = Uri.parse("android.resource://" + this.context.getPackageName() + "/" + R.raw.mitaxi);
			
			// A new ride and an assigned offer play the bundled sound on the ring stream. Any other type, or a
			// failure building the URI, falls back to the default notification sound.
			switch(type){
			
			case GCMIntentService.TYPE_CARRERA:
			case GCMIntentService.TYPE_OFERTA_ASIGNADA:			
				mBuilder.setSound(uri, AudioManager.STREAM_RING);
				break;
				
			default:
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				break;				
			}			
		}catch(Exception e){			
			e.printStackTrace();
			mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		
		// Builds the notification and issues it.
		notificationManager.notify(message_type, mBuilder.build());
	}
	
	/**
	 * Reports a new device state together with the current position. Returns 1 only when the
	 * server answers status 1, otherwise 0; the local device status is not changed here.
	 */
	public int actualizarEstado(int nuevo_estado){		
		String imei = GlobalVars.getInstance().getImei(this.context);
		REQUEST = new HttpJsonAux();
		
		try{
			String URL = GlobalVars.getInstance().getURLUpdateStatus();
			
			// Stays "0,0" when reading the location throws, for example on a null location, so the
			// request is still sent.
			String LatLng = "0,0";
			
			try{
				Location location = GlobalVars.getInstance().getCurrentLocation();
				LatLng = location.getLatitude()+","+location.getLongitude();
			}catch(Exception e){
				e.printStackTrace();
			}			
			
			ArrayList<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("imei", imei));
			postparams.add(new BasicNameValuePair("estado", Integer.toString(nuevo_estado)));
			postparams.add(new BasicNameValuePair("ubicacion", LatLng));
			
			if (debug) Log.i(TAG, "Enviando: "+postparams+" a " + URL);
			
			JSONArray jsonArray = REQUEST.getServerData(postparams, URL,"GET");
			
			if ((jsonArray!=null)&&(jsonArray.length()>0)){
				JSONObject jsonObject = null;
				try {
					jsonObject = jsonArray.getJSONObject(0);
					if (debug) Log.i(TAG, "JSON_OBJECT Recv: "+jsonObject.toString());					
					
					int logStatus = jsonObject.getInt("status");
					
					if(logStatus == 1)
						return 1;
				} catch (JSONException e) {
					if (debug) Log.e(TAG, "Error: "+e);
				}	
			}
		}catch (Exception e){
			if (debug) Log.e(TAG, "ex: "+e.getMessage().toString());
		}
		return 0;
	}
	
	
	/**
	 * Answers an assigned ride with the given response code. Returns nine strings in this order:
	 * server status, id_carrera, idcliente, cliente, cliente_reservas, direccion, ubicacion, tipo
	 * and estado. Returns null when there is no response, or when data_carrera or any required key
	 * in it is missing. The array is built whatever the status value is, so callers must check
	 * element 0.
	 */
	public String[] respuestaCarreraAsignada(int id_carrera, int respuesta){
		String imei = GlobalVars.getInstance().getImei(this.context);;
		
		REQUEST = new HttpJsonAux();
		String URL = GlobalVars.getInstance().getURLCarreraAsignada();
		
		String LatLng = "0,0";
		
		try{
			Location location = GlobalVars.getInstance().getCurrentLocation();
			LatLng = location.getLatitude()+","+location.getLongitude();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("id", Integer.toString(id_carrera)));
		params.add(new BasicNameValuePair("respuesta", Integer.toString(respuesta)));
		params.add(new BasicNameValuePair("ubicacion", LatLng));
		
		JSONObject jsonObject = getJsonObjectRequest(URL, params);
		String[] carrera_data = null;
		
		if(jsonObject != null){			
			try {				
				JSONObject carreraDataJSONObject = jsonObject.getJSONObject("data_carrera");
				
				try {
					
					String idcarrera = carreraDataJSONObject.getString("id_carrera");					
			        String cliente = carreraDataJSONObject.getString("cliente");
			        
			        // idcliente and cliente_reservas are optional; absent or empty values become
			        // "0".
			        String idcliente = getJSONStringValue(carreraDataJSONObject, "idcliente");
			        
			        if(idcliente == null)
			        	idcliente = "0";
			        
			        String cliente_reservas = getJSONStringValue(carreraDataJSONObject, "cliente_reservas");
			        
			        if(cliente_reservas == null)
			        	cliente_reservas = "0";
			        
			        
			        String direccion = carreraDataJSONObject.getString("direccion");
			        String ubicacion = carreraDataJSONObject.getString("ubicacion");
			        String tipo = carreraDataJSONObject.getString("tipo");
			        String estado = carreraDataJSONObject.getString("estado");
			        
					carrera_data = new String[]{jsonObject.getString("status"), idcarrera, idcliente, cliente, cliente_reservas, direccion, ubicacion, tipo, estado};
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return carrera_data;
	}
	
	/**
	 * Reads an optional string. Returns null when the key is absent, when the value is empty, or
	 * when getString fails, so callers can apply their own default.
	 */
	private String getJSONStringValue(JSONObject json, String key){
		
		if(!json.has(key))
			return null;
		
		try {
			String string = json.getString(key);
			
			if(string.equals(""))
				return null;
			
			return string;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reports the ride id and type together with the position. Returns {status, new_id_carrera}
	 * from the server, or null when there is no response or either key is missing. Example: a
	 * reply with status 1 and new_id_carrera 57 gives {1, 57}.
	 */
	public Integer[] getProcessCarreraCursoDestino(int id_carrera, int tipo_carrera){
		String imei = GlobalVars.getInstance().getImei(this.context);;
		
		REQUEST = new HttpJsonAux();
		String URL = GlobalVars.getInstance().getURLCarreraDestino();
		
		String LatLng = "0,0";
		
		try{
			Location location = GlobalVars.getInstance().getCurrentLocation();
			LatLng = location.getLatitude()+","+location.getLongitude();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		int tipo = tipo_carrera;
		
		// type 3 is reported to the server as type 2
		if(tipo_carrera == 3)
			tipo = 2;
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("id", Integer.toString(id_carrera)));
		params.add(new BasicNameValuePair("tipo", Integer.toString(tipo)));
		params.add(new BasicNameValuePair("ubicacion", LatLng));
		
		JSONObject jsonObject = getJsonObjectRequest(URL, params);
		if(jsonObject != null){			
			try {				
				int logStatus = jsonObject.getInt("status");
				int new_id_carrera = jsonObject.getInt("new_id_carrera");
				
				return new Integer[]{logStatus, new_id_carrera};
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return null;
	}
	
	/**
	 * Closes the current ride held in GlobalVars, which must hold a ride object. Sends its id,
	 * measurement type, cost, charge type and kms together with the position, and returns the
	 * server status or 0.
	 */
	public int getProcessTerminarCarrera(){
		
		Carrera carrera = GlobalVars.getInstance().getCarreraObj();
		
		int id_carrera = carrera.getId();
		int tipo_medicion = carrera.getMedicion();
		
		// Measurement types below 3 are all sent as 1: for example 0, 1 and 2 become 1, while 3
		// and above pass unchanged.
		if(tipo_medicion < 3)
			tipo_medicion = 1;
		
		String costo = carrera.getCosto();
		int tipo_cobro = carrera.getTipoCobro();		
		String kms = carrera.getKms();
		
		String imei = GlobalVars.getInstance().getImei(this.context);
		REQUEST = new HttpJsonAux();
		String URL = GlobalVars.getInstance().getURLTerminarCarrera();
		
		String LatLng = "0,0";
		
		try{
			Location location = GlobalVars.getInstance().getCurrentLocation();
			LatLng = location.getLatitude()+","+location.getLongitude();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("id", Integer.toString(id_carrera)));
		params.add(new BasicNameValuePair("tipo_medicion", Integer.toString(tipo_medicion)));
		params.add(new BasicNameValuePair("costo", costo));
		params.add(new BasicNameValuePair("tipo_cobro", Integer.toString(tipo_cobro)));
		params.add(new BasicNameValuePair("kms", kms));
		params.add(new BasicNameValuePair("ubicacion", LatLng));
		
		// Only voucher and card charges carry an extra parameter; any other charge type sends just
		// the common fields.
		switch(tipo_cobro){
		
		case CarrerasService.COBRO_VOUCHER:			
			params.add(new BasicNameValuePair("voucher", carrera.getVoucher()));
			break;
			
		case CarrerasService.COBRO_TARJETA:
			params.add(new BasicNameValuePair("tarjeta", carrera.getTarjeta()));
			break;
		}
		
		JSONObject jsonObject = getJsonObjectRequest(URL, params);
		if(jsonObject != null){			
			try {				
				return jsonObject.getInt("status");				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		return 0;
	}
	
	/**
	 * Accepts the offer with the given id at the current position. Returns the server status, or 0
	 * when no object comes back or the status is missing.
	 */
	public int sendOfertaRequest(String ID){
		String imei = GlobalVars.getInstance().getImei(this.context);;
		
		REQUEST = new HttpJsonAux();
		String URL = GlobalVars.URL_ACEPTAR_OFERTA;
		
		String LatLng = "0,0";
		
		try{
			Location location = GlobalVars.getInstance().getCurrentLocation();
			LatLng = location.getLatitude()+","+location.getLongitude();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("id", ID));		
		params.add(new BasicNameValuePair("ubicacion", LatLng));
		
		JSONObject jsonObject = getJsonObjectRequest(URL, params);
		if(jsonObject != null){			
			try {				
				return jsonObject.getInt("status");				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		return 0;
	}
	
	/**
	 * Fetches offers for the current position. The offers list in GlobalVars is replaced only when
	 * status is 1 and ofertas is present and non-null. The raw status is returned either way, with
	 * 0 for no response.
	 */
	public int getOfertas(){
		
		String imei = GlobalVars.getInstance().getImei(this.context);;
		REQUEST = new HttpJsonAux();
		
		String URL = GlobalVars.URL_GET_OFERTAS;
		String LatLng = "0,0";
		
		try{
			Location location = GlobalVars.getInstance().getCurrentLocation();
			LatLng = location.getLatitude()+","+location.getLongitude();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("ubicacion", LatLng));
		
		JSONObject jsonObject = getJsonObjectRequest(URL, params);
		if(jsonObject != null){			
			try {				
				int status = jsonObject.getInt("status");
				
				if((status == 1) && (!jsonObject.isNull("ofertas")))
					GlobalVars.getInstance().setOfertasList(jsonObject.getJSONArray("ofertas"));
				
				return status;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		return 0;
	}
	
	/**
	 * Requests the history for the given fecha string, which is passed as is. With status 1 and a
	 * non-null data_history, the list replaces the history in GlobalVars. Returns the server
	 * status, or 0.
	 */
	public int getHistorial(String fecha){
		
		String imei = GlobalVars.getInstance().getImei(this.context);;
		REQUEST = new HttpJsonAux();
		
		String URL = GlobalVars.URL_GET_HISTORIAL;		
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("fecha", fecha));
		
		JSONObject jsonObject = getJsonObjectRequest(URL, params);
		if(jsonObject != null){			
			try {				
				int status = jsonObject.getInt("status");
				
				if((status == 1) && (!jsonObject.isNull("data_history"))){
					GlobalVars.getInstance().setHistorialList(jsonObject.getJSONArray("data_history"));
					status = 1;
				}				
				
				return status;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		return 0;
	}
	
	/**
	 * Sends a message for the client of the current ride, whose id is taken from the ride object
	 * in GlobalVars. When status is 1 and mensajes exists, the client message list is replaced.
	 * Returns the server status or 0.
	 */
	public int updateClientesMessage(String message){
		
		Carrera carrera = GlobalVars.getInstance().getCarreraObj();
		String idcliente = carrera.getIdCliente();
		
		String imei = GlobalVars.getInstance().getImei(this.context);;
		REQUEST = new HttpJsonAux();
		
		String URL = GlobalVars.URL_UPDATE_CLIENTE_MENSAJES;
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("idcliente", idcliente));
		params.add(new BasicNameValuePair("message", message));
		
		JSONObject jsonObject = getJsonObjectRequest(URL, params);
		if(jsonObject != null){			
			try {				
				int status = jsonObject.getInt("status");
				
				if((status == 1) && (jsonObject.has("mensajes"))){
					GlobalVars.getInstance().setClientesMessagesList(jsonObject.getJSONArray("mensajes"));
					status = 1;
				}				
				
				return status;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		return 0;
	}
	
	/**
	 * Shared by the later methods: logs the request when debug is on, sends the params with "GET",
	 * and returns the first object of the reply. Returns null when the reply is null or empty, or
	 * when its first element is not an object.
	 */
	private JSONObject getJsonObjectRequest(String URL, ArrayList<NameValuePair> PARAMS){
		JSONArray jsonArray = null;
		
		REQUEST = new HttpJsonAux();
		
		if (debug) Log.i(TAG, "Enviando: "+PARAMS+" a " + URL);
		
		jsonArray = REQUEST.getServerData(PARAMS, URL,"GET");
		
		if ((jsonArray!=null)&&(jsonArray.length()>0)){			
			try {
				return jsonArray.getJSONObject(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
		return null;
	}
	
	
	
	/**
	 * Sends a message and reloads the message list. The list is stored before the status is
	 * checked, so it is replaced even when status is not 1. A reply without mensajes throws and
	 * returns 0, even with status 1.
	 */
	public int updateMessages(String mensaje){
		
		String imei = GlobalVars.getInstance().getImei(this.context);;
		REQUEST = new HttpJsonAux();
		
		String URL = GlobalVars.getInstance().getURLUpdateMessages();
		
		ArrayList<NameValuePair> postparams = new ArrayList<NameValuePair>();
		postparams.add(new BasicNameValuePair("imei", imei));
		postparams.add(new BasicNameValuePair("mensaje", mensaje));
		
		if (debug) Log.i(TAG, "Enviando: "+postparams.toString()+" a " + URL);
		
		JSONArray jsonArray = REQUEST.getServerData(postparams, URL,"GET");
		
		if ((jsonArray!=null)&&(jsonArray.length()>0)){
			JSONObject jsonObject = null;
			try {
				jsonObject = jsonArray.getJSONObject(0);
				
				int logStatus = jsonObject.getInt("status");
				
				GlobalVars.getInstance().setMessagesList(jsonObject.getJSONArray("mensajes"));
				
				if(logStatus == 1)
					return 1;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		return 0;
	}
}
