/*
 * Holds process-wide app state in one instance, created when the class loads and reached through
 * getInstance. The state covers server endpoint strings, two location fixes, the assigned Carrera,
 * and in-memory lists of messages, offers and history rows parsed from server JSON arrays. Values
 * that must outlive the process go to the default SharedPreferences: fare parameters, unit data,
 * device status, last update time, printer address and arbitrary ints. Each of those methods
 * therefore takes a Context and re-reads the store instead of caching. The list getters return the
 * live lists, so callers see later set, add, delete and clear calls. No method synchronizes access
 * to the shared fields.
 */
package com.belrolix.logdis_easycar;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belrolix.models.Carrera;
import com.belrolix.services.TaxipagoApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields are shared class-wide, while the lists, locations and endpoint strings below
 * belong to the single instance and are reachable only through getInstance.
 */
public class GlobalVars {

	/* URL for application updates */
	public static String URL_UPDATEAPP = "http://www.vendor.example/app/taxi/";
	
	/* Base URL for the application */
	public static String URLBASE = "http://ws1.backend.example/";
	
	/* The application is on service mode (True) or it's in idle mode (False) */
	public static boolean OFERTAS_EN_SERVICIO = true;
	
	/* The application have DEBUG STATUS (True) or RELEASE STATUS (False) */
	public static boolean DEBUG_STATUS = true;
	
	/* Get the status of application, whether it has support to multi services or Mono Service */
    public static boolean MULTI_SERVICE = false;
	
	
	
	/**
	 * Reads the instance field DEBUG, which is set apart from the static DEBUG_STATUS that the
	 * activities read, so changing one does not change the other.
	 */
	public boolean getDebugStatus(){
		return DEBUG;
	} 
	
	/* Application Status values for controller purposes */
	public static final int HTTP_RESULT_ERROR_CONNECT = 0;
	/**
	 * HTTP_RESULT_OK is the only success code; HistorialActivity compares a request's status
	 * against it and treats every other value as failure.
	 */
	public static final int HTTP_RESULT_OK = 1;	
	public static final int HTTP_RESULT_ERROR_TOKEN = 2;
	public static final int HTTP_RESULT_ERROR_MISSING_DATA = 3;
	public static final int HTTP_RESULT_ERROR_ALREADY_FOUND_DATA = 4;
	public static final int HTTP_RESULT_ERROR_DB_PROCESS = 5;
	public static final int HTTP_RESULT_ERROR_UNKNOWN = 6;
	public static final int HTTP_RESULT_ERROR_LOGIN_FAILED = 7;
	public static final int HTTP_RESULT_NO_FOUND_RECORD = 8;

    //Constante para el chat con los clientes
    public static final String PREF_INTENT_FILTER_CHAT_CLIENTES = "BROADCAST_CHAT_CLIENTES";
	
	/* Claves de preferencias de la tarifa del taximetro */
	public static final String PREF_COSTO_ARRANQUE = "COSTO_ARRANQUE";
	/**
	 * These keys are written together as floats by setTaximetroParams, so reading them back needs
	 * getFloat on the store returned by getParams.
	 */
	public static final String PREF_COSTO_ESPERA = "COSTO_ESPERA";
	public static final String PREF_COSTO_KILOMETRO = "COSTO_KILOMETRO";
	public static final String PREF_TARIFA_MINIMA = "TARIFA_MINIMA";
	
	/* Constante de Unidade del Conductor Logueado */
	public static final String PREF_UNIDAD_NUMERO = "UNIDAD_NUMERO";
	/**
	 * The unit keys are written as strings by setUnidadData.
	 */
	public static final String PREF_UNIDAD_CONDUCTOR = "UNIDAD_CONDUCTOR";
	public static final String PREF_UNIDAD_IDENTIFICACION = "UNIDAD_IDENTIFICACION";
	/**
	 * PREF_ULTIMA_ACTUALIZACION holds a long in seconds-based form for getLastUpdate, and
	 * PREF_PRINTER_MAC_ADDRESS holds a string, each through its own setter.
	 */
	public static final String PREF_ULTIMA_ACTUALIZACION = "ULTIMA_ACTUALIZACION";
	public static final String PREF_PRINTER_MAC_ADDRESS = "PRINTER_MAC_ADDRESS";
	
	/**
	 * Not final, so reassigning it would change the key that setDeviceStatus and getDeviceStatus
	 * use and leave the value already stored under the old key unread.
	 */
	public static String PREF_ESTADO_DISPOSITIVO = "ESTADO_DISPOSITIVO";
	/**
	 * Stored values are found by the string, not by the constant's name, so renaming the constant
	 * is harmless but changing the string loses what is already saved.
	 */
	public static String PREF_ULTIMA_CARRERA_CANCELADA = "PREF_ULTIMA_CARRERA_RECHAZADA";
	
	/* Url for various communications with the server in order to take the information */
	public static final String URL_CONFIRM_VOUCHER = URLBASE + "voucher/confirmar_voucher/";
	/**
	 * Computed once when the class initializes, from the value URLBASE has at that moment;
	 * assigning URLBASE afterwards does not change these endpoints.
	 */
	public static final String URL_ACEPTAR_OFERTA = URLBASE + "mobile/aceptar_oferta/";
	public static final String URL_GET_OFERTAS = URLBASE + "mobile/ofertas/";
	public static final String URL_GET_HISTORIAL = URLBASE + "mobile/historial/";
	public static final String URL_UPDATE_CLIENTE_MENSAJES = URLBASE + "mobile/clientesmensaje/";
	
	public static String PRINT_OUTPUT = "";

	/* Application Name for visual purpose */
	public static String APP_NAME = "Easycar Taxi";
	
	/* Single self instance of GlobalVars */
	private static GlobalVars instance = new GlobalVars();
	
	/* Array des Items de Ofertas actuales */
	private ArrayList<HashMap<String,String>> OFERTAS_ITEMS = new ArrayList<HashMap<String,String>>();

	/* Array para manejar las Ofertas recibidas desde el servidor */
	private ArrayList<HashMap<String,String>> OFERTAS = new ArrayList<HashMap<String,String>>();
	
	/* Array para manejar los Historiales */
	private ArrayList<HashMap<String,String>> HISTORIAL = new ArrayList<HashMap<String, String>>();

	/* Use this get method for retrieve the instance of GlobalVars */
	public static GlobalVars getInstance() {
		// The instance is built during class initialization, so getInstance never returns null and
		// every caller shares the same lists and fields.
		return instance;
	}
	
	
	/* Current Application version */
	private double VERSION = 1.93;
	
	/* Current Google Cloud Messaging sender ID */
	private String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/* URL base for mobile devices */
	private String URL = "http://ws1.backend.example/";
	
	/* The interval time between the locations are requesting for application, specially when is inactive */
	private int INACTIVE_LOCATION_INTERVAL = 300000; // Milliseconds (5 minutes)
	
	/* The interval time between the locations are requesting */
	private int LOCATION_INTERVAL = 60000; // Milliseconds (1 minute)
	
	/* Debug Status activation */
	private boolean DEBUG = true;

	
	/* Various URL for communications of the device whit the server */
	private String URL_SAVEGOOGLEUSER = URL + "mobile/grabarusuariogoogle/";
	/**
	 * Built from URL when the instance is constructed; URL is declared above them because field
	 * initializers run in textual order.
	 */
	private String URL_INICIO = URL + "mobile/inicio/";
	private String URL_UPDATELOCATION = URL + "mobile/actualizar_ubicacion/";	
	private String URL_UPDATESTATUS = URL + "mobile/actualizar_estado/";
	private String URL_UPDATEMESSAGES = URL + "mobile/actualizar_mensajes/";
	private String URL_GETCARRERAASIGNADA = URL + "mobile/carrera_asignada/";
	private String URL_GETCARRERA_DESTINO = URL + "mobile/gestionar_curso_destino/";
	private String URL_GETTERMINAR_CARRERA = URL + "mobile/terminar_carrera/";
	
	/* Safe updated location for the device */
	Location CURRENT_LOCATION = null;
	
	/* The most consistent location, for instance. A shot location when the GPS is started and the device start the movement
	 * can be the another more precisely, bur, the other is most consistent.  */
	Location BRUTE_LOCATION = null;
	/* Current GCM code for PUSH notifications */
	private String GCMCODE = "";
	/* GCM Messages */
	private ArrayList<HashMap<String,String>> MENSAJES = new ArrayList<HashMap<String,String>>();
	/**
	 * Filled by setClientesMessagesList and kept separate from MENSAJES, which setMessagesList
	 * fills with the same four keys.
	 */
	private ArrayList<HashMap<String,String>> MENSAJES_CLIENTES = new ArrayList<HashMap<String,String>>();
	/* Custom object with the carrera asignada,  */
	Carrera CARRERA = null;
	/* Shared Preferences object */
	private SharedPreferences PARAMS;
	
	/**
	 * 
	 * Get the Google Cloud Messaging sender ID
	 * 
	 * */
	public String getGCMSenderID(){
		return GCM_SENDER_ID;
	}
	
	/**
	 * 
	 * Set the GCM CODE for messaging
	 * 
	 */
	public void setGCMCODE(String gcmcode){
		GCMCODE = gcmcode;
	}
	
	/**
	 * 
	 * Get the GCM CODE for some action
	 * 
	 */
	public String getGCMCODE(){
		return GCMCODE;
	}

	/**
	 * 
	 * Get the current application version
	 * 
	 */
	public double getVersion(){
		return VERSION;
	}
	
	/**
	 * 
	 * Get the time between the location requests
	 * 
	 * 
	 */
	public int getInactiveLocationInterval(){
		return INACTIVE_LOCATION_INTERVAL;
	}

	/**
	 * 
	 * Get the interval time between location requests
	 * for other activities.
	 * 
	 * 
	 */
	public int getLocationInterval(){
		return LOCATION_INTERVAL;
	}
	
	/**
	 * 
	 * Get the URL to Save Google User in the server
	 * 
	 * 
	 * */
	public String getURLSaveGoogleUser(){
		return URL_SAVEGOOGLEUSER;
	}

	/**
	 * 
	 * Get the URL for INICIO URL request in order to
	 * send the location to the server
	 * 
	 * 
	 * */
	public String getURLInicio(){
		return URL_INICIO;
	}

	/**
	 * 
	 * Get the URL for UpdateLocation URL request in order to
	 * update the location.
	 * 
	 * 
	 */
	public String getURLUpdateLocation(){
		return URL_UPDATELOCATION;
	}
	
	/**
	 * 
	 * Get the URL for UpdateStatus URL request
	 * in order to check the device status on server
	 * 
	 * 
	 */
	public String getURLUpdateStatus(){
		return URL_UPDATESTATUS;
	}
	
	/**
	 * 
	 * Get the URL for UpdateMessages URL request in order to
	 * get the notifications of this client
	 * 
	 * 
	 */
	public String getURLUpdateMessages(){
		return URL_UPDATEMESSAGES;
	}
	
	/**
	 * 
	 * Get the URL for CarreraAsignada URL request in order to
	 * get any service asigned from the company.
	 * 
	 */
	public String getURLCarreraAsignada(){
		return URL_GETCARRERAASIGNADA;
	}
	
	/**
	 * 
	 * Get the URL for GetCarreraDestion URL to send the
	 * location destination of the client
	 * 
	 */
	public String getURLCarreraDestino(){
		return URL_GETCARRERA_DESTINO;
	}
	
	/**
	 * 
	 * Get the URL for GetTerminarCarrera URL to send
	 * the total of the client service and close the service
	 * 
	 */
	public String getURLTerminarCarrera(){
		return URL_GETTERMINAR_CARRERA;
	}
	
	/*
	 * Update the current location
	 * 
	 * 
	 * */
	
	public void setCurrentLocation(Location LOCATION){
		CURRENT_LOCATION = LOCATION;
	}
	
	/*
	 * Get the current location
	 * 
	 * 
	 * 
	 */
	public Location getCurrentLocation(){
		// Returns null until setCurrentLocation is first called; CURRENT_LOCATION and
		// BRUTE_LOCATION are set independently, so the two can differ.
		return CURRENT_LOCATION;
	}
	
	/**
	 * 
	 * Set the most consistent location on the application
	 * in order to send this value to the server.
	 * 
	 * 
	 */
	public void setBruteLocation(Location LOCATION){
		BRUTE_LOCATION = LOCATION;
	}
/**
 * 
 * Get the most consistent location set
 * in some class when the GPS is enable
 * 
 * 
 */
	public Location getBruteLocation(){
		return BRUTE_LOCATION;
	}
	
	/**
	 * 
	 * Set the Taximetro parameters for the device in the local parameters
	 * 
	 * @param costo_arranque the COSTO_ARRANQUE value
	 * @param costo_espera the COSTO_ESPERA value
	 * @param costo_kilometro the COSTO_KILOMETRO value
	 * @param tarifa_minima the TARIFA_MINIMA value
	 */
	public void setTaximetroParams(Context context, Float costo_arranque, Float costo_espera, Float costo_kilometro, Float tarifa_minima){
		// Each setter re-fetches the default preferences into PARAMS, so the field only holds a
		// store after one of these setters has run.
		PARAMS = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = PARAMS.edit();
		// The Float arguments are unboxed at each put, so a null argument throws
		// NullPointerException there, after the earlier values have already been committed.
		editor.putFloat(PREF_COSTO_ARRANQUE, costo_arranque);
		// The same editor is committed after every put; each commit writes synchronously, its
		// boolean result is not checked, and later commits carry the earlier puts as well.
		editor.commit();
		
		editor.putFloat(PREF_COSTO_ESPERA, costo_espera);
		editor.commit();
		
		editor.putFloat(PREF_COSTO_KILOMETRO, costo_kilometro);
		editor.commit();
		
		editor.putFloat(PREF_TARIFA_MINIMA, tarifa_minima);
		editor.commit();
		
	}
	
	/**
	 * 
	 * Get the shared preferences with the parameters of the Driver
	 * 
	 * 
	 */
	public SharedPreferences getParams(Context context){

		// Returns the same default store the setters write to, so callers read fare and unit
		// values from it with the PREF_ keys above.
		SharedPreferences config =  PreferenceManager.getDefaultSharedPreferences(context);
		return config;		
	}
	
	/**
	 * 
	 * Set the Unidad information (Number, driver name, and identification) of the logged Driver
	 * 
	 * @param context
	 * @param numero
	 * @param conductor
	 * @param identificacion
	 */
	public void setUnidadData(Context context, String numero, String conductor, String identificacion){
		
		// Follows the same pattern as setTaximetroParams: three putString calls on one editor,
		// each followed by its own synchronous commit.
		PARAMS = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = PARAMS.edit();
		editor.putString(PREF_UNIDAD_NUMERO, numero);
		editor.commit();
		
		editor.putString(PREF_UNIDAD_CONDUCTOR, conductor);
		editor.commit();
		
		
		editor.putString(PREF_UNIDAD_IDENTIFICACION, identificacion);
		editor.commit();
		
	}
	/* Set the Device Status 
	 * @ context : The application context
	 * @ status : The status code
	 */	
	public void setDeviceStatus(Context context, int status){	
		PARAMS = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = PARAMS.edit();
		editor.putInt(PREF_ESTADO_DISPOSITIVO, status);
		editor.commit();
		
	}
	
	/**
	 * 
	 * Get Device status from local parameters
	 * 
	 */
	public int getDeviceStatus(Context context){		
		SharedPreferences config =  PreferenceManager.getDefaultSharedPreferences(context);
		
		// A device with no stored status counts as
		// TaxipagoApplication.DEVICE_STATUS_NO_DISPONIBLE.
		int status = config.getInt(PREF_ESTADO_DISPOSITIVO, TaxipagoApplication.DEVICE_STATUS_NO_DISPONIBLE);
		return status;
	}
	
	

	/**
	 * Stores whatever long the caller passes; getLastUpdate's fallback is in seconds, so stored
	 * values only compare with it if they are seconds too.
	 */
	public void setLastUpdate(Context context, long lastupdate){
		PARAMS = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = PARAMS.edit();
		editor.putLong(PREF_ULTIMA_ACTUALIZACION, lastupdate);
		editor.commit();
	}
	
	public long getLastUpdate(Context context){
		SharedPreferences config =  PreferenceManager.getDefaultSharedPreferences(context);
		Calendar cl = Calendar.getInstance();
		// When nothing is stored, the fallback is the current time in whole seconds minus
		// 3600*60+1 = 216001 seconds. For example, a clock reading of 1,000,000 s gives 783,999.
		// Math.abs only changes readings before the epoch.
		long lastupdate = config.getLong(PREF_ULTIMA_ACTUALIZACION, (Math.abs(cl.getTimeInMillis() / 1000)-(3600*60)-1));
		return lastupdate;
	}
	
	public void setPrinterMacDevice(Context context, String printer_mac){
		// Declares a local PARAMS that hides the field, so unlike the setters above, this one
		// leaves the PARAMS field untouched.
		SharedPreferences PARAMS = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = PARAMS.edit();		
		editor.putString(PREF_PRINTER_MAC_ADDRESS, printer_mac);
		editor.commit();
	
	}
	public String getPrinterMacDevice(Context context){
		SharedPreferences config =  PreferenceManager.getDefaultSharedPreferences(context);
		// An empty string means no printer address has been stored yet.
		String printer_mac = config.getString(PREF_PRINTER_MAC_ADDRESS, "");
		return printer_mac;
	}
	
	/**
	 * Writes under any key the caller chooses, so a key equal to one of the PREF_ constants
	 * overwrites that value; it also uses a local PARAMS rather than the field.
	 */
	public void setIntSharedPreference(Context context, String key, int value){
		SharedPreferences PARAMS = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = PARAMS.edit();
		
		editor.putInt(key, value);
		editor.commit();
		
	}
	
	public int getIntSharedPreference(Context context, String key){
		SharedPreferences config =  PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 both for a stored 0 and for a key never written, so callers cannot tell the
		// two apart.
		int value = config.getInt(key, 0);
		
		return value;
		
	}
	
	public String getImei(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// When the telephony service reports no device ID, the build serial is returned instead,
		// so the result depends on which identifier the device provides.
		String imei = tm.getDeviceId();
		if(imei == null){
			imei = Build.SERIAL;
		}
		return imei;
	}
	
	public void setMessagesList(JSONArray mensajes){
		// A null or empty array leaves the previous MENSAJES contents in place; only a non-empty
		// array clears and rebuilds the list.
		if(mensajes != null && mensajes.length() > 0){
			MENSAJES.clear();
			HashMap<String,String> mensaje;
			
			for(int i = 0; i < mensajes.length();i++){
				mensaje = new HashMap<String,String>();
				try {
					// An element missing any of the four keys throws before the add, so only that
					// element is dropped while the rest still load; all values are kept as
					// strings.
					JSONObject jdata = mensajes.getJSONObject(i);					
					mensaje.put("owner", jdata.getString("owner"));
					mensaje.put("leido", jdata.getString("leido"));
					mensaje.put("fecha", jdata.getString("fecha"));
					mensaje.put("mensaje", jdata.getString("mensaje"));	
					MENSAJES.add(mensaje);
				} catch (JSONException e) {
					e.printStackTrace();
				}													
			}
		}
	}

    public ArrayList<HashMap<String,String>> getMessages(){
        return MENSAJES;
    }


	/**
	 * Same parsing and empty-input rule as setMessagesList, but writing into MENSAJES_CLIENTES.
	 */
	public void setClientesMessagesList(JSONArray mensajes){
		if(mensajes != null && mensajes.length() > 0){
			MENSAJES_CLIENTES.clear();
			HashMap<String,String> mensaje;

			for(int i = 0; i < mensajes.length();i++){
				mensaje = new HashMap<String,String>();
				try {
					JSONObject jdata = mensajes.getJSONObject(i);
					mensaje.put("owner", jdata.getString("owner"));
					mensaje.put("leido", jdata.getString("leido"));
					mensaje.put("fecha", jdata.getString("fecha"));
					mensaje.put("mensaje", jdata.getString("mensaje"));
					MENSAJES_CLIENTES.add(mensaje);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public ArrayList<HashMap<String,String>> getClientesMessages(){
		return MENSAJES_CLIENTES;
	}

	/**
	 * Holds one shared Carrera reference for the whole app; clearCarreraObj resets it to null,
	 * which getCarreraObj then returns.
	 */
	public void setCarreraObj(Carrera obj){
		CARRERA = obj;
	}
	public void clearCarreraObj(){
		CARRERA = null;
	}
	
	public Carrera getCarreraObj(){
		return CARRERA;
	}
	/**
	 * 
	 * Delete the Item structure of the destine array
	 * 
	 * @param ID
	 * 
	 */
	public void _deleteOfertaItem(String ID){
		// Works on OFERTAS_ITEMS, not on the OFERTAS list that deleteOfertaItem handles; ID must
		// not be null because equals is called on it.
		for(int i = 0; i < OFERTAS_ITEMS.size();i++){
			if(ID.equals(OFERTAS_ITEMS.get(i).get("id"))){
				OFERTAS_ITEMS.remove(i);
			}
		}
	}
	
	/**
	 * 
	 * Get the Item array Structure with the array of Ofertas items
	 * 
	 */
	public ArrayList<HashMap<String,String>> getOfertasItems(){
		// No method in this class adds to OFERTAS_ITEMS; this getter hands out the live list
		// itself.
		return OFERTAS_ITEMS;
	}
	/**
	 * 
	 * Set the system with the last offers received
	 * from a JSON Array
	 * 
	 */
	public void setOfertasList(JSONArray ofertas){
		//Delete previous offert in the system
		OFERTAS.clear();
		//Check the null status and also the length in order
		//to verify if this array is different of zero
		if(ofertas != null && ofertas.length() > 0){
			// Unlike setMessagesList, the offers are cleared before the check, so a null or empty
			// array leaves no offers at all.
			HashMap<String, String> oferta;
			for(int i = 0; i < ofertas.length();i++){
				oferta = new HashMap<String,String>();			
				try {
					Log.i("SET_OFERTAS_LIST", "OK");
					JSONObject jdata = ofertas.getJSONObject(i);
					oferta.put("id", jdata.getString("id"));
					// The server's zona field is stored under the key sector, the same key
					// addOfertaItem uses, so both sources produce entries of one shape.
					oferta.put("sector", jdata.getString("zona"));
					OFERTAS.add(oferta);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Appends to OFERTAS, the list setOfertasList fills, without a duplicate check; calling
	 * isOfertaItemExist first avoids repeating an id.
	 */
	public void addOfertaItem(String id, String sector){
		
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("id", id);
		item.put("sector",sector);
		OFERTAS.add(item);
		
	}
		
	/**
	 * 
	 * Check if the current ID offer exist in the array
	 * of this
	 * @param ID The offer ID
	 * 
	 */
	public boolean isOfertaItemExist(String ID){
		// Counts every entry whose id matches and returns whether there was at least one; ID must
		// not be null because equals is called on it.
		int matches = 0;
		for(int i = 0; i < OFERTAS.size();i++){
			if(ID.equals(OFERTAS.get(i).get("id"))){
				matches++;
			}
		}
		return(matches > 0);		
	}
	public void clearOfertas(){
		OFERTAS.clear();
	}
	/**
	 * 
	 * Remove the offerta array items with the given ID
	 * @param ID The item ID of the array in this class
	 * 
	 * */
	public void deleteOfertaItem(String ID){
		
		// Matches on each entry's id key, the key that setOfertasList and addOfertaItem both
		// store.
		for(int i = 0; i < OFERTAS.size();i++){
			if(ID.equals(OFERTAS.get(i).get("id"))){
				OFERTAS.remove(i);
			}
		}
		
	}
	
	/**
	 * 
	 * Get the Ofertas array from this object
	 * 
	 * @return An array with the ofertas items.
	 */
	public ArrayList<HashMap<String,String>> getOfertas(){
		return OFERTAS;		
	}
	/**
	 * 
	 * 
	 * @param historial The historial JSON array
	 */
	public void setHistorialList(JSONArray historial){
		//Delete last historial array
		HISTORIAL.clear();
		//Check the lenght of the array recuperated by parameter
		if(historial != null && historial.length() > 0){
			// HISTORIAL was just cleared, so a null or empty array leaves it empty, with no header
			// or footer. Otherwise the list becomes a header of column titles, one row per parsed
			// entry, and a TOTAL footer.
			float total_costo = 0;
			HashMap<String,String> carrera;			
			//The first Items is titles
			HashMap<String,String> header = new HashMap<String,String>();			
			header.put("id", "AUT");
			header.put("tipo", "TIPO");
			header.put("hora", "HORA");
			header.put("costo", "COSTO");
			header.put("kms", "KMS");
			header.put("estado", "STAT");
			HISTORIAL.add(header);
			
			for(int i = 0; i < historial.length();i++){
				carrera = new HashMap<String,String>();			
				try {
					Log.i("SET_HISTORIAL_LIST", "OK");
					JSONObject jdata = historial.getJSONObject(i);					

					// hora is the second space-separated token of fecha, so a value such as "D
					// 14:30:00" yields "14:30:00"; fecha must contain a space.
					String hora = jdata.getString("fecha").split(" ")[1];
					hora = hora.trim();						
					float costo = 0;
					try{
						// A costo that does not parse counts as 0, so its row still appears but
						// adds nothing to the total.
						costo = Float.parseFloat(jdata.getString("costo"));
					}catch(NumberFormatException nfex){
						costo = 0;
					}

					carrera.put("id", jdata.getString("id"));
					carrera.put("tipo", jdata.getString("tipo"));
					carrera.put("hora", hora);
					// Formatted with two decimals in the default locale. For example, costs 12.5
					// and 7.25 show as 12.50 and 7.25, and the footer reads $19.75.
					carrera.put("costo", String.format("%.2f", costo));
					carrera.put("kms", jdata.getString("kms"));
					carrera.put("estado", jdata.getString("estado"));					
					HISTORIAL.add(carrera);
					
					//Take in account the total
					total_costo += costo;
					
				} catch (JSONException e) {
					// A row that fails JSON parsing is neither added nor counted in total_costo,
					// because the add and the sum both come after the reads.
					e.printStackTrace();
				}
			}
			
			//Append the total value
			HashMap<String, String> foot = new HashMap<String, String>();
			foot.put("id", "");
			foot.put("tipo", "");
			foot.put("hora", "TOTAL");
			foot.put("costo", "$"+String.format("%.2f", total_costo));
			foot.put("kms", "");
			foot.put("estado", "");
			
			HISTORIAL.add(foot);
			
		}
	}

	/**
	 * 
	 * Remove the elements of the array Historial
	 */
	public void clearHistorial(){
		HISTORIAL.clear();
	}
	
	
	/**
	 * 
	 * Get the Historial array set in the Global vars
	 * 
	 * */
	public ArrayList<HashMap<String,String>> getHistorial(){
		return HISTORIAL;
	}
	
	public boolean isServiceRunning(Context context, String myservice) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Compares the fully qualified class name in myservice with every running service;
	    // Integer.MAX_VALUE asks for the whole list rather than a capped number.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (myservice.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	

}
