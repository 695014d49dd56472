/*
 * Listens for broadcasts, reads the connectivity status from NetworkUtil, and re-broadcasts the
 * result under the same sensor action the service uses. The "sensor" extra is network_enabled or
 * network_disabled, and TaxipagoApplication turns it into the network icon.
 */
package com.belrolix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrolix.util.NetworkUtil;

public class NetworkChangeReceiver     extends BroadcastReceiver
{
	  private static final String ACTION_SENSOR="apanbla.com.admin.sensor";
	  private String TAG = "TAXIPAGO_NETWORK";
	  
      @Override
      public void onReceive(final Context context, final Intent intent)
      {     
    	 Log.i(TAG, "NETWORK_SENSOR_RUNNING");
         int status = NetworkUtil.getConnectivityStatus(context);
         // Any positive status counts as connected; zero or a negative value takes the disabled
         // branch.
         if (status > 0) 
    	 {
        	Log.i(TAG, "NETWORK_ENABLED");
    		Intent intOptions = new Intent(ACTION_SENSOR);
      		intOptions.putExtra("sensor", "network_enabled");
      		context.sendBroadcast(intOptions);
    	 }
         else
         {
        	 Log.i(TAG, "NETWORK_DISABLED");
     		 Intent intOptions = new Intent(ACTION_SENSOR);
      		 intOptions.putExtra("sensor", "network_disabled");
      		 context.sendBroadcast(intOptions);
        }
  }
}
