/*
 * Runs a bound Android service that tracks the state of taxi rides in the local CARRERAS table and
 * drives a GPS-based taximeter. Clients reach it through the Messenger returned by onBind. Its
 * handler dispatches on msg.what to a ride state change, a meter start or stop, or a meter reset.
 * The meter is a one-second Timer whose task reads the current location from GlobalVars, adds
 * waiting or distance cost, advances an elapsed-time counter and broadcasts the running totals
 * under BROADCAST_ACTION. Totals, the last position and the elapsed time live in the "taximetro"
 * SharedPreferences, so they outlive the service: onCreate reloads them and stopTaximetroGps
 * zeroes them. Stopping and each tick are serialized on the service instance's monitor.
 */
package com.belrolix.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.belrolix.logdis_easycar.DataBaseHelper;
import com.belrolix.logdis_easycar.GlobalVars;
import com.belrolix.models.Carrera;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class CarrerasService extends Service {
	
	/**
	 * Static, so one value is shared by every instance and caller. Within this class it is written
	 * only through setEstadoCarrera.
	 */
	private static int ESTADO_CARRERA;
	private String TAG="CARRERAS_SERVICE";
	/**
	 * Static so callers can ask isRunning() without binding. It is true from onCreate until
	 * onDestroy.
	 */
	private static boolean isRunning=false;
	private SharedPreferences PARAMS_APP;
	
	public static final String BROADCAST_ACTION="BROADCAST_CARRERAS_ACTION";
	
	public static final int ACTION_CAMBIAR_ESTADO_CARRERA=1;
	public static final int ACTION_ACTIVAR_MEDICION_CARRERA=2;
	public static final int ACTION_RESET_TAXIMETRO=3;
	
	public static final int MEDICION_CARRERA_TAXIMETRO=1;
	public static final int MEDICION_CARRERA_GPS=2;
	public static final int MEDICION_CARRERA_TIEMPO=3;
	public static final int MEDICION_CARRERA_PACTADA=4;
	
	public static final int MEDICION_OPCION_DETENER=0;
	public static final int MEDICION_OPCION_INICIAR=1;
	
	public static final int ESTADO_CARRERA_INACTIVO=0;
	public static final int ESTADO_CARRERA_ESPERA=1;
	public static final int ESTADO_CARRERA_CURSO_CLIENTE=2;
	public static final int ESTADO_CARRERA_CURSO_DESTINO=3;
	public static final int ESTADO_CARRERA_COBRAR=4;
	
	public static final int COBRO_EFECTIVO=1;
	public static final int COBRO_VOUCHER=2;
	public static final int COBRO_TARJETA=3;
	
	public static final int TIPO_CARRERA_OPERADORA=1;
	public static final int TIPO_CARRERA_CALLE=2;
	public static final int TIPO_CARRERA_OFERTA=3;
	
	/**
	 * Indexed by the ESTADO_CARRERA_* values 0 to 4. For example, index ESTADO_CARRERA_COBRAR (4)
	 * gives "Carrera Cobro".
	 */
	public static final String CARRERA_LABEL_STATUS[]={
		"Inactivo",
		"En espera",
		"Curso Cliente",
		"Curso Destino",
		"Carrera Cobro"
	};
	
	//------------ Variable para el taximetro
	public SharedPreferences taxSharePreferences;
	/**
	 * Mirrors the persisted TAXIMETRO_ESTADO flag. After the service is recreated it can be true
	 * while timerTaximetroGps is still null, and startTaximetroGps checks for that case.
	 */
	private boolean TAXIMETRO_ON=false;
	private Location currentBestLocation;
	
	public static final String TAXIMETRO_ESTADO="estado_taximetro";
	public static final String TAXIMETRO_DISTANCIA="distancia";
	public static final String TAXIMETRO_COSTO_ESPERA="costo_espera";
	public static final String TAXIMETRO_COSTO_RECORRIDO="costo_recorrido";
	public static final String TAXIMETRO_COSTO_TOTAL="costo_total";
	
	
	/**
	 * Loaded in onCreate and zeroed in stopTaximetroGps. The tick reads and writes the running
	 * totals in taxSharePreferences directly rather than through these fields.
	 */
	private float distancia=0;
	private float costoEspera=0;
	private float costoRecorrido=0;
	private float costoTotal=0;
	
	private String latitud;
	private String longitud;
	
	/**
	 * Non-null only while the meter runs. stopTaximetroGps sets it to null, and the tick checks
	 * for that to detect a stop.
	 */
	Timer timerTaximetroGps=null;
	
	boolean fit=false;
	
	public static void setEstadoCarrera(int estado){
		ESTADO_CARRERA=estado;
	}
	
	public static int getEstadoCarrera(){
		return ESTADO_CARRERA;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		if(GlobalVars.DEBUG_STATUS){
			Log.i(TAG, "Service Started");
		}
		
		taxSharePreferences=getApplicationContext().getSharedPreferences("taximetro", Context.MODE_PRIVATE);
		
		if(GlobalVars.DEBUG_STATUS){
			Log.i(TAG, "Definiendo valores");
		}
		
		
		// Restores the meter flag and totals saved by earlier ticks, so a service recreated
		// mid-ride still knows the meter was on.
		TAXIMETRO_ON=taxSharePreferences.getBoolean(TAXIMETRO_ESTADO, false);
		distancia=taxSharePreferences.getFloat(TAXIMETRO_DISTANCIA, 0);
		costoEspera=taxSharePreferences.getFloat(TAXIMETRO_COSTO_ESPERA, 0);
		costoRecorrido=taxSharePreferences.getFloat(TAXIMETRO_COSTO_RECORRIDO, 0);
		costoTotal=taxSharePreferences.getFloat(TAXIMETRO_COSTO_TOTAL, 0);
		
		isRunning=true;
	}
	
	
	 @Override
	    public IBinder onBind(Intent intent) {
		 
		 if(GlobalVars.DEBUG_STATUS){
			 Log.i(TAG, "Comunicaci\ufffdn con Servicio OK");
		 }
		 
	        return mMessenger.getBinder();
	    }
	
	 @Override
	public void onDestroy() {
		 
		 // Cancelling stops further ticks. The persisted flag and totals are left as they are, so
		 // a later start on a new instance resumes them instead of starting from zero.
		 if(timerTaximetroGps!=null){
			 timerTaximetroGps.cancel();
		 }
		 
		 if(GlobalVars.DEBUG_STATUS){
			 Log.i(TAG, "Ejecuci\ufffdn de servicio destruido");
		 }
		 
		 isRunning=false;
		super.onDestroy();
	}
	
	public static boolean isRunning(){
		return isRunning;
	}
	
	public boolean handleMessage(Message msg) {
		
		return false;
	}
	
	
	public void gestionarMedicionCarreras(int tipo_medicion, int opcion){
		// Only the GPS and agreed-fare types start or stop the meter. The taximeter type, the time
		// type and any other opcion value do nothing.
		switch(tipo_medicion){
		case MEDICION_CARRERA_TAXIMETRO:
			break;
		case MEDICION_CARRERA_PACTADA:
		case MEDICION_CARRERA_GPS:
			switch(opcion){
			case MEDICION_OPCION_INICIAR:
				startTaximetroGps();
				break;
			case MEDICION_OPCION_DETENER:
				stopTaximetroGps();
				break;
			}
			break;
		}
	}
	
	/**
	 * Elapsed meter time. initTimerTaximetroGPS reloads it from the preferences, and each tick
	 * advances it by one second and writes it back.
	 */
	int h=0;
	int m=0;
	int s=0;
	
	
	/**
	 * Can be called repeatedly. When the flag is off it starts a fresh timer. When the flag is on
	 * but no timer exists, as after a restart, it starts the timer again and continues from the
	 * persisted totals and time.
	 */
	private void startTaximetroGps(){
		
		if(TAXIMETRO_ON==false){
		if(GlobalVars.DEBUG_STATUS){
			Log.i(TAG, "Inicializando Taximetro");
		}
		initTimerTaximetroGPS();
		}else{
			if(GlobalVars.DEBUG_STATUS){
				Log.i(TAG, "El taximetro fue iniciado previamente");
			}
			
			if(timerTaximetroGps==null){
				
				if(GlobalVars.DEBUG_STATUS){
					Log.i(TAG, "Se detecto timer del taximetro parado, inicializando...");
				}
				initTimerTaximetroGPS();
			}
		}
	}
	
	private void initTimerTaximetroGPS(){
		
		PARAMS_APP=GlobalVars.getInstance().getParams(getApplicationContext());
		
		currentBestLocation=null;
		
		
		// Reloading these keeps elapsed time continuous across restarts. After stopTaximetroGps
		// they are all 0.
		h=taxSharePreferences.getInt("horas", 0);
		m=taxSharePreferences.getInt("minutos", 0);
		s=taxSharePreferences.getInt("segundos", 0);
		
		timerTaximetroGps=new Timer();
		// A delay of 0 runs the first tick at once, then one tick every 1000 ms. Each tick counts
		// as one second of time and waiting cost.
		timerTaximetroGps.schedule(new TaskTaximetroGPS(), 0, 1000);
		
		SharedPreferences.Editor localEditor=taxSharePreferences.edit();
		localEditor.putBoolean(TAXIMETRO_ESTADO, true);
		localEditor.commit();
		TAXIMETRO_ON=true;
		
		if(GlobalVars.DEBUG_STATUS){
			Log.i(TAG, "Costo Arranque: "+PARAMS_APP.getFloat("COSTO_ARRANQUE", 0));
			Log.i(TAG, "Costo Km: "+PARAMS_APP.getFloat("COSTO_KILOMETRO", 0));
			Log.i(TAG, "Costo Espera: "+PARAMS_APP.getFloat("COSTO_ESPERA", 0));
			Log.i(TAG, "Costo Minimo: "+PARAMS_APP.getFloat("TARIFA_MINIMA", 0));
			Log.i(TAG, "Costo Total espera: "+Float.toString(taxSharePreferences.getFloat(TAXIMETRO_COSTO_ESPERA, 0)));
			Log.i(TAG, "Costo Total recorrido: "+Float.toString(taxSharePreferences.getFloat(TAXIMETRO_COSTO_RECORRIDO, 0)));
			Log.i(TAG, "Distancia recorrida: "+Float.toString(taxSharePreferences.getFloat(TAXIMETRO_DISTANCIA, 0)));
			Log.i(TAG, "Tiempo: "+Integer.toString(taxSharePreferences.getInt("minutos", 0))+":"+Integer.toString(taxSharePreferences.getInt("segundos", 0)));
			Log.i(TAG, "Taximetro en progreso");
		}
		
	}
	
	/**
	 * Shares the service monitor with each tick, so the reset is never half-applied while a tick
	 * is writing.
	 */
	private synchronized void stopTaximetroGps(){
		if(TAXIMETRO_ON==true){
			if(timerTaximetroGps!=null){
				timerTaximetroGps.cancel();
			}
			timerTaximetroGps=null;
			TAXIMETRO_ON=false;
			
			distancia=0;
			costoEspera=0;
			costoRecorrido=0;
			costoTotal=0;
			if(GlobalVars.DEBUG_STATUS){
				Log.i(TAG, "Taximetro detenido");
			}
		}
		// These writes run even when the meter was not on, so ACTION_RESET_TAXIMETRO always clears
		// the flag, totals and time. The saved latitud and longitud are kept, so the first tick
		// after a restart measures from the last saved position.
		SharedPreferences.Editor localEditor=taxSharePreferences.edit();
		localEditor.putBoolean(TAXIMETRO_ESTADO, false);
		localEditor.putFloat(TAXIMETRO_DISTANCIA, 0);
		localEditor.putFloat(TAXIMETRO_COSTO_ESPERA, 0);
		localEditor.putFloat(TAXIMETRO_COSTO_RECORRIDO, 0);
		localEditor.putFloat(TAXIMETRO_COSTO_TOTAL, 0);
		localEditor.putInt("horas",0);
		localEditor.putInt("minutos",0);
		localEditor.putInt("segundos",0);
		localEditor.commit();
		
		if(GlobalVars.DEBUG_STATUS){
			Log.i(TAG, "Valores reseteados");
		}
	}
	
	
	/**
	 * Updates the database state and the device status first. It then posts that status in the
	 * background and reloads the ride row to build the shared Carrera and the broadcast.
	 */
	public void setEstadoCursoCliente(int id_carrera){
		
		cambiarEstadoCarrera(id_carrera, ESTADO_CARRERA_CURSO_CLIENTE);
		GlobalVars.getInstance().setDeviceStatus(getApplicationContext(), TaxipagoApplication.DEVICE_STATUS_CURSO_CLIENTE);
		
		// Runs without waiting. The request sends whatever device status GlobalVars holds when the
		// background task executes.
		new asyncUpdateDeviceStatus().execute();
		
		DataBaseHelper DATABASE=new DataBaseHelper(getApplicationContext());
		DATABASE.open();
		
		String sqlGetCarrera="SELECT ID_CARRERA, IDCLIENTE, CLIENTE, DIRECCION, UBICACION, MOVIL, CLIENTERESERVAS" +
				" FROM CARRERAS WHERE ID_CARRERA=?";
		String params[]={
			Integer.toString(id_carrera)	
		};
		// Cursor column indexes follow the SELECT order: 1 is IDCLIENTE through 6 is
		// CLIENTERESERVAS.
		Cursor cursorCarrera=DATABASE.rawQuery(sqlGetCarrera, params);
		// If no row has this id, nothing is broadcast and the shared Carrera is unchanged,
		// although the ESTADO update above has already been attempted.
		if(cursorCarrera.moveToFirst()){
			Context context=getApplicationContext();
			Intent intent=new Intent(BROADCAST_ACTION);
			Carrera carreraObj=new Carrera();
			carreraObj.setVal(Carrera.INDEX_ID, null, id_carrera);
			carreraObj.setVal(Carrera.INDEX_IDCLIENTE, cursorCarrera.getString(1), 0);
			carreraObj.setVal(Carrera.INDEX_CLIENTE, cursorCarrera.getString(2), 0);
			carreraObj.setVal(Carrera.INDEX_DIRECCION, cursorCarrera.getString(3), 0);
			carreraObj.setVal(Carrera.INDEX_UBICACION, cursorCarrera.getString(4), 0);
			carreraObj.setVal(Carrera.INDEX_TIPO, null, TIPO_CARRERA_OPERADORA);
			carreraObj.setVal(Carrera.INDEX_ESTADO, null, ESTADO_CARRERA_CURSO_CLIENTE);
			carreraObj.setVal(Carrera.INDEX_MEDICION, null, 0);
			carreraObj.setVal(Carrera.INDEX_TIEMPO_DURACION, "", 0);
			carreraObj.setVal(Carrera.INDEX_KMS, "", 0);
			carreraObj.setVal(Carrera.INDEX_COSTO, "", 0);
			carreraObj.setVal(Carrera.INDEX_TIPO_COBRO, null, 0);
			carreraObj.setVal(Carrera.INDEX_MOVIL, cursorCarrera.getString(5), 0);
			carreraObj.setVal(Carrera.INDEX_CLIENTE_RESERVAS, null, cursorCarrera.getInt(6));
			GlobalVars.getInstance().setCarreraObj(carreraObj);
			
			// The action extra lets receivers tell this broadcast apart from the per-second meter
			// broadcast, which carries action 3.
			intent.putExtra("action", 2);
			intent.putExtra("idcliente", carreraObj.getIdCliente());
			intent.putExtra("cliente_reservas", carreraObj.getClienteReservas());
			intent.putExtra("cliente", carreraObj.getCliente());
			intent.putExtra("direccion", carreraObj.getDireccion());
			intent.putExtra("movil", carreraObj.getMovil());
			context.sendBroadcast(intent);
			
		}
		cursorCarrera.close();
		DATABASE.close();
	}
	
	public int crearCarreraCalle(){
		
		return 0;
	}
	
	
	public void cambiarEstadoCarrera(int id_carrera, int estado){
		DataBaseHelper DATABASE=new DataBaseHelper(getApplicationContext());
		DATABASE.open();
		
		ContentValues values=new ContentValues();
		values.put("ESTADO", estado);
		// The int id is concatenated into the where clause. If no row matches, nothing changes.
		DATABASE.update("CARRERAS", values, "ID_CARRERA="+id_carrera);
		
		DATABASE.close();
	}
	
	public void eliminarCarrera(int id_carrera){
		
		DataBaseHelper DATABASE=new DataBaseHelper(getApplicationContext());
		DATABASE.open();
		
		DATABASE.delete("CARRERAS", "ID_CARRERA="+id_carrera, null);
		
		DATABASE.close();
		
	}
	
	/**
	 * Metodo que crea una Carrera por defecto
	 */
	public static void crearInstanciaCarreraPorDefecto(){
		// Fallback kept when no location is available.
		String LatLng="0,0";
		try{
		Location location=GlobalVars.getInstance().getCurrentLocation();
		// A null location throws NullPointerException here, which is caught, so LatLng stays
		// "0,0".
		LatLng=location.getLatitude()+","+location.getLongitude();
		}catch(Exception e){
			e.printStackTrace();
		}
		Carrera carreraObj=new Carrera();
		carreraObj.setVal(Carrera.INDEX_ID, null, 0);
		carreraObj.setVal(Carrera.INDEX_IDCLIENTE, "", 0);
		carreraObj.setVal(Carrera.INDEX_CLIENTE, "No cliente", 0);
		carreraObj.setVal(Carrera.INDEX_DIRECCION, "No direcci\u00f3n", 0);
		carreraObj.setVal(Carrera.INDEX_UBICACION, LatLng, 0);
		carreraObj.setVal(Carrera.INDEX_TIPO, null, TIPO_CARRERA_CALLE);
		// A street ride starts directly in the course-to-destination state, with placeholder
		// client and address text.
		carreraObj.setVal(Carrera.INDEX_ESTADO, null, ESTADO_CARRERA_CURSO_DESTINO);
		carreraObj.setVal(Carrera.INDEX_MEDICION, null, 0);
		carreraObj.setVal(Carrera.INDEX_TIEMPO_DURACION, "", 0);
		carreraObj.setVal(Carrera.INDEX_KMS, "", 0);
		carreraObj.setVal(Carrera.INDEX_COSTO, "", 0);
		carreraObj.setVal(Carrera.INDEX_TIPO_COBRO, "", 0);
		GlobalVars.getInstance().setCarreraObj(carreraObj);
	}
	
	public static int getTotalCarreras(Context context){
		DataBaseHelper DATABASE=new DataBaseHelper(context);
		DATABASE.open();
		
		String campos[]={"ID_CARRERA","ESTADO"};
		// Counts every row in any state. The chosen columns and ordering do not change the count.
		Cursor cursorCarreras=DATABASE.query("CARRERAS", campos, null, null, null, null, "ID_CARRERA ASC");
		
		int total_carreras=cursorCarreras.getCount();
		cursorCarreras.close();
		
		DATABASE.close();
		return total_carreras;
	}
	
	/**
	 * Created by the field initializer while the service is being constructed, so it uses that
	 * thread's Looper. For a service that is the main thread.
	 */
	class IncomingHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			
			
			if(GlobalVars.DEBUG_STATUS){
				Log.i(TAG, "Mensaje recibido por el servicio");
			}
			
			// Values of zero or below, and unknown codes, are ignored.
			if(msg.what>0){
				switch(msg.what){
				case ACTION_CAMBIAR_ESTADO_CARRERA:
					int id_carrera=msg.getData().getInt("id");
					int estado=msg.getData().getInt("estado");
					if(GlobalVars.DEBUG_STATUS){
						Log.i(TAG, "Se solicito cambio de estado a la carrera "+id_carrera+" al estado "+estado);
					}
					// Only ESTADO_CARRERA_CURSO_CLIENTE is acted on. Any other requested state is
					// logged and dropped.
					switch(estado){
					case ESTADO_CARRERA_CURSO_CLIENTE:
						setEstadoCursoCliente(id_carrera);
						break;
					}
					break;
				case ACTION_ACTIVAR_MEDICION_CARRERA:
					int id=msg.getData().getInt("id");
					int tipo_medicion=msg.getData().getInt("tipo_medicion");
					int opcion=msg.getData().getInt("opcion");
					
					// Bundle.getInt returns 0 for a missing key. An absent opcion therefore equals
					// MEDICION_OPCION_DETENER and stops the meter.
					gestionarMedicionCarreras(tipo_medicion, opcion);
					break;
				case ACTION_RESET_TAXIMETRO:
					stopTaximetroGps();
					break;
				}
			}
			
			
		}
		
	}
	
	/**
	 * Runs on the Timer's own thread, not the main thread, so it locks the service before touching
	 * shared state.
	 */
	public class TaskTaximetroGPS extends TimerTask{
		
		float costoBase=0.01f;
		float bruteDistance=0;
		float distance=0;
		
		Location lastLocation;

		@Override
		public void run() {
			synchronized (CarrerasService.this) {
				// stopTaximetroGps holds the same lock, so a stop or reset never interleaves with a
				// tick, and a tick already due when the timer was cancelled leaves the reset alone.
				if (timerTaximetroGps == null) return;
			
				TAXIMETRO_ON=true;
			
				lastLocation=GlobalVars.getInstance().getCurrentLocation();
			
				Location loc1=new Location("Loc1");
				Location loc2=new Location("Loc2");
				// The position saved by the previous tick, stored as floats. It is 0,0 before any
				// tick has saved one.
				loc1.setLatitude(taxSharePreferences.getFloat("latitud", 0));
				loc1.setLongitude(taxSharePreferences.getFloat("longitud", 0));
			
				SharedPreferences.Editor localEditor=taxSharePreferences.edit();
			
				double velocidad=0;
			
				// Without a location fix these stay "0.00". Speed stays 0, so the tick counts as
				// waiting and 0,0 is saved as the position.
				latitud="0.00";
				longitud="0.00";
			
				if(lastLocation!=null){
					latitud=String.valueOf(lastLocation.getLatitude());
					longitud=String.valueOf(lastLocation.getLongitude());
				
					// getSpeed is in m/s. The value is scaled by 1.04720908 and then converted to
					// km/h. For example, 10 m/s gives 10.472, times 3.6 is 37.70 km/h.
					velocidad=lastLocation.getSpeed()-(lastLocation.getSpeed()*-0.04720908f);
					velocidad = (float)(velocidad * 3.6);
				}
			
				loc2.setLatitude(Float.parseFloat(latitud));
				loc2.setLongitude(Float.parseFloat(longitud));		
			
				double costo_recorrido=taxSharePreferences.getFloat(TAXIMETRO_COSTO_RECORRIDO, 0);
				double costo_espera=taxSharePreferences.getFloat(TAXIMETRO_COSTO_ESPERA, 0);
		
			
				if(GlobalVars.DEBUG_STATUS){
					Log.i(TAG, "Costo i >>>>>>>> "+Double.toString(costo_recorrido));
				}
			
				if(velocidad<=15){//Cuando esta detenido, o menor a 15Km/hr
				
					// Adds one sixtieth of the per-minute waiting rate each second. With the
					// default 0.13 that is about 0.002167 per tick, or 0.13 per minute.
					localEditor.putFloat(TAXIMETRO_COSTO_ESPERA, (float)(costo_espera+(PARAMS_APP.getFloat("COSTO_ESPERA", 0.13f)/60f)));
				
				}else if(taxSharePreferences.getFloat("longitud", 0)!=0){      
				
					// Scales the straight-line distance between the last two positions by
					// 1.03942093. For example, 100 m becomes 103.94 m.
					double desplazamiento=(loc1.distanceTo(loc2))-(loc1.distanceTo(loc2)*-0.03942093f);
				
					if(desplazamiento<0){
						desplazamiento=0;
					}
				
					if(GlobalVars.DEBUG_STATUS){
						Log.i(TAG, "Desplazamiento > "+Double.toString(desplazamiento));
					}
				
					// Caps the distance counted for one one-second tick at 200 m.
					if(desplazamiento>200){
						if(GlobalVars.DEBUG_STATUS){
							Log.i(TAG, "Distancia de desplazamiento corregido por superar relaci\ufffdn distancia velocidad");
						}
						desplazamiento=200;
					}
				
				
					if(GlobalVars.DEBUG_STATUS){
						Log.i(TAG, "Desplazamiento >>> "+Double.toString(desplazamiento));
					}
				
				
					// "distancia" is the same key as TAXIMETRO_DISTANCIA, which the broadcast
					// reports.
					float old_distance=taxSharePreferences.getFloat("distancia", 0);
					localEditor.putFloat("distancia", ((float)desplazamiento+old_distance));
				
				
					// Converts metres to kilometres and applies the per-kilometre rate. For
					// example, 103.94 m is 0.10394 km, times the default 0.45 gives about 0.0468.
					double costo_temp=desplazamiento/1000D;
					costo_recorrido+=costo_temp*PARAMS_APP.getFloat("COSTO_KILOMETRO", 0.45f);
				
					localEditor.putFloat(TAXIMETRO_COSTO_RECORRIDO, (float)costo_recorrido);
				
				
					// Recomputed only for the log line below.
					costo_temp=costo_temp*PARAMS_APP.getFloat("COSTO_KILOMETRO", 0.45f);
				
					if(GlobalVars.DEBUG_STATUS){
						Log.i(TAG, "Distancia GPS > "+Double.toString(loc1.distanceTo(loc2)/1000f));
					}
				
					if(GlobalVars.DEBUG_STATUS){
						Log.i(TAG, "Costo > "+Double.toString(costo_temp));
					}
				
					if(GlobalVars.DEBUG_STATUS){
						Log.i(TAG, "Costo total >>> "+Double.toString(costo_recorrido));
					}
				
				}
			
				// This commit must come first so the reads on the next line see this tick's added
				// cost. The total is the start fee plus distance cost plus waiting cost, for
				// example 0.4 + 0.0468 + 0.0022 = 0.449.
				localEditor.commit();
				double costo_total=(PARAMS_APP.getFloat("COSTO_ARRANQUE", 0.4f)+taxSharePreferences.getFloat(TAXIMETRO_COSTO_RECORRIDO, 0))+taxSharePreferences.getFloat(TAXIMETRO_COSTO_ESPERA, 0);
				localEditor.putFloat(TAXIMETRO_COSTO_TOTAL, (float)costo_total);
			
				localEditor.putFloat("velocidad", (float)velocidad);
				// The saved position becomes the next tick's loc1.
				localEditor.putFloat("latitud", Float.parseFloat(latitud));
				localEditor.putFloat("longitud", Float.parseFloat(longitud));
			
				// Rolls the counters over. From 0:59:59 one tick makes s 60, which carries into m
				// as 60 and then into h, giving 1:00:00.
				s++;
				if(s==60){
					m++;
					s=0;
				}
			
				if(m==60){
					h++;
					m=0;
				}
			
				localEditor.putInt("horas", h);
				localEditor.putInt("minutos", m);
				localEditor.putInt("segundos", s);
			
				// A second commit persists the total, speed, position and time written after the
				// first one.
				localEditor.commit();
			
				String segundos=addCeroTime(s);
				String minutos=addCeroTime(m);
				String horas=addCeroTime(h);
			
				Context context=getApplicationContext();
			
			
				Intent intent=new Intent(BROADCAST_ACTION);
				intent.putExtra("action", ACTION_RESET_TAXIMETRO);
				intent.putExtra("velocidad", (float)velocidad);
				// Formatted as hh:mm:ss, for example "01:05:09".
				intent.putExtra("tiempo_transcurrido", horas+":"+minutos+":"+segundos);
			
				// Stored metres are divided by 1000 and shown with two decimals, so 1534 m becomes
				// "1.53". The decimal separator follows the default locale.
				intent.putExtra("kilometros_recorridos", String.format("%.2f", taxSharePreferences.getFloat(TAXIMETRO_DISTANCIA, 0)/1000f));
			
				intent.putExtra("costo_actual", (float)costo_total);
			
				context.sendBroadcast(intent);
			
			
			
			}
		}
		
		/**
		 * Left-pads to at least two characters: 7 gives "07", and 100 stays "100".
		 */
		private String addCeroTime(int num){
			String time=Integer.toString(num);
			return String.format("%2s", time).replace(' ', '0');
		}
		
	}
	
	
	/**
	 * Built when the instance is constructed, so it already exists when onBind returns its binder.
	 */
	final Messenger mMessenger=new Messenger(new IncomingHandler());
	
	/**
	 * Sends the device status to the server off the main thread. It is started from
	 * setEstadoCursoCliente with no arguments.
	 */
	public class asyncUpdateDeviceStatus extends AsyncTask<Integer, Integer, Void>{

		private int result_status;
		
		@Override
		protected void onPostExecute(Void result) {
		
			
		}

		@Override
		protected Void doInBackground(Integer... arg0) {
			
			HttpRequestHelper REQUEST=new HttpRequestHelper(getApplicationContext());
			
			result_status=REQUEST.actualizarEstado(GlobalVars.getInstance().getDeviceStatus(getApplicationContext()));
			
			return null;
		}
		
	}
	
}
