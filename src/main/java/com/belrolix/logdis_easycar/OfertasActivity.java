/*
 * Lists offers ("ofertas") and handles an offer already stored in the local CARRERAS table.
 * onCreate starts asyncGetOfertas, shows the offers GlobalVars holds now, then reads the oldest
 * stored offer-type row into mCarrera. If that row is waiting and it is the only row in the table,
 * CarrerasActivity is opened; with more rows, a dialog asks to accept or reject it. Accepting
 * sends the answer and, on status 1, updates the row, while rejecting deletes it locally. Tapping
 * a listed offer, after a device-status check, sends a request whose result codes may remove the
 * offer from the store and rebuild the list. Receivers, active only while resumed, refresh the
 * sensor buttons and the list.
 */
package com.belrolix.logdis_easycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.belrolix.models.Carrera;
import com.belrolix.services.CarrerasService;
import com.belrolix.services.HttpRequestHelper;
import com.belrolix.services.TaxipagoApplication;
import com.belrolix.util.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class OfertasActivity extends Activity {
	
	/**
	 * Value of the "action" extra that makes updateUI rebuild the list.
	 */
	public static final int ACTION_UPDATE_LIST = 1;

	private String TAG = "OFERTAS_ACTIVITY";
	/**
	 * Copied from GlobalVars.DEBUG_STATUS in onCreate. Some log calls read this field and others
	 * read the global directly.
	 */
	private boolean debug = false;

	// Screen Sensors
	ImageButton gps_sensor, network_sensor, print_sensor, status_sensor;

	// Objetos
	ListView lista_items;
	/**
	 * Filled by verificarEstadoCarreras. procesarEstadoCarreras and showNuevacarreraNotification
	 * read it, so they must run only after it is set.
	 */
	Carrera mCarrera;
	
	// Arrays
	ArrayList<HashMap<String, String>> itemsArray;
	/**
	 * Offer from the last tapped row. asyncSendOfertaRequest reads its "id" both in the background
	 * and afterwards.
	 */
	HashMap<String, String> ofertaSelect;
	HashMap<String, String> data;
	
	private static boolean active = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ofertas);

		debug = GlobalVars.DEBUG_STATUS;
		if (debug)
			Log.i(TAG, "Estados iniciado");

		lista_items = (ListView) findViewById(R.id.listaItems);
		
		// The fetch starts before the adapter is set, so the list first shows the store's current
		// offers and is rebuilt only if the fetch returns HTTP_RESULT_OK.
		new asyncGetOfertas().execute();
		itemsArray = GlobalVars.getInstance().getOfertas();
		setAdapterItems();
		verificarEstadoCarreras();
		
		// Screen Sensors
		gps_sensor = (ImageButton) findViewById(R.id.gps_sensor);
		// These buttons are looked up here and used in onResume, which always runs after onCreate.
		status_sensor = (ImageButton) findViewById(R.id.status_sensor);
		print_sensor = (ImageButton) findViewById(R.id.print_sensor);
		network_sensor = (ImageButton) findViewById(R.id.network_sensor);
		
		active = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void verificarEstadoCarreras () {
		
		if (debug) Log.i(TAG, "Verificando carreras");
		
		DataBaseHelper database = new DataBaseHelper(getApplicationContext());
		database.open();

        // Selects only offer-type rows, oldest id first. Only the first row is read below.
        String select = "SELECT ID_CARRERA, IDCLIENTE, CLIENTE, DIRECCION, UBICACION, TIPO, ESTADO, MEDICION, TIEMPO_DURACION, KMS, COSTO, TIPO_COBRO FROM CARRERAS WHERE TIPO = ? ORDER BY ID_CARRERA ASC";
        String[] params = {Integer.toString(CarrerasService.TIPO_CARRERA_OFERTA)};
        Cursor cursor = database.rawQuery(select, params);
        
        if (GlobalVars.DEBUG_STATUS) Log.i(TAG, "Total registros: "+Integer.toString(cursor.getCount()));
        
        // An empty result only logs, and mCarrera stays as it was.
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
            	
            	mCarrera = new Carrera ();
				// Integer columns go in the third argument with a null string. Text columns go in
				// the second with 0. INDEX_CLIENTE_RESERVAS is not set here.
				mCarrera.setVal(Carrera.INDEX_ID, null, cursor.getInt(0));
				mCarrera.setVal(Carrera.INDEX_IDCLIENTE, cursor.getString(1), 0);
				mCarrera.setVal(Carrera.INDEX_CLIENTE, cursor.getString(2), 0);
				mCarrera.setVal(Carrera.INDEX_DIRECCION, cursor.getString(3), 0);
				mCarrera.setVal(Carrera.INDEX_UBICACION, cursor.getString(4), 0);
				mCarrera.setVal(Carrera.INDEX_TIPO, null, cursor.getInt(5));
				mCarrera.setVal(Carrera.INDEX_ESTADO, null, cursor.getInt(6));
				mCarrera.setVal(Carrera.INDEX_MEDICION, null, cursor.getInt(7));
				mCarrera.setVal(Carrera.INDEX_TIEMPO_DURACION, cursor.getString(8), 0);
				mCarrera.setVal(Carrera.INDEX_KMS, cursor.getString(9), 0);
				mCarrera.setVal(Carrera.INDEX_COSTO, cursor.getString(10), 0);
				mCarrera.setVal(Carrera.INDEX_TIPO_COBRO, null, cursor.getInt(11));
				
				if (GlobalVars.DEBUG_STATUS) Log
						.i(TAG, "Registro: id: " + mCarrera.getId() + " est: "
								+ mCarrera.getEstado() + " cliente: "
								+ mCarrera.getCliente() + " direccion: "
								+ mCarrera.getDireccion() + " medicion: "
								+ mCarrera.getMedicion());
				
            	// Reached only after mCarrera has been filled from the row.
            	procesarEstadoCarreras ();
            	
            } else {
            	if (debug) Log.i(TAG, "No se encontró registro de oferta asignada");
            }
        } else {
        	if (debug) Log.i(TAG, "No se encontraron carreras en la DB");
        }
        cursor.close();
        database.close();
	}
	
	public void procesarEstadoCarreras () {
		if (debug) Log.i(TAG, "Procesando estado de carrera");
		// Only ESTADO_CARRERA_ESPERA is handled. Any other state does nothing.
		switch (mCarrera.getEstado()) {
			case CarrerasService.ESTADO_CARRERA_ESPERA:
				DataBaseHelper database = new DataBaseHelper (this);
				database.open();
				try {
					// Counts every row in CARRERAS, whatever its type.
					Cursor cursor = database.query(
							"CARRERAS", new String[] {
									"ID_CARRERA", "ESTADO" }, null,
							null, null, null, null);
					// For example, if the offer is the only row (count 1), this activity finishes
					// and CarrerasActivity opens. With a count of 2 or more, the accept dialog is
					// shown.
					if (cursor.getCount() < 2) {
						Intent iCarreras = new Intent (this, CarrerasActivity.class);
						finish();
						startActivity(iCarreras);
					} else {
						showNuevacarreraNotification ();
					}
					cursor.close();
				} catch (Exception e) {
					// The exception is only logged, and the database is still closed on the next
					// line.
					Log.e (TAG, "Error insertando datos en la DB local");
				}
				database.close();
				break;
		}
	}
	
	public void showNuevacarreraNotification () {
		// Captured as a final local so both button listeners see the same id.
		final int IDCARRERA = mCarrera.getId();
		AlertDialog.Builder builder = new AlertDialog.Builder (this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("Nueva oferta asignada");
		builder.setMessage("Desea aceptar la carrera de oferta asignada?");
		builder.setCancelable(false);
		builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo, int id) {
				// The second value, 1, is the answer passed as respuesta to
				// respuestaCarreraAsignada. Cancelar sends no request at all.
				Integer[] params = { IDCARRERA, 1 };
				new asyncEnviarRespuesta().execute(params);
			}
		});
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo, int id) {
				// Rejecting only deletes the local row. The server is not told.
				eliminarCarrera (IDCARRERA);
			}
		});
		builder.show();
	}
	
	public void eliminarCarrera (int id_carrera) {
		
		DataBaseHelper database = new DataBaseHelper(getApplicationContext());
		database.open();
        database.delete("CARRERAS", "ID_CARRERA=" + id_carrera, null);
        database.close();
        
	}
	
	/**
	 * Takes {id, answer}. doInBackground keeps the id for onPostExecute. The reply array holds the
	 * status at index 0 and, for status 1, row fields at indexes 1 to 6.
	 */
	public class asyncEnviarRespuesta extends AsyncTask<Integer, Integer, Void> {
		
		private int id_carrera;
		private String[] result_status = null;
		
		@Override
		protected void onPreExecute () {
			DialogHelper.getInstance().showNotification(OfertasActivity.this, "Enviando respuesta a la central");
		}
		
		@Override
		protected void onPostExecute(Void result) {
			DialogHelper.getInstance().closeNotification();
			// No answer counts as status 0.
			int status = result_status == null ? 0 : Integer.parseInt(result_status[0]);

			// Status codes not listed here close the progress notification and do nothing else.
			switch (status) {

			case 0:
				DialogHelper.getInstance().alertDialog(OfertasActivity.this, "Error",
						"Ocurrió un error y no fue posible enviar la respuesta");
				break;

			case 1:
				
				// Indexes 1 and 4 are parsed as integers. The rest are stored as text.
				int 	data_id_carrera = Integer.parseInt(result_status[1]);
				String 	data_idcliente = result_status[2];
				String	data_cliente = result_status[3];
				int 	data_cliente_reservas = Integer.parseInt(result_status[4]);
				String 	data_direccion = result_status[5];
				String 	data_ubicacion = result_status[6];
				
				DataBaseHelper database = new DataBaseHelper (OfertasActivity.this);
				database.open();
				
				ContentValues args = new ContentValues();
				args.put("IDCLIENTE", data_idcliente);
				args.put("CLIENTE", data_cliente);
				args.put("CLIENTERESERVAS", data_cliente_reservas);
				args.put("DIRECCION", data_direccion);
				args.put("UBICACION", data_ubicacion);
				// TIPO_CARRERA_OPERADORA moves the row out of the TIPO_CARRERA_OFERTA set that
				// verificarEstadoCarreras reads.
				args.put("TIPO", CarrerasService.TIPO_CARRERA_OPERADORA);
				
				// The row is chosen by the id in the reply, data_id_carrera, not by the id that
				// was sent.
				database.update("CARRERAS", args, "ID_CARRERA=" + data_id_carrera);
				database.close();

				DialogHelper
						.getInstance()
						.alertDialog(
								OfertasActivity.this,
								"Carrera en cola",
								"Ya dispone de una carrera en curso, la oferta aceptada se pondr\ufffd en cola y se procesar\ufffd en cuanto termin\ufffd la carrera actual");
				break;

			case 2:
				DialogHelper.getInstance().alertDialog(OfertasActivity.this, "Error de permisos",
						"Su dispositivo ha sido desactivado");
				break;

			// Statuses 3, 6 and 4 delete the local row for the id that was sent. Statuses 2 and 5
			// keep it.
			case 3:
			case 6:
				eliminarCarrera (id_carrera);
				DialogHelper.getInstance().alertDialog(OfertasActivity.this, "Carrera Eliminada",
								"La carrera fue cancelada");
				break;
				
			case 4:
				
				eliminarCarrera (id_carrera);
				DialogHelper.getInstance().alertDialog(OfertasActivity.this, "Tiempo Agotado",
						"La carrera fue asignada a otra unidad"
						+ " por haber pasado el tiempo de espera");
				break;

			case 5:
				DialogHelper.getInstance().alertDialog(OfertasActivity.this, "Are you kidding me?",
						"La carrera que intenta aceptar ya la tiene en curso");
				break;
			}
			
		}

		@Override
		protected Void doInBackground(Integer... args) {
			
			// Stored in the field so onPostExecute can delete the same row.
			id_carrera = args[0];
			int respuesta = args[1];
			
			HttpRequestHelper REQUEST = new HttpRequestHelper (OfertasActivity.this);
			result_status = REQUEST.respuestaCarreraAsignada(id_carrera, respuesta);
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
		
		// Registrando sensores
		((TaxipagoApplication) getApplication())
				.sensorManager(OfertasActivity.this, gps_sensor, network_sensor, print_sensor, status_sensor);
		// Sensor updates arrive under this action and are passed to sensorBroadcastManager.
		registerReceiver(broadcastReceiver, new IntentFilter("apanbla.com.admin.sensor"));
		IntentFilter ofertasFilter = new IntentFilter("BROATCAST_OFERTAS");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(broadcastOfertasList, ofertasFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastOfertasList, ofertasFilter);
		}

		// Si se envió el finish
		if (getIntent().hasExtra("finishApplication")) {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		active = false;
		// Undoes both registrations made in onResume, so neither receiver is active while paused.
		unregisterReceiver(broadcastReceiver);
		unregisterReceiver(broadcastOfertasList);
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}

	public static boolean activityIsOpen() {
		return active;
	}

	// ------------------------
	// Handler SENSORES
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			((TaxipagoApplication) getApplication())
					.sensorBroadcastManager(context, intent, gps_sensor,
							network_sensor, print_sensor, status_sensor);
		}
	};
	
	private BroadcastReceiver broadcastOfertasList = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(intent);
		}
	};
	
	public static void updateOfertasList () {
	}
	
	public void setAdapterItems () {
		// With no offers, a placeholder row with id "0" is shown instead, and the list takes no
		// clicks on this path.
		if (itemsArray.size() > 0) {
			// Each row shows only the "sector" text, placed in R.id.oferta.
			ListAdapter listadoAdapter = new SimpleAdapter(
					OfertasActivity.this, 
					itemsArray,
					R.layout.rowslist, 
					new String[] { 
							"sector" 
						}, new int[] { 
							R.id.oferta 
					});
			lista_items.setAdapter(listadoAdapter);

			lista_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// The position indexes itemsArray directly, because the adapter was built on
					// that same list.
					ofertaSelect = itemsArray.get(position);
					
					if (GlobalVars.DEBUG_STATUS) Log.i(TAG, "Data select: " + ofertaSelect.get("id") + " "
							+ ofertaSelect.get("sector"));
					
					confirmSelectOferta ();
				}
			});
		} else {
			ArrayList<HashMap<String, String>> itemsDefault = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("id", "0");
			item.put("sector", "No existen ofertas disponibles");
			itemsDefault.add(item);
			// Clears any listener from an earlier non-empty list, so the placeholder row cannot be
			// sent as an offer.
			lista_items.setOnItemClickListener(null);
			ListAdapter listadoAdapter = new SimpleAdapter(
					OfertasActivity.this, 
					itemsDefault,
					R.layout.rowslist, 
					new String[] { 
							"sector" 
						}, new int[] { 
							R.id.oferta 
					});
			lista_items.setAdapter(listadoAdapter);
		}
	}
	
	public void confirmSelectOferta () {
		
		// The device status is checked only when OFERTAS_EN_SERVICIO is false. A device that is not
		// available or is heading to a client blocks the request.
		if (!GlobalVars.OFERTAS_EN_SERVICIO) {
			int device_status = GlobalVars.getInstance().getDeviceStatus(getApplicationContext());
	    	// Either of these two statuses shows an alert and returns before any confirmation
	    	// dialog appears.
	    	if (device_status == TaxipagoApplication.DEVICE_STATUS_NO_DISPONIBLE || device_status == TaxipagoApplication.DEVICE_STATUS_CURSO_CLIENTE) {
	    		DialogHelper.getInstance().alertDialog(getApplicationContext(), "Algo no va bien",
				"Su estado actual no le permite tomar ofertas.");
				return;
	    	}
		}
    	
  		AlertDialog.Builder builder = new AlertDialog.Builder (this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("Oferta seleccionada");
		builder.setMessage("Desea enviar la solicitud para aplicar esta oferta?");
		builder.setCancelable(false);
		// Only Aceptar sends the request. Cancelar just closes the dialog.
		builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo, int id) {
				new asyncSendOfertaRequest ().execute();
			}
		});
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo, int id) {}
		});
		builder.show();
    }
	
	public class asyncSendOfertaRequest extends AsyncTask<Void, Integer, Void> {
		
		/**
		 * Starts at 0, the error case, and is replaced by the code returned from
		 * sendOfertaRequest.
		 */
		private int result_status = 0;

		@Override
		protected void onPreExecute () {
			DialogHelper.getInstance().showNotification(OfertasActivity.this, "Su solicitud está siendo enviada");
		}
		
		@Override
		protected void onPostExecute(Void result) {
			DialogHelper.getInstance().closeNotification();
			
			switch (result_status) {

			case 0:
				DialogHelper.getInstance().alertDialog(OfertasActivity.this, "Error",
						"Ocurrió un error y no fue posible enviar la respuesta");
				break;

			case 1:
				DialogHelper
						.getInstance()
						.alertDialog(
								OfertasActivity.this,
								"Solicitud enviada",
								"Su petición fue enviada con \ufffdxito, si su solicitud es aprobada por el sistema se le asignar\ufffd est\ufffd carrera");
				// Statuses 1, 3, 6 and 4 remove the chosen offer from the store by id and rebuild
				// the list. Statuses 0 and 2 keep it, and other codes only close the notification.
				GlobalVars.getInstance().deleteOfertaItem(ofertaSelect.get("id"));
				setAdapterItems ();
				break;

			case 2:
				DialogHelper.getInstance().alertDialog(OfertasActivity.this, "Error de permisos",
						"Su dispositivo ha sido desactivado");
				break;

			case 3:
			case 6:
				DialogHelper.getInstance().alertDialog(OfertasActivity.this, "Carrera Eliminada",
								"La carrera fue cancelada");
				GlobalVars.getInstance().deleteOfertaItem(ofertaSelect.get("id"));
				setAdapterItems ();
				break;
				
			case 4:
				DialogHelper.getInstance().alertDialog(OfertasActivity.this, "Carrera Ocupada",
						"La carrera fue concedida a otra unidad");
				GlobalVars.getInstance().deleteOfertaItem(ofertaSelect.get("id"));
				setAdapterItems ();
				break;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Reads the offer chosen by the tap that opened the confirmation dialog.
			String selected_id = ofertaSelect.get("id");
			HttpRequestHelper REQUEST = new HttpRequestHelper (OfertasActivity.this);
			result_status = REQUEST.sendOfertaRequest(selected_id);
			
			return null;
		}
	}
	
	public class asyncGetOfertas extends AsyncTask<Void, Integer, Void> {
		
		private int result_status = 0;

		@Override
		protected void onPreExecute () {
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// On HTTP_RESULT_OK the list is read again from GlobalVars and the adapter is rebuilt.
			// Any other result leaves the list as it was.
			if (result_status == GlobalVars.HTTP_RESULT_OK) {
				itemsArray = GlobalVars.getInstance().getOfertas();
				setAdapterItems ();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			HttpRequestHelper REQUEST = new HttpRequestHelper (OfertasActivity.this);
			result_status = REQUEST.getOfertas();
			
			return null;
		}
	}
	
	private void updateUI(Intent intent) {
		Bundle extra = intent.getExtras();
		
		// A missing "action" extra reads as 0 through Bundle.getInt, and 0 matches no case.
		int action = extra.getInt("action");
		
		switch (action) {
		
		case ACTION_UPDATE_LIST:
			// Rebuilds the list from the itemsArray field as it stands, without calling getOfertas
			// again.
			setAdapterItems();
			break;
			
		}
	}
	
}
