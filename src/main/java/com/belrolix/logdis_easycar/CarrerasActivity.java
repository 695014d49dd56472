/*
 * Screen that shows the driver's current ride (a Carrera) and lets them start a street ride
 * measured by the GPS taximeter or by agreed time. Each onResume binds to CarrerasService; once
 * connected, it loads the lowest-id row of the local CARRERAS table whose ESTADO is above the
 * inactive value, stores it as the GlobalVars current ride, and routes on its state to a
 * confirmation dialog, a state message to the service, a measurement screen or the payment screen.
 * Server calls run in the two AsyncTasks, whose status codes decide whether the local row is
 * inserted, updated or deleted. The GlobalVars ride object, the messenger/mBound pair and the
 * static active flag are shared across these paths, and the receivers registered in onResume
 * refresh the sensor icons and client details.
 */
package com.belrolix.logdis_easycar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrolix.models.Carrera;
import com.belrolix.services.CarrerasService;
import com.belrolix.services.HttpRequestHelper;
import com.belrolix.services.TaxipagoApplication;
import com.belrolix.util.DialogHelper;

@SuppressLint("CommitPrefEdits")
public class CarrerasActivity extends Activity {
	
	private String TAG = "CARRERAS_ACTIVITY";
	/**
	 * Assigned in onCreate to the instance being created and never cleared here, so it holds the
	 * most recently created instance for other classes to reach.
	 */
	public static Activity ActivityThis;
    
    TextView carreras_output;
    Button btn_taximetro;
	Button btn_taximetro_gps;
	Button btn_tiempo_pactado;
	Button btn_llamar_cliente;
	Button btn_mensaje_cliente;
	/**
	 * Cached once in onCreate; some log calls read this copy while others read
	 * GlobalVars.DEBUG_STATUS directly.
	 */
	private boolean debug;
	LinearLayout toolsbar;
	
	/**
	 * Null until onServiceConnected runs; every send is guarded by mBound, which is true only
	 * between onServiceConnected and onPause or a disconnect.
	 */
	Messenger messenger = null;
	boolean mBound = false;
	private BroadcastReceiver broadcastReceiver;
	private BroadcastReceiver broadcastCarrerasReceiver;
	
	ImageButton gps_sensor;
	ImageButton network_sensor;
	ImageButton print_sensor;
	ImageButton status_sensor;
	
	/**
	 * Static so other classes can ask through activityIsOpen; it is true from onStart/onResume
	 * until onPause or onStop.
	 */
	private static boolean active = false;
    
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_carreras);
    	
    	debug = GlobalVars.getInstance().getDebugStatus();
		this.ActivityThis = this;
		// Forwards sensor broadcasts to the application, which redraws the four sensor icons
		// below; it is registered only while the screen is resumed.
		this.broadcastReceiver = new BroadcastReceiver() {
        	@Override
	 		public void onReceive(Context context, Intent intent) {
	 			((TaxipagoApplication) getApplication()).sensorBroadcastManager(context, intent, gps_sensor, network_sensor, print_sensor, status_sensor);
	 		}
    	};
    	// Receives ride broadcasts from inside the app and hands them to updateUI, which fills in
    	// client details.
    	broadcastCarrerasReceiver = new BroadcastReceiver() {
        	@Override
	 		public void onReceive(Context context, Intent intent) {
	 			updateUI(intent);
	 		}
    	};
    	
		if(GlobalVars.DEBUG_STATUS) Log.i(TAG, "Carreras iniciado");
		carreras_output = (TextView)findViewById(R.id.carreras_ouput);
    	btn_taximetro = (Button)findViewById(R.id.btn_taximetro);
    	btn_taximetro_gps = (Button)findViewById(R.id.btn_taximetro_gps);
    	btn_tiempo_pactado = (Button)findViewById(R.id.btn_tiempo_pactado);
    	btn_llamar_cliente = (Button)findViewById(R.id.btn_llamarcliente);
        btn_mensaje_cliente = (Button)findViewById(R.id.btn_mensajecliente);
        toolsbar = (LinearLayout)findViewById(R.id.tool_bar);
        
        // The plain taximeter button and the client toolbar start hidden; updateUI shows the
        // toolbar once a broadcast brings a phone number or client id.
        btn_taximetro.setVisibility(View.GONE);
        toolsbar.setVisibility(View.GONE);
        
        carreras_output.setText("Sin carreras activas");
        
        // If there is no current ride, a placeholder with id 0 is created first, and the ride is
        // read again because crearInstanciaCarreraPorDefecto stores a new object in GlobalVars;
        // the confirm dialog then decides whether measurement starts.
        btn_taximetro_gps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Carrera current_carrera = GlobalVars.getInstance().getCarreraObj();
				if (current_carrera == null) {
					CarrerasActivity.this.crearInstanciaCarreraPorDefecto();
				}
				current_carrera = GlobalVars.getInstance().getCarreraObj();
	    		if(GlobalVars.DEBUG_STATUS) Log.i(TAG,"Carrera Actual: "+current_carrera.getId());
				CarrerasActivity.this.showNuevoServicioCrear(CarrerasService.MEDICION_CARRERA_GPS);
			}
        });
        // Although hidden in onCreate, this button still has a listener; it only shows a notice.
        btn_taximetro.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		Toast.makeText(CarrerasActivity.this, "Opción no activa por el momento", Toast.LENGTH_LONG).show();
	        	}
        });
        // Same flow as the GPS button but with agreed-time measurement; here the ride id is logged
        // through the cached debug flag.
        btn_tiempo_pactado.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		Carrera current_carrera = GlobalVars.getInstance().getCarreraObj();
	        		if(current_carrera == null) {
	        			CarrerasActivity.this.crearInstanciaCarreraPorDefecto();
	        		}
	        		current_carrera = GlobalVars.getInstance().getCarreraObj();
		    		if(debug) Log.i(TAG,"Carrera Actual: "+current_carrera.getId());
	        		CarrerasActivity.this.showNuevoServicioCrear(CarrerasService.MEDICION_CARRERA_PACTADA);
	        	}
        });
        
        // The sensor views are looked up after the listeners are set, which is fine because they
        // are used only by the receivers and onResume, which run later.
        gps_sensor = (ImageButton)findViewById(R.id.gps_sensor);
        status_sensor = (ImageButton)findViewById(R.id.status_sensor);
        print_sensor = (ImageButton)findViewById(R.id.print_sensor);
        network_sensor = (ImageButton)findViewById(R.id.network_sensor);
        
        active = true;
    }
    /**
     * Builds a street ride with id 0 in the CURSO_DESTINO state and stores it in GlobalVars; id 0
     * is the marker that setCarreraCursoDestino reads to ask the server for a new ride. setVal
     * takes an index, a string and an int, so text fields pass 0 and numeric fields pass null. If
     * reading the location throws for any reason, the location stays "0,0".
     */
    public void crearInstanciaCarreraPorDefecto() {
    	// crear instancia default
    	String LatLng = "0,0";
    	try {
    		Location location = GlobalVars.getInstance().getCurrentLocation();
            LatLng = location.getLatitude() +","+ location.getLongitude();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        
        Carrera carrera = new Carrera();
    	// Id 0 means the ride is not yet registered with the server.
    	carrera.setVal(Carrera.INDEX_ID, null, 0);
    	carrera.setVal(Carrera.INDEX_IDCLIENTE, "", 0);
    	carrera.setVal(Carrera.INDEX_CLIENTE, "No cliente", 0);
    	carrera.setVal(Carrera.INDEX_DIRECCION, "No dirección", 0);
    	carrera.setVal(Carrera.INDEX_UBICACION, LatLng, 0);
    	carrera.setVal(Carrera.INDEX_TIPO, null, CarrerasService.TIPO_CARRERA_CALLE);
    	carrera.setVal(Carrera.INDEX_ESTADO, null, CarrerasService.ESTADO_CARRERA_CURSO_DESTINO);
    	// Measurement is left at 0 here; setCarreraCursoDestino overwrites it once the user picks
    	// GPS or agreed time.
    	carrera.setVal(Carrera.INDEX_MEDICION, null, 0);
    	carrera.setVal(Carrera.INDEX_TIEMPO_DURACION, "", 0);
    	carrera.setVal(Carrera.INDEX_KMS, "", 0);
    	carrera.setVal(Carrera.INDEX_COSTO, "", 0);
    	carrera.setVal(Carrera.INDEX_TIPO_COBRO, "", 0);

		GlobalVars.getInstance().setCarreraObj(carrera);
   }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    /**
     * Runs on every service connection, so mBound is already true when procesarEstadoCarreras
     * sends messages. The SELECT order fixes the column indexes read below, and only the first row
     * is used, which is the lowest ID_CARRERA because of ORDER BY. With no matching row, the
     * GlobalVars ride is left as it was and the text stays "Sin carreras activas".
     */
    public void verificarEstadoCarreras () {
    	if(GlobalVars.DEBUG_STATUS) Log.i(TAG, "Verificando carreras" );
    	// verificar la base de datos
        DataBaseHelper CDB = new DataBaseHelper(this.getApplicationContext());
        CDB.open();
        String CARRERA_QUERY = "SELECT ID_CARRERA, IDCLIENTE, CLIENTE, DIRECCION, UBICACION, TIPO, ESTADO, MEDICION, TIEMPO_DURACION, KMS, COSTO, TIPO_COBRO" +
        						" FROM CARRERAS" +
        						" WHERE ESTADO > ?" +
        						" ORDER BY ID_CARRERA ASC";
        String[] selectionArgs = {Integer.toString(CarrerasService.ESTADO_CARRERA_INACTIVO)};
        Cursor c = CDB.rawQuery(CARRERA_QUERY, selectionArgs);
        if (c.moveToFirst()) {
        	Carrera carrera = new Carrera();
        	// Indexes 0 to 11 follow the SELECT column order; adding or moving a column in the
        	// query means shifting these reads.
        	carrera.setVal(Carrera.INDEX_ID, null, c.getInt(0));
	    	carrera.setVal(Carrera.INDEX_IDCLIENTE, c.getString(1), 0);
	    	carrera.setVal(Carrera.INDEX_CLIENTE, c.getString(2), 0);
	    	carrera.setVal(Carrera.INDEX_DIRECCION, c.getString(3), 0);
	    	carrera.setVal(Carrera.INDEX_UBICACION, c.getString(4), 0);
	    	carrera.setVal(Carrera.INDEX_TIPO, null, c.getInt(5));
	    	carrera.setVal(Carrera.INDEX_ESTADO, null, c.getInt(6));
	    	carrera.setVal(Carrera.INDEX_MEDICION, null, c.getInt(7));
	    	carrera.setVal(Carrera.INDEX_TIEMPO_DURACION, c.getString(8), 0);
	    	carrera.setVal(Carrera.INDEX_KMS, c.getString(9), 0);
	    	carrera.setVal(Carrera.INDEX_COSTO, c.getString(10), 0);
	    	// TIPO_COBRO is read as an int here, while the default instances store it through the
	    	// string slot as "".
	    	carrera.setVal(Carrera.INDEX_TIPO_COBRO, null, c.getInt(11));
            GlobalVars.getInstance().setCarreraObj(carrera);
            if(GlobalVars.DEBUG_STATUS) Log.i(TAG, "Registro: id: "+	carrera.getId() +
            		" est: "+ carrera.getEstado() +" cliente: "+ carrera.getCliente() +
            		" direccion: "+ carrera.getDireccion() +" medicion: "+ carrera.getMedicion());
            procesarEstadoCarreras();
        } else {
        	if(GlobalVars.DEBUG_STATUS) Log.i(TAG, "No se encontraron carreras en la DB");
        }
        // The cursor is closed before the helper that produced it.
        c.close();
        CDB.close();
    }
    
    /**
     * Expects GlobalVars to hold a ride, which verificarEstadoCarreras sets just before calling
     * this. Any state not listed falls to the empty default and leaves the screen unchanged.
     */
    public void procesarEstadoCarreras () {
    	Carrera carrera = GlobalVars.getInstance().getCarreraObj();
    	if(GlobalVars.DEBUG_STATUS) Log.i(TAG, "Procesando estado de carrera");
    	switch(carrera.getEstado()) {
			// A ride still waiting for confirmation gets the accept or reject dialog.
			case CarrerasService.ESTADO_CARRERA_ESPERA:
				carreras_output.setText("Existe una carrera a la espera de confirmación");
				
				this.showNuevacarreraNotification();
			break;
			case CarrerasService.ESTADO_CARRERA_CURSO_CLIENTE:
				this.setCarreraCursoCliente();
			break;
			case CarrerasService.ESTADO_CARRERA_CURSO_DESTINO:
				// Resumes with the stored measurement; because a loaded ride has a non-zero id,
				// setCarreraCursoDestino takes its update branch and asks the server again.
				this.setCarreraCursoDestino(carrera.getMedicion());
			break;
			case CarrerasService.ESTADO_CARRERA_COBRAR:
				// Finishes this screen and opens the payment-method screen.
				this.procesarEstadoCarreraCobro();
			break;
			default:
    	}
    	
    }

    /**
     * The dialog cannot be dismissed with back. Accept sends response 1 to the server; Cancel
     * deletes the ride locally and closes the screen without contacting the server. The id is
     * captured before the dialog, so later changes to the GlobalVars ride do not affect which ride
     * is answered.
     */
    public void showNuevacarreraNotification() {
    	Carrera carrera = GlobalVars.getInstance().getCarreraObj();
        final int IDCARRERA = carrera.getId();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setTitle("Nueva carrera asignada");
        alertDialog.setMessage("Desea aceptar la carrera?");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo, int id) {
                	// Order is {ride id, response}, matching what
                	// asyncEnviarRespuesta.doInBackground reads.
                	Integer[] params = {IDCARRERA, 1};
					new asyncEnviarRespuesta().execute(params);
                }
            });
        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo, int id) {
                	CarrerasActivity.this.eliminarCarrera(IDCARRERA);
					CarrerasActivity.this.finish();
                }
            });
        alertDialog.show();
    }
    /**
     * The title is set only for the two known measurement values; any other value leaves the
     * dialog without a title. Cancel only closes the dialog, so a placeholder ride made by the
     * buttons stays in GlobalVars.
     */
    public void showNuevoServicioCrear(final int medicion) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setIcon(R.drawable.ic_launcher);
        switch (medicion) { 
	    case CarrerasService.MEDICION_CARRERA_GPS:
	    	alertDialog.setTitle("Activar Taximetro GPS");
	        break;
	    case CarrerasService.MEDICION_CARRERA_PACTADA:
	    	alertDialog.setTitle("Activar Tiempo Pactado");
	 }
        alertDialog.setMessage("Está seguro que desea activar este servicio?");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo, int id) {
                	CarrerasActivity.this.setCarreraCursoDestino(medicion);
                }
            });
        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo, int id) {
                }
            });
        alertDialog.show();
    }
    
    /**
     * Only asks the service to move the current ride to CURSO_CLIENTE; it writes nothing to the
     * local table or the UI. When unbound, it only logs the failure.
     */
    public void setCarreraCursoCliente () {
    	Carrera carrera = GlobalVars.getInstance().getCarreraObj();
    	if(mBound) {
			Message msg = Message.obtain();
			msg.what = CarrerasService.ACTION_CAMBIAR_ESTADO_CARRERA;
			try {
				Bundle bundle = new Bundle();
				bundle.putInt("id", carrera.getId());
				bundle.putInt("estado", CarrerasService.ESTADO_CARRERA_CURSO_CLIENTE);
				msg.setData(bundle);
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		} else {
			Log.e(TAG, "Falla de comunicación con el Servicio de Carreras");
		}
    	
    }
    /**
     * Chooses between two paths by ride id. For id 0 it refills the GlobalVars ride in place and
     * sends {0, street type} so the server registers it. Otherwise it saves the new measurement in
     * memory and in the CARRERAS row and sends {id, type}. In both cases the AsyncTask decides
     * what happens next.
     */
    public void setCarreraCursoDestino (int medicion) {
    	if(GlobalVars.DEBUG_STATUS) Log.i(TAG, "Procesando carrera curso destino");
    	Integer[] params;
    	Carrera carrera = GlobalVars.getInstance().getCarreraObj();
    	if (carrera.getId() == 0) {
    		// create instance
    		params = new Integer[] {0, CarrerasService.TIPO_CARRERA_CALLE};
    		String LatLng = "0,0";
    		try {
    			Location location = GlobalVars.getInstance().getCurrentLocation();
    			LatLng = location.getLatitude() +","+ location.getLongitude();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		carrera.setVal(Carrera.INDEX_ID, null, 0);
    		carrera.setVal(Carrera.INDEX_IDCLIENTE, "", 0);
    		carrera.setVal(Carrera.INDEX_CLIENTE, "No cliente", 0);
    		carrera.setVal(Carrera.INDEX_DIRECCION, "No dirección", 0);
    		carrera.setVal(Carrera.INDEX_UBICACION, LatLng, 0);
    		carrera.setVal(Carrera.INDEX_TIPO, null, CarrerasService.TIPO_CARRERA_CALLE);
    		carrera.setVal(Carrera.INDEX_ESTADO, null, CarrerasService.ESTADO_CARRERA_CURSO_DESTINO);
    		// Unlike crearInstanciaCarreraPorDefecto, the chosen measurement is stored here,
    		// because setMetodoMedicionCarrera later reads it to pick the screen.
    		carrera.setVal(Carrera.INDEX_MEDICION, "", medicion);
    		carrera.setVal(Carrera.INDEX_TIEMPO_DURACION, "", 0);
    		carrera.setVal(Carrera.INDEX_KMS, "", 0);
    		carrera.setVal(Carrera.INDEX_COSTO, "", 0);
    		carrera.setVal(Carrera.INDEX_TIPO_COBRO, "", 0);
    		
    		GlobalVars.getInstance().setCarreraObj(carrera);
    	} else {
    		// update instance carrera
    		params = new Integer[] {carrera.getId(), carrera.getTipo()};
    		carrera.setMedicion(medicion);
    		GlobalVars.getInstance().setCarreraObj(carrera);
    		DataBaseHelper CDB = new DataBaseHelper(getApplicationContext()); 
            CDB.open();
            ContentValues args = new ContentValues();
            args.put("MEDICION", medicion);
            // The WHERE clause is built from the int id, so it matches only that ride's row.
            CDB.update("CARRERAS", args, "ID_CARRERA="+carrera.getId());
            CDB.close();
    	}
    	new asyncSetDataCarreraDestino().execute(params);
    }
    /**
     * Shows a progress notice, calls the server off the UI thread, then handles the returned
     * status on the UI thread.
     */
    public class asyncSetDataCarreraDestino extends AsyncTask <Integer, Integer, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute: index 0 is the status and index 1
		 * the id the server assigned. A null result leaves status 0, which falls to the generic
		 * error dialog.
		 */
		private Integer[] result_status;
		
		@Override
		protected void onPreExecute() {
			DialogHelper.getInstance().showNotification(CarrerasActivity.this, "Verificando datos...");
		}
        
		@Override
    	protected void onPostExecute(Void result) {
			DialogHelper.getInstance().closeNotification();
			Carrera carrera = GlobalVars.getInstance().getCarreraObj();
			int id_carrera = carrera.getId();
			int status = 0;
			int new_id_carrera = 0;
			if(result_status != null) {
				status = result_status[0];
				new_id_carrera = result_status[1];
			}
			switch(status) {
    			// Status 1 with a positive new id is the placeholder case. For example, ride id 0
    			// with a result of {1, 57} makes id_carrera 57, inserts a row with id 57, and then
    			// marks it CURSO_DESTINO. With a new id of 0, no row is inserted and the existing
    			// row is updated instead.
    			case 1:
    				if(new_id_carrera > 0) {
    					//wasn't registred, should be created. 
    					id_carrera = new_id_carrera;
    					carrera.setId(new_id_carrera);
    					GlobalVars.getInstance().setCarreraObj(carrera);
    					
    					DataBaseHelper CDB = new DataBaseHelper(CarrerasActivity.this); 
    					CDB.open();
    		            ContentValues args = new ContentValues();
    		            args.put("ID_CARRERA", id_carrera);
    		            args.put("TIPO", CarrerasService.TIPO_CARRERA_CALLE);
    		            args.put("CLIENTE", "No cliente");
    		            args.put("DIRECCION", "No dirección");
    		            args.put("MEDICION", carrera.getMedicion());
    		            // The inserted row gets an empty UBICACION; the location string exists
    		            // only in the in-memory ride.
    		            args.put("UBICACION", "");
    		            args.put("ESTADO", CarrerasService.ESTADO_CARRERA_CURSO_DESTINO);
    		            CDB.insert("CARRERAS", args); 
    		            CDB.close();
    					
    				}
    				// Runs in both sub-cases, so ESTADO is written even for a row that already
    				// existed.
    				CarrerasActivity.this.cambiarEstadoCarrera(id_carrera, CarrerasService.ESTADO_CARRERA_CURSO_DESTINO);
    	    		GlobalVars.getInstance().setDeviceStatus(getApplicationContext(), TaxipagoApplication.DEVICE_STATUS_CURSO_DESTINO);
    	    		((TaxipagoApplication)getApplication()).sensorManager(CarrerasActivity.this, gps_sensor, network_sensor, print_sensor, status_sensor);
    	    		
					// Must come last, because it finishes this activity and opens the measurement
					// screen.
					CarrerasActivity.this.setMetodoMedicionCarrera();
					
    				break;
    			case 2:
    				DialogHelper.getInstance().alertDialog(CarrerasActivity.this, "Error de permisos", "Su dispositivo ha sido desactivado o se encuentra fuera de horario");
    				break;
    			case 3:
    			// Statuses 3 and 6 share this branch; for a placeholder, id_carrera is still 0 at
    			// this point.
    			case 6:
    				CarrerasActivity.this.eliminarCarrera(id_carrera);
    				DialogHelper.getInstance().alertDialog(CarrerasActivity.this, "Carrera Eliminada", "La carrera fue cancelada");
    				break;
    			default:
    				DialogHelper.getInstance().alertDialog(CarrerasActivity.this, "Error", "Ocurrió un error y no fue posible completar el requerimiento, revise su conexión a internet y vuelva a intentarlo");
			}
    	}
		/**
		 * params[0] is the ride id (0 for a new street ride) and params[1] is the ride type, as
		 * built in setCarreraCursoDestino.
		 */
		@Override
		protected Void doInBackground(Integer... params) {
			int id_carrera = params[0];
			int tipo_carrera = params[1];
			HttpRequestHelper REQUEST = new HttpRequestHelper(CarrerasActivity.this.getApplicationContext());
			result_status = REQUEST.getProcessCarreraCursoDestino(id_carrera, tipo_carrera);
		    return null;
		}
    }
    /**
     * Tells the service to start measuring the current ride, with its id, its measurement type and
     * the start option, then swaps this screen for the matching measurement screen. When unbound,
     * nothing is sent and the user gets a retry toast.
     */
    public void setMetodoMedicionCarrera() {
		Carrera carrera = GlobalVars.getInstance().getCarreraObj();
		int metodo_medicion = carrera.getMedicion();
		if(debug) Log.i(TAG, "Seleccionando metodo de medición de carrera: "+ metodo_medicion);
		if(mBound) {
			Message msg = Message.obtain();
			msg.what = CarrerasService.ACTION_ACTIVAR_MEDICION_CARRERA;
			try {
				Bundle bundle = new Bundle();
				bundle.putInt("id", carrera.getId());
				Intent loadIntent = null;
				// The target screen and tipo_medicion are set only for the GPS and agreed-time
				// values.
				switch (metodo_medicion) {
					case CarrerasService.MEDICION_CARRERA_GPS:
						bundle.putInt("tipo_medicion", CarrerasService.MEDICION_CARRERA_GPS);
						loadIntent = new Intent(this, TaximetroActivity.class);
						break;
					case CarrerasService.MEDICION_CARRERA_PACTADA:
						bundle.putInt("tipo_medicion", CarrerasService.MEDICION_CARRERA_PACTADA);
						loadIntent =  new Intent(this, CarrerapactadaActivity.class);
						break;
				}
				
				bundle.putInt("opcion", CarrerasService.MEDICION_OPCION_INICIAR);
				msg.setData(bundle);
				messenger.send(msg);
				
				// finish only schedules this screen's removal, so startActivity still runs from
				// this context afterwards.
				finish();
				startActivity(loadIntent);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		} else {
			// The row was already marked CURSO_DESTINO, so the next connection routes through
			// procesarEstadoCarreras back to setCarreraCursoDestino.
			Log.e(TAG, "Falla de comunicación con el Servicio de Carreras : setMetodoMedicionCarrera" );
			Toast.makeText(getApplicationContext(), "Ocurrió un error, intentelo nuevamente", Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     * Binding happens in every onResume, so each return to this screen reconnects and re-reads the
     * local table through verificarEstadoCarreras.
     */
    private ServiceConnection conn = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		if(GlobalVars.DEBUG_STATUS) Log.i(TAG, "Conexión con servicio carreras establecida");
    		messenger = new Messenger(service);
    		mBound = true;
    		CarrerasActivity.this.verificarEstadoCarreras();
        }

        @Override
		public void onServiceDisconnected(ComponentName arg0) {
        	messenger = null;
        	mBound = false;
        	if(GlobalVars.DEBUG_STATUS) Log.i(TAG, "Conexión con servicio carreras perdida");
		}
    };
    
    public void procesarEstadoCarreraCobro () {
    	Intent iCobrosMetodos = new Intent(this, CobrosmetodosActivity.class);
       	finish();
       	startActivity(iCobrosMetodos);
    }
    /**
     * Changes only the ESTADO column of the local row; the GlobalVars ride object is left as it
     * is.
     */
    public void cambiarEstadoCarrera(int id_carrera, int estado) {
		DataBaseHelper CDB = new DataBaseHelper(getApplicationContext()); 
        CDB.open();
        ContentValues args = new ContentValues();
        args.put("ESTADO", estado);
        CDB.update("CARRERAS", args, "ID_CARRERA="+id_carrera);
        CDB.close();
    }
    /**
     * Marks the device available, deletes the local row and clears the GlobalVars ride, so callers
     * must not read the current ride after this.
     */
    public void eliminarCarrera(int id_carrera) {
    	GlobalVars.getInstance().setDeviceStatus(getApplicationContext(), TaxipagoApplication.DEVICE_STATUS_DISPONIBLE);
		DataBaseHelper CDB = new DataBaseHelper(getApplicationContext());
		CDB.open();
		CDB.delete("CARRERAS", "ID_CARRERA="+ id_carrera, null);
		CDB.close();
		GlobalVars.getInstance().clearCarreraObj();
	}
    /**
     * Sends the accept or reject answer for an assigned ride. The fields are filled in
     * doInBackground so that onPostExecute knows which ride and which answer were sent.
     */
    public class asyncEnviarRespuesta  extends AsyncTask <Integer, Integer, Void> {
    	private int id_carrera;
    	private int respuesta;
		/**
		 * For status 1, indexes 1 to 6 hold the ride id, client id, client name, reservation
		 * count, address and location, which are parsed in that order below.
		 */
		private String [] result_status = null;
        
		@Override
    	protected void onPreExecute() {
			DialogHelper.getInstance().showNotification(CarrerasActivity.this, "Adquiriendo datos de la carrera...");
		}
		
		@Override
		protected void onPostExecute(Void result) {
			DialogHelper.getInstance().closeNotification();
			int status = 0;
			if(result_status != null) {
				status = Integer.parseInt(result_status[0]);
			}
			// A response of 0 deletes the ride whatever the server returned; the only caller in
			// this class sends 1.
			if(respuesta == 0) {
				CarrerasActivity.this.eliminarCarrera(id_carrera);
			} else {
				switch(status) {
					case 0:
						DialogHelper.getInstance().alertDialog(CarrerasActivity.this, "Error", "Ocurrió un error y no fue posible enviar la respuesta, revise su conexión a internet y vuelva a intentarlo");
						break;
					case 5:
						// Status 5 still tells the service the ride is in CURSO_CLIENTE before
						// showing the notice.
						CarrerasActivity.this.setCarreraCursoCliente();
						DialogHelper.getInstance().alertDialog(CarrerasActivity.this, "Are you kidding me?", "La carrera que intenta aceptar ya la tiene en curso");
						break;
					case 4:
						CarrerasActivity.this.eliminarCarrera(id_carrera);
						DialogHelper.getInstance().alertDialog(CarrerasActivity.this, "Tiempo Agotado", "La carrera fue asignada a otra unidad por haber pasado el tiempo de espera");
						break;
					// The local row is updated by the id the server returned, while the in-memory
					// ride keeps the id that was sent. The type becomes OPERADORA, the state
					// CURSO_CLIENTE and the measurement 0.
					case 1:
						int data_id_carrera = Integer.parseInt(result_status[1]);
						String data_idcliente = result_status[2];
						String data_cliente = result_status[3];
						int data_cliente_reservas = Integer.parseInt(result_status[4]);
						String data_direccion = result_status[5];
						String data_ubicacion = result_status[6];
						int data_tipo = CarrerasService.TIPO_CARRERA_OPERADORA;
						int data_estado = CarrerasService.ESTADO_CARRERA_CURSO_CLIENTE;
						int data_medicion = 0;
						DataBaseHelper CDB = new DataBaseHelper(CarrerasActivity.this); 
						CDB.open();
			            ContentValues args = new ContentValues();
			            args.put("IDCLIENTE", data_idcliente);
			            args.put("CLIENTE", data_cliente);
			            args.put("CLIENTERESERVAS", data_cliente_reservas);
			            args.put("DIRECCION", data_direccion);
			            args.put("UBICACION", data_ubicacion);
			            args.put("TIPO", data_tipo);
			            // ESTADO is not written to the row here; the state change is requested
			            // from the service through setCarreraCursoCliente below.
			            CDB.update("CARRERAS", args, "ID_CARRERA="+data_id_carrera);
			            CDB.close();
						// Updates the existing GlobalVars object in place, the one that
						// verificarEstadoCarreras loaded.
						Carrera carrera = GlobalVars.getInstance().getCarreraObj();
			            carrera.setVal(Carrera.INDEX_ID, null, id_carrera);
				    	carrera.setVal(Carrera.INDEX_IDCLIENTE, data_idcliente, 0);
				    	carrera.setVal(Carrera.INDEX_CLIENTE, data_cliente, 0);
				    	carrera.setVal(Carrera.INDEX_CLIENTE_RESERVAS, null, data_cliente_reservas);
				    	carrera.setVal(Carrera.INDEX_DIRECCION, data_direccion, 0);
				    	carrera.setVal(Carrera.INDEX_UBICACION, data_ubicacion, 0);
				    	carrera.setVal(Carrera.INDEX_TIPO, null, data_tipo);
				    	carrera.setVal(Carrera.INDEX_ESTADO, null, data_estado);
				    	carrera.setVal(Carrera.INDEX_MEDICION, null, data_medicion);
				    	carrera.setVal(Carrera.INDEX_TIEMPO_DURACION, "", 0);
				    	carrera.setVal(Carrera.INDEX_KMS, "", 0);
				    	carrera.setVal(Carrera.INDEX_COSTO, "", 0);
				    	carrera.setVal(Carrera.INDEX_TIPO_COBRO, "", 0);
				    	GlobalVars.getInstance().setCarreraObj(carrera);
						CarrerasActivity.this.setCarreraCursoCliente();
						break;
					case 2:
						DialogHelper.getInstance().alertDialog(CarrerasActivity.this, "Error de permisos", "Su dispositivo ha sido desactivado");
						break;
					case 3:
					case 6:
						CarrerasActivity.this.eliminarCarrera(id_carrera);
						DialogHelper.getInstance().alertDialog(CarrerasActivity.this, "Carrera Eliminada", "La carrera fue cancelada");
						break;
					default:
				}
			}
		}
		
		@Override
		protected Void doInBackground(Integer... params) {
			id_carrera = params[0];
			respuesta = params[1];
			HttpRequestHelper REQUEST = new HttpRequestHelper(CarrerasActivity.this);
			result_status = REQUEST.respuestaCarreraAsignada(id_carrera, respuesta);
		    return null;
		}
      
    }

    @Override
    public void onStart() {
    	super.onStart();
    	CarrerasActivity.active = true;
    }
   
    /**
     * Binds the service, which triggers the table check on connect, refreshes the icons and
     * registers both receivers. The finishApplication check comes after registration, so the
     * onPause that follows finish releases everything that was set up.
     */
    @Override
  	public void onResume() {
  		super.onResume();
  		CarrerasActivity.active = true;
  		Intent intent = new Intent(this, CarrerasService.class);
		  bindService(intent, conn, Context.BIND_AUTO_CREATE);
		  ((TaxipagoApplication)getApplication()).sensorManager(this, gps_sensor, network_sensor, print_sensor, status_sensor);
		  registerReceiver(broadcastReceiver, new IntentFilter("apanbla.com.admin.sensor"));
		  // The overload taking RECEIVER_NOT_EXPORTED exists from API 33, so only broadcasts from
		  // this app reach the ride receiver there; older versions use the plain overload.
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			  registerReceiver(broadcastCarrerasReceiver, new IntentFilter("BROADCAST_CARRERAS_ACTION"), Context.RECEIVER_NOT_EXPORTED);
		  } else {
			  registerReceiver(broadcastCarrerasReceiver, new IntentFilter("BROADCAST_CARRERAS_ACTION"));
		  }
		  if(getIntent().hasExtra("finishApplication")) {
			  finish();
		  }
  	}
  	
    /**
     * Undoes everything onResume set up; each unregister call must match a register call, or
     * Android throws.
     */
    @Override
    public void onPause() {
      super.onPause();
      CarrerasActivity.active = false;
      unbindService(conn);
      // Cleared here because unbindService does not trigger onServiceDisconnected.
      mBound = false;
      unregisterReceiver(broadcastReceiver);
      unregisterReceiver(broadcastCarrerasReceiver);
    }
    @Override
    public void onStop() {
      super.onStop();
      CarrerasActivity.active = false;
    }
    public static boolean activityIsOpen() {
    	return CarrerasActivity.active;
    }
    
    /**
     * Always refreshes the sensor icons, then handles only action 2; other actions change nothing
     * more. A missing string extra is null, and !"".equals(null) is true, so a missing movil
     * counts as present. For example, an empty movil, idcliente "x" and 0 reservations show the
     * toolbar with both buttons disabled.
     */
    private void updateUI(Intent intent) {
    	((TaxipagoApplication)getApplication()).sensorManager(this, gps_sensor, network_sensor, print_sensor, status_sensor);
    	Bundle extra = intent.getExtras();
    	int action = extra.getInt("action");
		switch (action) {
	    case 2:
			String cliente = extra.getString("cliente");
			String direccion = extra.getString("direccion");
			carreras_output.setText(cliente +"\n"+ direccion);
			final String movil = extra.getString("movil");
			final String idcliente = extra.getString("idcliente");
			int cliente_reservas = extra.getInt("cliente_reservas");
			if (!"".equals(movil) || !"".equals(idcliente)) {
				toolsbar.setVisibility(View.VISIBLE);
			}
			if (!"".equals(movil)) {
				btn_llamar_cliente.setEnabled(true);
				// The listener is replaced on each broadcast, so it always dials the latest number
				// received.
				btn_llamar_cliente.setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View v) {
			    		llamarCliente(movil);
			    	}
			    });
			} else {
				btn_llamar_cliente.setEnabled(false);
			}
			// The message button needs both a positive reservation count and a non-empty client
			// id.
			if (cliente_reservas > 0) {
				if (!"".equals(idcliente)) {
					btn_mensaje_cliente.setEnabled(true);
					btn_mensaje_cliente.setOnClickListener(new View.OnClickListener() {
				        	public void onClick(View v) {
					        	Intent iMensajes = new Intent(CarrerasActivity.this, MensajesclientesActivity.class);
					        	startActivity(iMensajes);
				        	}
					});
				} else {
					btn_mensaje_cliente.setEnabled(false);
				}
			} else {
				btn_mensaje_cliente.setEnabled(false);
			}
			break;
		default:
    	}
    }
    /**
     * Asks for confirmation, then uses ACTION_CALL, which places the call directly rather than
     * opening the dialer and on Android needs the CALL_PHONE permission. Only
     * ActivityNotFoundException is caught and logged.
     */
    public void llamarCliente(final String numero) {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setTitle("Llamar al cliente");
        alertDialog.setMessage("Realmente desea llamar al cliente?");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Llamar", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialogo, int id) {
        		try {
        			String command = "tel:"+ numero;
        			Intent iCall = new Intent(
        			Intent.ACTION_CALL, Uri.parse(command));
        			startActivity(iCall);
        		} catch (ActivityNotFoundException activityException) {
        			Log.e(TAG, "Llamada fallida", activityException);
        		}
        	}
        });
        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialogo, int id) {
        		
        	}
        });
        alertDialog.show();
    }
}
