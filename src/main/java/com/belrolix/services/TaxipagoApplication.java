/*
 * Holds the process-wide GPS flag and sets four sensor ImageButtons, either from a live snapshot
 * or from a received broadcast. sensorManager reads the current state directly: the stored GPS
 * flag, NetworkUtil connectivity and the GlobalVars device status. sensorBroadcastManager takes an
 * ACTION_SENSOR intent and passes its "sensor" tag to setSensorIcons, which changes only the icon
 * that tag names. The service's location listener writes the GPS flag when the GPS provider is
 * toggled.
 */
package com.belrolix.services;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageButton;

import com.belrolix.logdis_easycar.GlobalVars;
import com.belrolix.logdis_easycar.R;
import com.belrolix.util.NetworkUtil;

public class TaxipagoApplication extends Application {
	/**
	 * Device status codes with the same values TaxipagoService compares against the server reply;
	 * the switch in sensorManager maps each one to a drawable.
	 */
	public static final int DEVICE_STATUS_DISPONIBLE = 1;
	public static final int DEVICE_STATUS_NO_DISPONIBLE = 2;
	public static final int DEVICE_STATUS_CURSO_CLIENTE = 3;
	public static final int DEVICE_STATUS_CURSO_DESTINO = 4;	
	
	/**
	 * Starts false, so the GPS icon shows off until setGPSStatus is called.
	 */
	private boolean GPS_STATUS = false;
	
	@Override
    public void onCreate() {
        super.onCreate();
    }

	public boolean getGPSStatus()
	{
		return (this.GPS_STATUS);
	}
	
	public void setGPSStatus(boolean status)
	{
			this.GPS_STATUS = status;
	}
	
	/**
	 * Broadcast para Presentar los sensores que hayan cambiado
	 * @param context
	 * @param intent
	 * @param gps_sensor
	 * @param network_sensor
	 * @param print_sensor
	 * @param status_sensor
	 */
	public void sensorBroadcastManager(Context context,Intent intent,ImageButton gps_sensor,ImageButton network_sensor,ImageButton print_sensor,ImageButton status_sensor)
	{
		// Intents without a sensor extra are ignored. This covers the service's post-send
		// broadcast when the server status is not one of the four codes.
		if(intent.getAction().equals(TaxipagoService.ACTION_SENSOR) && intent.hasExtra("sensor"))	
		{
			String tag = intent.getStringExtra("sensor");
			this.setSensorIcons(tag,gps_sensor,network_sensor,print_sensor,status_sensor);
		}	
	}
	/**
	 * Establece los iconos de los sensores segun su estado actual
	 * @param context
	 * @param gps_sensor
	 * @param network_sensor
	 * @param print_sensor
	 * @param status_sensor
	 */
	public void sensorManager(Context context,ImageButton gps_sensor,ImageButton network_sensor,ImageButton print_sensor,ImageButton status_sensor)
	{
		// Reads the flag through the application context, so the context passed in must belong to
		// an application of this class or the cast fails.
		boolean gps_status = ((TaxipagoApplication) context.getApplicationContext()).getGPSStatus();
		if(gps_status){gps_sensor.setImageResource(R.drawable.device_gps_on);}
		else{gps_sensor.setImageResource(R.drawable.device_gps_off);}
		
		int network_status = NetworkUtil.getConnectivityStatus(context);
		if (network_status > 0){network_sensor.setImageResource(R.drawable.device_network_on);}
		else{network_sensor.setImageResource(R.drawable.device_network_off);}
		
		int device_status = GlobalVars.getInstance().getDeviceStatus(context);   			
		// There is no default branch, so a status outside 1 to 4 leaves the current status icon
		// unchanged.
		switch(device_status)
		{
		   case DEVICE_STATUS_DISPONIBLE:
				status_sensor.setImageResource(R.drawable.device_status_disponible);
		   	break;
		   case DEVICE_STATUS_NO_DISPONIBLE:
				status_sensor.setImageResource(R.drawable.device_status_nodisponible);
		   	break;
		   case DEVICE_STATUS_CURSO_CLIENTE:
				status_sensor.setImageResource(R.drawable.device_status_cursocliente);
		   	break;
		   case DEVICE_STATUS_CURSO_DESTINO:
				status_sensor.setImageResource(R.drawable.device_status_cursodestino);
		   	break;
		}	
	}
	
	
	/**
	 * Establece los Iconos de Color adecuados segun el estados de receptores y transmisores
	 * @param tag
	 * @param gps_sensor
	 * @param network_sensor
	 * @param print_sensor
	 * @param status_sensor
	 */
	public void setSensorIcons(String tag,ImageButton gps_sensor,ImageButton network_sensor,ImageButton print_sensor,ImageButton status_sensor)
	{ 
	  	 // The checks are independent and at most one can match. A tag such as network_enabled
	  	 // touches only the network icon, and an unknown tag changes nothing.
	  	 if(tag.equals("gps_enabled")){gps_sensor.setImageResource(R.drawable.device_gps_on);}
	  	 if(tag.equals("gps_disabled")){gps_sensor.setImageResource(R.drawable.device_gps_off);}	
	  	 
	  	 if(tag.equals("network_enabled")){network_sensor.setImageResource(R.drawable.device_network_on);}	
		 if(tag.equals("network_disabled")){network_sensor.setImageResource(R.drawable.device_network_off);}
	  	 
	  	 if(tag.equals("device_disponible")){status_sensor.setImageResource(R.drawable.device_status_disponible);}
	  	 if(tag.equals("device_nodisponible")){status_sensor.setImageResource(R.drawable.device_status_nodisponible);}
	  	 if(tag.equals("device_curso_cliente")){status_sensor.setImageResource(R.drawable.device_status_cursocliente);}
	  	 if(tag.equals("device_curso_destino")){status_sensor.setImageResource(R.drawable.device_status_cursodestino);};		
	}
}
