/*
 * Shows the trip history held in GlobalVars as a list and lets the user pick a day to reload it.
 * onCreate binds the shared HISTORIAL list to the ListView. The menu opens a date dialog whose
 * Mostrar button stores the day in fecha and starts asyncGetHistorial. That task clears the shared
 * list, asks HttpRequestHelper for that day's history in the background, and rebinds the list on
 * the UI thread. While resumed, the screen also forwards sensor broadcasts to TaxipagoApplication
 * to refresh four status buttons, and a static flag tracks whether it is in the foreground.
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
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.belrolix.services.HttpRequestHelper;
import com.belrolix.services.TaxipagoApplication;
import com.belrolix.util.DialogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class HistorialActivity extends Activity {

	
	
	
	
	private String TAG = "HISTORIAL_ACTIVITY";
	private boolean debug = false;
	
	public String fecha;
	
	//La lista donde se almacenaran los items a mostrar
	ListView lista_items;
	//Array de los items del historial para el ListView
	ArrayList<HashMap<String, String>> itemsArray;

	//Sensores mostrados en la activity
	ImageButton gps_sensor;
	ImageButton status_sensor;
	ImageButton print_sensor;
	ImageButton network_sensor;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historial);
		// debug is copied once from the static DEBUG_STATUS, so changing that flag later does not
		// affect this screen's logging.
		debug = GlobalVars.DEBUG_STATUS;		
		if(debug){
            Log.i(TAG, "Activity iniciado");
        }
		
		//Se obtiene la referencia del ListView declarada en el XML
        lista_items = (ListView)findViewById(R.id.listaItems);
                        
        //Se obtiene el Array del Historial de parte del GlobalVars de la aplicación
        itemsArray = GlobalVars.getInstance().getHistorial();
        //Se parsea el array del historial existente
        setAdapterItems();
        
        /* Get all the sensors reference from activity */
		gps_sensor = (ImageButton)findViewById(R.id.gps_sensor);
		status_sensor = (ImageButton)findViewById(R.id.status_sensor);
		print_sensor = (ImageButton)findViewById(R.id.print_sensor);
		network_sensor = (ImageButton)findViewById(R.id.network_sensor);
		
		active = true;
	}
	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.historial, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {			
		// Every item, known or not, returns true, so the selection is reported as handled even
		// when nothing happens.
		switch (item.getItemId()){
		
			case R.id.set_date_historial:
				showDateDialog();
				return true;
				
			default:
				return true;
		}
		
	}
	
	/**
	 * Mostrar la selección de la fecha para el historial.
	 * */
	public void showDateDialog(){
		Log.i(TAG, "Presionado boton calendario");
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		final DatePicker picker = new DatePicker(this);
		
		picker.setCalendarViewShown(false);
		// Limiting the maximum to the current time keeps future days out of the picker.
		picker.setMaxDate(new Date().getTime());
		
		alertDialog.setTitle("Fecha Historial");
		alertDialog.setMessage("Seleccione la fecha:");
		alertDialog.setIcon(android.R.drawable.ic_lock_idle_alarm);
		alertDialog.setView(picker);
		
		alertDialog.setPositiveButton("Mostrar", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which){
				
				//Get the selection of the user
				fecha = picker.getYear()+"-"+(picker.getMonth()+1)+"-"+picker.getDayOfMonth();
				// fecha is year-month-day with no zero padding; getMonth is zero-based, hence the
				// +1, so the third month on day 5 ends in -3-5, while the next log line prints the
				// raw zero-based month.
				Log.i("DATE_PICKER", "Data: "+fecha);
				Log.i("DATE_PICKER", "Data: "+picker.getYear()+"-"+picker.getMonth()+"-"+picker.getDayOfMonth());
				
				// The task reads fecha from the activity field, so it must be assigned before
				// execute is called.
				new asyncGetHistorial().execute();
				
			}
			
		});
		
		
		
		alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which){				
				//Cancel the operation					
				dialog.cancel();
			}
			
		});
		
		//Show the dialog
		alertDialog.show();
		
		
	}
	
	
	
	/**
	 * With entries, binds id, tipo, hora and costo to the history row layout; kms and estado stay
	 * in the maps but are not shown, and the header and footer from setHistorialList appear as
	 * ordinary rows.
	 */
	public void setAdapterItems(){
		//Verificar que la cantidad de items almacenados sea valida
		if(itemsArray.size() > 0){
            ListAdapter listadoAdapter = new SimpleAdapter(this,
                    itemsArray, R.layout.rowlist_history,
                    new String[] { "id","tipo", "hora","costo"}, new int[] { R.id.id, R.id.tipo , R.id.hora, R.id.costo });

            lista_items.setAdapter(listadoAdapter);
            lista_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {

                    /*
                     * 0 - id carrera
                     * 1 - tipo 
                     * 2 - hora
                     * 3 - costo
                     * 4 - kms
                     * 5 - Estado
                     * 
                     * */

                }
            });
			
		}else{
			// With no entries, one placeholder row shows the no-history text through the offers
			// row layout and its sector key; its id of 0 is not displayed.
			ArrayList<HashMap<String, String>> itemsDefault = new ArrayList<HashMap<String,String>>();
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("id", "0");
			item.put("sector", "No existe historial");
			itemsDefault.add(item);
			ListAdapter listadoAdapter = new SimpleAdapter(this,
                    itemsDefault, R.layout.rowslist,
                    new String[] { "sector"}, new int[] { R.id.oferta });

            lista_items.setAdapter(listadoAdapter);
			
		}
		
		
	}
	
	
	

	
	
	
	@Override
	public void onStart(){
		super.onStart();
		
		
		active = true;
	}

	/**
	 * Passes each sensor broadcast to TaxipagoApplication with the four buttons, so it relies on
	 * onCreate having already looked them up.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
	
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        ((TaxipagoApplication)getApplication()).sensorBroadcastManager(context, intent, gps_sensor, network_sensor, print_sensor, status_sensor);
	    }
	};
	
	@Override
	public void onResume(){
		super.onResume();
		active = true;
		//Inicializar el Administrador de Sensores de GPS, Conection, Impresora y Estado
		((TaxipagoApplication)getApplication()).sensorManager(this, gps_sensor, network_sensor, print_sensor, status_sensor);
		// Registered here and unregistered in onPause, so the receiver runs only while the screen
		// is resumed. The pair must stay matched, since unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		registerReceiver(broadcastReceiver, new IntentFilter("apanbla.com.admin.sensor"));
		
		//Always check if the application not need to be closed
	    if(getIntent().hasExtra("finishApplication")){	    	
	    	// An intent carrying finishApplication closes this screen as soon as it resumes.
	    	finish();
	    }
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		active = false;
		unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		active = false;
	}
	
	
	/**
	 * Static, so it is shared by all instances: set true in onCreate, onStart and onResume and
	 * false in onPause and onStop, so activityIsOpen reports false while the screen is paused even
	 * if still visible.
	 */
	private static boolean active = false;
	public static boolean activityIsOpen()
	{
	    return active;
    }
	
	

	/**
	 * result_status starts at 0, which equals HTTP_RESULT_ERROR_CONNECT, so a request that never
	 * assigns it counts as a failure in onPostExecute.
	 */
	public class asyncGetHistorial extends AsyncTask<Void, Integer, Void>{
		
		//Operation result status for the getHistorial operation
		private int result_status = 0;
		
		@Override
		protected void onPreExecute(){
			//Clear the Historial array
			GlobalVars.getInstance().clearHistorial();
			// Clearing the shared list also empties itemsArray, because both refer to the same
			// list object.
			DialogHelper.getInstance().showNotification(HistorialActivity.this, "Cargando historial");
		}
		
		@Override
		protected void onPostExecute(Void result){
			DialogHelper.getInstance().closeNotification();
			// Only HTTP_RESULT_OK rereads the list; on any other status setAdapterItems still runs
			// and shows whatever the shared list holds, which is the placeholder when it is empty.
			if(result_status == GlobalVars.HTTP_RESULT_OK){
				//Actualizar el array del historial de esta activity
				itemsArray = GlobalVars.getInstance().getHistorial();
			}
			
			setAdapterItems();
		}
		
		/**
		 * Runs off the UI thread and only records the helper's status code; reading the list and
		 * rebinding the view happen in onPostExecute on the UI thread.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			
			//Instantiate Http Helper class for Get Historial operation
			HttpRequestHelper REQUEST = new HttpRequestHelper(HistorialActivity.this);
			//Send date and get the historial
			result_status = REQUEST.getHistorial(fecha);

			return null;
		}
		
	}
	
}
