/*
 * Runs in the background, receiving GPS and network location updates and sending the best known
 * position to the server through HttpRequestHelper. On each callback the inner listener keeps the
 * better of the new fix and CURRENT_BEST_LOCATION and publishes it to GlobalVars. It sends at once
 * when SEND_LOCATION allows, then blocks further change-triggered sends until the LocationInterval
 * timer re-enables them. A second timer, restarted on every callback, sends anyway once updates
 * have been quiet for the inactive interval. After each send the server's device status is
 * broadcast as a sensor tag, and GPS provider toggles are broadcast the same way.
 */
package com.belrolix.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.belrolix.logdis_easycar.GlobalVars;
import com.belrolix.util.LocationTrackerHelper;

import java.util.Timer;
import java.util.TimerTask;

public class TaxipagoService extends Service {
	private String TAG = "TAXIPAGO_SERVICE"; 
	/**
	 * Both providers deliver updates at most once per 1000 ms and only after a move of at least 1
	 * metre.
	 */
	private static final long    MIN_TIME_BW_UPDATES 	          	= 1000l; 
    private static final float   MIN_DISTANCE_CHANGE_FOR_UPDATES    = 1f;	
	/**
	 * Same action string the network receiver sends and TaxipagoApplication checks, so the two
	 * values must stay equal.
	 */
	public static final String ACTION_SENSOR="apanbla.com.admin.sensor";
	public final int DEVICE_STATUS_DISPONIBLE = 1;
	public final int DEVICE_STATUS_NO_DISPONIBLE = 2;
	public final int DEVICE_STATUS_CURSO_CLIENTE = 3;
	public final int DEVICE_STATUS_CURSO_DESTINO = 4;
	GPSTrackerHelper gps;	
    Context context;
    LocationManager LM = null;
    LocationListener locationListener = null;
    public Location location = null;    
    public Location CURRENT_BEST_LOCATION = null;
    /**
     * Gate for change-triggered sends: it is cleared after each such send and set again only by
     * the LocationInterval task.
     */
    public boolean SEND_LOCATION = true;
    public Timer InactiveInterval = null;
    public Timer LocationInterval = null;
    public double LAT;
    public double LNG;
    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    
	@Override
    public void onCreate() {
        super.onCreate();
        
        if(GlobalVars.DEBUG_STATUS){ Log.i(TAG, "Service Started"); }
    	// LM must be assigned before the listener is built. The GPSTrackerHelper constructor reads
    	// last known fixes from it and skips them all when it is null.
    	context = this.getBaseContext();
        LM = (LocationManager) getSystemService(LOCATION_SERVICE);
        if(locationListener == null) locationListener = new GPSTrackerHelper(context);
        // One listener serves both providers, so its callbacks must filter by provider where that
        // matters.
        LM.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
        LM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
	}

	@Override
	public void onDestroy() {
		// Updates are removed first so that no further callback restarts a timer once the timers
		// are cleared.
		LM.removeUpdates(locationListener);
		clearLocationInterval();
		clearInactiveLocationInterval();
		super.onDestroy();
	}

	 /**
     * Setea el tiempo entre envios de GEOLOCALIZACION consecutivos
     */
	public void setLocationInterval()
	{
		LocationInterval = new Timer();
		// The task cancels its own timer, so despite the fixed rate it fires only once and
		// re-enables sending; e.g. an interval of 30000 ms means no change-triggered send within
		// 30 s of the last one. It cancels before re-enabling, so it never cancels a timer that a
		// send after the re-enable has set.
		LocationInterval.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
			    clearLocationInterval();		
				SEND_LOCATION = true;
			}	                        	  
		    }, GlobalVars.getInstance().getLocationInterval(),GlobalVars.getInstance().getLocationInterval());
		
	}
	/**
	 * Elimina el tiempo intervalo del tiempo de envio de GEOLOCALIZACION
	 */
	public void clearLocationInterval()
	{
		if(LocationInterval != null)
		{
			LocationInterval.cancel();
			LocationInterval = null;
		}
	}
	
	/**
     * Setea el tiempo entre envios de GEOLOCALIZACION cuando la app esta inactiva
     */
	public void setInactiveLocationInterval()
	{
		InactiveInterval = new Timer();
		// Unlike LocationInterval, this task keeps its timer, so it sends once every inactive
		// interval until cleared. For example, with 60000 ms and no location callbacks it sends
		// once per minute.
		InactiveInterval.scheduleAtFixedRate(new TimerTask(){
             @Override
             public void run() 
             {     
          	 if(GlobalVars.DEBUG_STATUS){ Log.i(TAG, "Envio GEO activado por Inactive Timer"); }
          	 new asyncSendGeolocation().execute();
          	 
             }	                        	  
         }, GlobalVars.getInstance().getInactiveLocationInterval(),GlobalVars.getInstance().getInactiveLocationInterval());
	}
	
	/**
	 * Reinicia el tiempo de envio de GEOLOCALIZACION por inactividad
	 */
	public void rebootInactiveLocationInterval()
	{
        	 // Cancelling and then recreating means the first inactive send comes a full interval
        	 // after the latest callback.
        	 clearInactiveLocationInterval();
        	 setInactiveLocationInterval();
	}
	
	/**
	 * Elimina el tiempo intervalo del tiempo de envio de GEOLOCALIZACION
	 */
	public void clearInactiveLocationInterval()
	{
		if(InactiveInterval != null){InactiveInterval.cancel();InactiveInterval = null;}
	}
	
	/**
	 * Clase para Manejar las Actualizaciones de Geolocalizacion
	 *
	 */
	public class GPSTrackerHelper  implements LocationListener
	{
		boolean isGPSEnabled 	= false;
	    boolean isNetworkEnabled = false;
	    boolean canGetLocation 	= false;
		
	    public GPSTrackerHelper(Context context) 
	    {
	    	if(LM != null)
	    	{
	            isGPSEnabled 	= LM.isProviderEnabled(LocationManager.GPS_PROVIDER);
	            isNetworkEnabled = LM.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	            
	            // The network last-known fix is taken first and a non-null GPS fix replaces it, so
	            // GPS wins when both exist.
	            if (isNetworkEnabled) 
	             {
	            	location = LM.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	             }
	     
	             if (isGPSEnabled && LM.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) 
	             {
	            	location = LM.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	             }
	             
	             if(location != null)
	     		 {
	            	LocationTrackerHelper locationTrackerHelper = new LocationTrackerHelper();
	    			if(locationTrackerHelper.isBetterLocation(location, CURRENT_BEST_LOCATION)) 
	    			{
	    				CURRENT_BEST_LOCATION = location;
	    			}  
	    			// Reached only when a last-known fix exists; otherwise nothing is published to
	    			// GlobalVars at construction.
	    			GlobalVars.getInstance().setCurrentLocation(CURRENT_BEST_LOCATION);
	     		 }
	           }
	    }
		
		@Override
		public void onLocationChanged(Location location) 
		{
	    	if(location != null)
			{
				LocationTrackerHelper locationTrackerHelper = new LocationTrackerHelper();
    			// isBetterLocation decides whether the new fix replaces the stored one. LAT and
    			// LNG follow only accepted fixes, while GlobalVars gets the stored best on every
    			// callback.
    			if(locationTrackerHelper.isBetterLocation(location, CURRENT_BEST_LOCATION)) 
    			{
    				CURRENT_BEST_LOCATION = location;
        			try{LAT = location.getLatitude();LNG = location.getLongitude();}
        			catch(Exception e){if(GlobalVars.DEBUG_STATUS){ Log.e(TAG, e.toString()); }}
    			}
    			
    			GlobalVars.getInstance().setCurrentLocation(CURRENT_BEST_LOCATION);
    				
    			if(SEND_LOCATION)
    			{
    			      if(GlobalVars.DEBUG_STATUS){ Log.i(TAG, "Envio de GEO activado por Change Location"); }
    		          new asyncSendGeolocation().execute();
    		          SEND_LOCATION 	= false;
    		          setLocationInterval();
    			}
    		    // Runs on every non-null callback, whether or not a send happened, so steady
    		    // updates keep postponing the inactive send.
    		    rebootInactiveLocationInterval();
			}	
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

	    @Override
	    public void onProviderEnabled(String provider) {
	       // Only GPS provider changes update the flag and icon; network provider toggles are
	       // ignored here.
	       if(!LocationManager.GPS_PROVIDER.equals(provider)) return;
	       if(GlobalVars.DEBUG_STATUS){ Log.i(TAG, "GPS_ENABLED"); }
	       ((TaxipagoApplication) getApplication()).setGPSStatus(true);
		   Intent intent = new Intent(ACTION_SENSOR);
	       intent.putExtra("sensor", "gps_enabled");
	       sendBroadcast(intent);
	    }
	    
	    @Override  
		public void onProviderDisabled(String provider) {
	       if(!LocationManager.GPS_PROVIDER.equals(provider)) return;
	       if(GlobalVars.DEBUG_STATUS){ Log.i(TAG, "GPS_DISABLED"); }
	       ((TaxipagoApplication) getApplication()).setGPSStatus(false);
		   Intent intent = new Intent(ACTION_SENSOR);
	       intent.putExtra("sensor", "gps_disabled");
		   sendBroadcast(intent);
	    }
		
	}

	
	/**
     * Clase asyncSendGeolocation
     * Envia la Posición actual al Servidor
     */
	public class asyncSendGeolocation extends AsyncTask<Void, Integer, Void> {
		/**
		 * Stays 0 until doInBackground stores the request result. A result outside 1 to 4 leaves
		 * the broadcast without a sensor extra, which the application ignores.
		 */
		private int request_device_status = 0;
		
	    @Override
	    protected void onPostExecute(Void result) 
		{ 
			Intent intent = new Intent(ACTION_SENSOR);
			switch(request_device_status)
			{
			   case DEVICE_STATUS_DISPONIBLE:
			       intent.putExtra("sensor", "device_disponible");
			   	break;
			   case DEVICE_STATUS_NO_DISPONIBLE:
				   intent.putExtra("sensor", "device_nodisponible");
			   	break;
			   case DEVICE_STATUS_CURSO_CLIENTE:
				   intent.putExtra("sensor", "device_curso_cliente");
			   	break;
			   case DEVICE_STATUS_CURSO_DESTINO:
				   intent.putExtra("sensor", "device_curso_destino");
			   	break;
			}			
			sendBroadcast(intent);
	    }		
	    
	    @Override  
	    protected Void doInBackground(Void... params) {
		        // Sends the best fix as "lat,lng" built by double-to-string concatenation; for
		        // example, -12.05 and -77.04 become "-12.05,-77.04".
		        String LatLng = CURRENT_BEST_LOCATION.getLatitude() + "," + CURRENT_BEST_LOCATION.getLongitude();
		        if(GlobalVars.DEBUG_STATUS){ Log.i(TAG, "Enviando Geo Localización: " + LatLng); }
		        HttpRequestHelper REQUEST = new HttpRequestHelper(getBaseContext());
		        request_device_status = REQUEST.actualizar_ubicacion(LatLng);
		        return(null);
	    	}
	}
}
