package com.belrolix.logdis_easycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrolix.models.Carrera;
import com.belrolix.services.BluetoothHelper;
import com.belrolix.services.CarrerasService;
import com.belrolix.services.HttpRequestHelper;
import com.belrolix.services.TaxipagoApplication;
import com.belrolix.util.DialogHelper;
import com.belrolix.util.QRDroidService;

import java.util.Calendar;
import java.util.Date;

public class CobrosmetodosActivity extends Activity {

	 private String TAG = "COBROS_ACTIVITY";
	 private boolean debug;
	 
	 TextView cobros_output;
	 
	 private String duracion;
	 private String kms;
   private String costo_total;
   
   private String QRCODE_RESULT = null; //Guarda el resultado de la aplicacion qrDroid
   private int ACTIVITY_RESULT = 0; //Especifica que accion tomar al ejecutar una activity
   /**
    * Request code passed to startActivityForResult. It equals ACTIVITY_RESULT's initial value of
    * 0, which selects no action.
    */
   private static final int ACTIVITY_RESULT_QR_DROID = 0; //Activity De qr droid
   private final int ACTION_ACTIVITY_RESULT_QRVOUCHER = 1; //Acitvity de qr voucher
   private final int ACTION_ACTIVITY_RESULT_QRCARD = 2; //Activty de qr tarjeta
   
   private BluetoothAdapter BLUETOOTH_ADAPTER = null;
   boolean conectado = false;
   private boolean PRINTER_ENABLED = false;
   
   
   Button btn_efectivo,btn_voucher,btn_tarjeta;
   
   /**
    * Static, so the flag is shared across instances and readable through activityIsOpen() without
    * a reference to the activity.
    */
   private static boolean active = false;
   private static BluetoothHelper BLUETOOTH_SERVICE = null;
   
   ImageButton gps_sensor;
	 ImageButton network_sensor;
	 ImageButton print_sensor;
	 ImageButton status_sensor;
	 
	 public String outputPrint;
		    
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_cobrosmetodos);

      debug = GlobalVars.getInstance().getDebugStatus();
      if(debug) Log.i(TAG,"Iniciado");
      
      //Verificar si el dispositivo tiene habilitado el uso de impresora
      //si la direccion de la impresora se encuentra vacia es por que no esta habilitado
      PRINTER_ENABLED = (!"".equals(GlobalVars.getInstance().getPrinterMacDevice(this))) ? true : false;
      
	    //Referencias de elemntos de la vista
      cobros_output = (TextView)findViewById(R.id.cobros_output);
         
      //Comenzar a procesar y mostrar los datos en el activity
      procesarDatos();
      
      //Referencias a los botones de la vista
      btn_efectivo = (Button)findViewById(R.id.btn_efectivo);
      btn_voucher = (Button)findViewById(R.id.btn_voucher);
      btn_tarjeta = (Button)findViewById(R.id.btn_tarjeta);
      
      //Verifica el tipo de la carrera actual para habilitar el pago con voucher
      Carrera carrera = GlobalVars.getInstance().getCarreraObj();
      
      if(carrera.getTipo() == CarrerasService.TIPO_CARRERA_CALLE){
      	btn_voucher.setEnabled(true);
      }else{
      	btn_voucher.setEnabled(true);
      }
      
      //Cuando se presiona el boton de pago en efectivo
      btn_efectivo.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				showCobroEfectivoDialog();
			}
		});
      
      //Cuando se presiona el boton de pago con voucher
      btn_voucher.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					showCobroVoucherDialog();
				}
			});
      
      //Cuando se presinoa el boton de pago con tarjeta
      btn_tarjeta.setOnClickListener(new Button.OnClickListener(){
					@Override
					public void onClick(View v) {
						Toast.makeText(CobrosmetodosActivity.this, "Opci\u00f3n a\u00fan no activa", Toast.LENGTH_SHORT).show();						
					}
				});
      // The card button is hidden, and its listener only shows a notice.
      btn_tarjeta.setVisibility(View.GONE);
      
      //Referencia a los sensores de la pantalla
      gps_sensor = (ImageButton)findViewById(R.id.gps_sensor);
      status_sensor = (ImageButton)findViewById(R.id.status_sensor);
      print_sensor = (ImageButton)findViewById(R.id.print_sensor);
      network_sensor = (ImageButton)findViewById(R.id.network_sensor);
      
      //Actualizar el estado de esta activity a abierta
      active = true;
      
  }
	
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.main, menu);
			return true;
		}
	
		//Metodos de conexion a impresora bluetooth
		
		//Iniciar el servicio bluettoth
		public void startBluetooth(){
					/* ** Declara instancia del servicio bluetooth solo si se tiene la impresora habilitada */
					if(PRINTER_ENABLED){
						
						/* Referencia al servicio de BluetoothHelper desde la clase statica */
			      BLUETOOTH_SERVICE = new BluetoothHelper(this);
			      
			      /* Referencia al adaptador bluetootth del dispositivo */
			      BLUETOOTH_ADAPTER = BluetoothAdapter.getDefaultAdapter();
			      
			      /* Verificaciones de estado del dispositivoBluetooth */
			      if(BLUETOOTH_ADAPTER != null){
			        if(BLUETOOTH_ADAPTER.isEnabled()){
			        	BluetoothHelper.BLUETOOTH_ENABLED = true;
			        }else{
			        	BluetoothHelper.BLUETOOTH_ENABLED = false;
			        	BluetoothHelper.noBluetooth(this, BLUETOOTH_SERVICE);
			        }
			      }else{
			      	BluetoothHelper.BLUETOOTH_ENABLED = false;
			      	BluetoothHelper.noBluetooth(this, BLUETOOTH_SERVICE);
			      }

			      connectBluetooth();
					}
		}
		
		/* Verifica el estado del dispositivo Bluetoth */
		public void bluetoothVerification(){
			// A missing adapter is skipped here, and only a present but disabled adapter triggers
			// the prompt.
			if(BLUETOOTH_ADAPTER != null && !BLUETOOTH_ADAPTER.isEnabled())
				BluetoothHelper.noBluetooth(this, BLUETOOTH_SERVICE);
		}
		
	  //Metodos para la conexion Bluetooth
		public void connectBluetooth(){
			/* Llama a lametodo bluetoothVerification() para verificar el estado del dispositivo Bluetoth */
			bluetoothVerification();
			
			if(PRINTER_ENABLED){
		    Log.i(TAG,"Activity Intentando conectar BT Printer");
		    
		    /* Variable requerida que contiene la referencia al dispositivo (tambien puede ser al celular) */
		    BluetoothDevice device = BLUETOOTH_ADAPTER.getRemoteDevice(GlobalVars.getInstance().getPrinterMacDevice(this));
		    
		    /* Llama a la funcion connect del servicio bluetooth */
		    BLUETOOTH_SERVICE.connect(device);
			}
	  }
			
		
	/**
	 * Obtiene los datos de la carrera en procesos y los muestra en pantalla
	 */
	public void procesarDatos(){
		
		// procesa los datos de la carrera actual
		// y los coloca en el UI "cobros_output"
		
 
		Carrera carrera = GlobalVars.getInstance().getCarreraObj();
		duracion = carrera.getTiempoDuracion();
  	kms = carrera.getKms();
  	costo_total = carrera.getCosto();

  	cobros_output.setText("Duraci\u00f3n: "+duracion+
  			"\n"+" Kms: "+kms+
  			"\nCosto: $ "+costo_total);
	}
	
	public void showCobroEfectivoDialog(){
		//  muestra un dialogo que confirma la decision del cobro en efectivo.
		// En esta dialogo se muestra informacion de los datos con los que se esta trabajndo

	  TextView info= new TextView(this);
		info.setSingleLine(false);
	  // Three lines fit the duration, kms and cost text.
	  info.setLines(3);
	  info.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
	  info.setPadding(10, 0, 10, 20);
	  info.setText("Duraci\u00f3n: "+duracion+
	  			"\n"+" Kms: "+kms+
	  			"\nCosto: $ "+costo_total);
	  

		// Not cancelable, so only Aceptar or Cancelar closes it. Cancelar does nothing else.
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher)
	    .setTitle("Confirmar Cobro")
	    .setMessage("Confirme el cobro en efectivo:")
	    .setCancelable(false)
	    .setView(info)      
	    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	procesarCobro(CarrerasService.COBRO_EFECTIVO);
	        }
	    })
	    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    })
	    .show();
	  }
	
	public void showCobroVoucherDialog(){
		// Muestra un dialogo que permite seleccionar la reliza del cobro por voucher
		// se puede o registrar manualmente o escanear el codigo qr
		
		final String[] items = new String[]{"Ingreso manual de Voucher","Escanear QR Voucher"};
		
		 new AlertDialog.Builder(this)
		 .setIcon(R.drawable.ic_launcher)
         .setTitle("Confirme acci\ufffdn")
         .setItems(items, new DialogInterface.OnClickListener() {
             // The index follows the order of items: 0 is manual entry, 1 is QR scan.
             public void onClick(DialogInterface dialog, int item){
                 switch(item){
		 			case 0:
		 				showCobroVoucherInputDialog();
		 			break;
		 			
		 			case 1:
		 				// The field is cleared and the pending action set before scanning. All
		 				// scans use request code ACTIVITY_RESULT_QR_DROID, so ACTIVITY_RESULT is
		 				// what tells onActivityResult that the scan was for a voucher.
		 				QRCODE_RESULT = "";
		 				ACTIVITY_RESULT = ACTION_ACTIVITY_RESULT_QRVOUCHER;
		 				showQRScanner();
		 			break;
             }
         }
         }).show();
	}
	
	public void showCobroVoucherInputDialog(){
		//Muestra una ventana donde se puede realizar el ingreso manual del numero del voucher.
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT,
		        LinearLayout.LayoutParams.WRAP_CONTENT
		);
		
		// Campo que aparece vacio y pide ingresar el numero de voucher manualmente.
		final EditText input_voucher = new EditText(this);
		input_voucher.setHint("Ingrese n\u00famero de voucher");
		input_voucher.setLayoutParams(params);
		input_voucher.setGravity(Gravity.CENTER_HORIZONTAL);
		
		//Creacion y verificacion del cuadro de dialogo
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher)
	    .setTitle("Cobro con voucher")
	    .setMessage("Numero de voucher:")
	    .setCancelable(false)
	    .setView(input_voucher)      
	    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// The typed text is taken as is, so an empty voucher number still goes on to the
	        	// confirmation dialog and to procesarCobro(2).
	        	QRCODE_RESULT = input_voucher.getText().toString();
	        	showCobroVoucherConfirmDialog();
	        }
	    })
	    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    })
	    .show();
	  }
	
	public void showCobroVoucherConfirmDialog(){
		//  muestra un dialogo que confirma la decision del cobro con voucher.
		// En esta dialogo se muestra informacion de los datos con los que se esta trabajndo

	  TextView info= new TextView(this);
		info.setSingleLine(false);
	  // Four lines, one more than the cash dialog, to fit the voucher number.
	  info.setLines(4);
	  info.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
	  info.setPadding(10, 0, 10, 20);
	  info.setText("Voucher: "+QRCODE_RESULT+"\n"+	
	  			 "Duraci\u00f3n: "+duracion+
	  			"\n"+"Kms: "+kms+
	  			"\nCosto: $ "+costo_total);
	  

		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher)
	    .setTitle("Confirmar Cobro")
	    .setMessage("Confirme el cobro con Voucher:")
	    .setCancelable(false)
	    .setView(info)      
	    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	procesarCobro(CarrerasService.COBRO_VOUCHER);
	        }
	    })
	    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    })
	    .show();
	  }
	
	public void showQRScanner(){
		// Conecta con la aplicacion externa "QR Droid" que permite escanear un codigo QR
		// Si el dispositivo no tiene instalada la aplicacion se solicita instalarla
		Intent qrDroid = new Intent("la.droid.qr.scan");
		qrDroid.putExtra("la.droid.qr.complete", true);
		
		try{
			// ActivityNotFoundException means QR Droid is not installed. QRDroidService then asks
			// the user to install it instead of the activity crashing.
			startActivityForResult(qrDroid, ACTIVITY_RESULT_QR_DROID);	
		}catch(ActivityNotFoundException e){
			QRDroidService.qrDroidRequired(this);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	  //Obtiene el resultado devuelto por el texto escaneado
		//Es utilizado con el codigoQR de codigoQR
		
		super.onActivityResult(requestCode, resultCode, data);
	  
	  // Request code 0 is shared by every QR Droid scan. When the scan is left without a result,
	  // data or its extras are absent and nothing happens, so the earlier choice simply ends.
	  if(requestCode == ACTIVITY_RESULT_QR_DROID && data != null && data.getExtras() != null){
       QRCODE_RESULT = data.getExtras().getString("la.droid.qr.result");
       
       // Only the voucher action is acted on. Any other ACTIVITY_RESULT value, including the
       // initial 0, stores the scanned text without opening a dialog.
       switch(ACTIVITY_RESULT){
         case ACTION_ACTIVITY_RESULT_QRVOUCHER:
           showCobroVoucherConfirmDialog();
         break;
         default:break;
       }
	  }
	}
	
	/**
	 * Procesar los datos segun el metodo que se haya elejido
	 * 1 = Efectivo
	 * 2 = Voucher
	 * 3 = Tarjeta 
	 */
	
	public void procesarCobro(int tipo_cobro){
		// Segun el tipo_metodo que se seleccione se envian los datos que correspondan
		// al servidor encargado de registrar las carreras
		
		Carrera carrera = GlobalVars.getInstance().getCarreraObj();
		// Only codes 1 (cash) and 2 (voucher) set process. Code 3 and any other value leave it
		// false, so nothing is stored or sent.
		boolean process = false;
		
		switch(tipo_cobro){
			case CarrerasService.COBRO_EFECTIVO:
				carrera.setTipoCobro(CarrerasService.COBRO_EFECTIVO);
				process = true;
			break;
			
			case CarrerasService.COBRO_VOUCHER:
				carrera.setTipoCobro(CarrerasService.COBRO_VOUCHER);
				// QRCODE_RESULT holds whichever voucher number was last typed manually or scanned.
				carrera.setVoucher(QRCODE_RESULT);
				process = true;
			break;
			
			case CarrerasService.COBRO_TARJETA:
				
			break;
		}
		
		// The duration, kms and cost read in procesarDatos are written back, and the trip is
		// stored in GlobalVars before the request is started.
		if(process){
			carrera.setTiempoDuracion(duracion);
  		carrera.setKms(kms);
  		carrera.setCosto(costo_total);
  		GlobalVars.getInstance().setCarreraObj(carrera);
  		new asyncProcesarCobro().execute();
		}
	}
	
	/**
	 * Sends the trip closing to the server off the UI thread, then acts on the returned status
	 * code in onPostExecute.
	 */
	public class asyncProcesarCobro extends AsyncTask<Integer, Integer, Void>{
  	
  	/**
  	 * Written in doInBackground and read in onPostExecute. If it is never set, it stays 0 and
  	 * falls into the default error branch.
  	 */
  	private int result_status;
  	
  	@Override
		protected void onPreExecute() {
  		// The progress notification stays open until onPostExecute closes it, whatever the
  		// outcome.
  		DialogHelper.getInstance().showNotification(CobrosmetodosActivity.this, "Enviando datos...");
		}
  	
  	@Override
		protected Void doInBackground(Integer... params) {
  		// Runs on the background thread. Any UI work must wait for onPostExecute.
  		HttpRequestHelper REQUEST = new HttpRequestHelper(CobrosmetodosActivity.this);
  		result_status = REQUEST.getProcessTerminarCarrera();
  		
  		return null;
  	}
  	
  	@Override
  	protected void onPostExecute(Void result){
      DialogHelper.getInstance().closeNotification();
      
      Carrera carrera = GlobalVars.getInstance().getCarreraObj();
      // The id is read before any branch runs, so the success branch can still delete the local
      // record after carrera.reset() has been called.
      int id_carrera = carrera.getId();
      
      // Status 1 means closed, 2 means the device was deactivated, 3 and 6 mean the trip was
      // cancelled, and anything else is shown as a generic connection error.
      switch(result_status){
      	case 1:
      	  // The device status is set to 1 before the sensor icons are refreshed, so the refresh
      	  // shows the new state.
      	  GlobalVars.getInstance().setDeviceStatus(getApplicationContext(),TaxipagoApplication.DEVICE_STATUS_DISPONIBLE);
      	  ((TaxipagoApplication)getApplication()).sensorManager(CobrosmetodosActivity.this, gps_sensor, network_sensor, print_sensor, status_sensor);
      	  
      	  Date date = Calendar.getInstance().getTime();
      	  
      	  
      	  //Cargamos los datos de la unidad para incluirlos en el output de la impresion
      	  SharedPreferences PARAMS_APP = GlobalVars.getInstance().getParams(getApplicationContext());
      	  // These defaults are printed when the unit parameters were never saved.
      	  String unidad_numero = PARAMS_APP.getString("UNIDAD_NUMERO", "000");
      	  String unidad_conductor = PARAMS_APP.getString("UNIDAD_CONDUCTOR", "Conductor");
      	  String unidad_identificacion = PARAMS_APP.getString("UNIDAD_IDENTIFICACION", "0000000000");
      	  
      	  //Generar impresion con los datos de la carrera
      	  outputPrint = "\n================================\n";
		  	  outputPrint += "Unidad: "+unidad_numero;
		  	  outputPrint += "\nConductor: "+unidad_conductor;
		  	  outputPrint += "\nR.U.C.: "+unidad_identificacion;
		  	  outputPrint += "\nAutorizacion: "+carrera.getId();
		  	  outputPrint += "\n--------------------------------\n";
		  	  outputPrint += "\nFecha: "+date.toString();
		  	 
		  	  if(carrera.getTipoCobro() ==  CarrerasService.COBRO_VOUCHER) outputPrint += "\nVoucher: "+carrera.getVoucher();
		  	  outputPrint += "\n";
		  	  outputPrint += "\nKms: "+carrera.getKms();
		  	  outputPrint += "\nDuracion: "+carrera.getTiempoDuracion();
		  	  outputPrint += "\n\n";
		  	  outputPrint += "Costo: $ "+carrera.getCosto();
		  	  outputPrint += "\n\n--------------------------------\n";
		  	  outputPrint += "      ES UN PLACER SERVIRLE";
		  	  outputPrint += "\n================================\n";
		  	  
		  	  // The receipt is kept in the static GlobalVars.PRINT_OUTPUT so it is still available
		  	  // after this activity finishes in showPrintDialog.
		  	  GlobalVars.PRINT_OUTPUT = outputPrint;
		  	  // Order matters: the local row is removed using the saved id, then the trip object
		  	  // is reset, then the print choice is offered.
		  	  eliminarCarrera(id_carrera);
		  	  carrera.reset();
		  	  showPrintDialog();
      	break;
      	
      	case 2:
      	  DialogHelper.getInstance().alertDialog(CobrosmetodosActivity.this, "Error de permisos", "Su dispositivo ha sido desactivado");
      	break;
      	 	
      	case 3:
      	// Both cancellation codes remove the local trip row but keep the in-memory trip, unlike
      	// the success branch.
      	case 6:
      		//Eliminamos el registro local de la carrera
      		eliminarCarrera(id_carrera);
      		DialogHelper.getInstance().alertDialog(CobrosmetodosActivity.this, "Carrera Eliminada", "La carrera fue cancelada");  
      	break;
      	 	
      	default:
      		DialogHelper.getInstance().alertDialog(CobrosmetodosActivity.this, 
      				"Error", 
      				"Ocurri\u00f3 un error y no fue posible procesar los datos, verifique su conexi\ufffdn a internet");
      	break;
      }
  	}
  }
	
	
	
	
	public void showPrintDialog(){
    
   //Si la impresora esta habilitada se pregunta si se desea imprimir, si no se vuelve a la lista de carreras.
		
		if(PRINTER_ENABLED){
			// Oportunidad de imprimir datos
	  	
	  	new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher)
		  .setTitle("Carrera Finalizada")
		  .setMessage("Desea imprimir un recibo para finalizar?")
		  .setCancelable(false)     
		  .setPositiveButton("SI", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) {	     	
		      	Intent iPrinter = new Intent(CobrosmetodosActivity.this,ImprimirActivity.class);
		    		// finish() runs before the next screen starts, so going back does not return
		    		// to the payment screen of a closed trip.
		    		finish();
		      	startActivity(iPrinter);
		      }
		  })
			.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	Intent iCarrerasMain = new Intent(CobrosmetodosActivity.this,CarrerasActivity.class);
			    	finish();
			    	startActivity(iCarrerasMain);
			    }
			    
			})
			.show();
			
		}else{
			
			Intent iCarrerasMain = new Intent(CobrosmetodosActivity.this,CarrerasActivity.class);
    	finish();
    	startActivity(iCarrerasMain);
		}
		
		
		
	  }
	
	/**
	 * Cambia el estado de la carrera
	 * ¡CUIDADO! ESTA FUNCION REALIZA OPERACIONES FISICAS EN LA BASE DE DATOS INTERNA DEL DISPOSITIVO
	 * @access Publico
	 * @param id_carrera 
	 */
	public void cambiarEstadoCarrera(int id_carrera, int estado){
		
		DataBaseHelper database = new DataBaseHelper(getApplicationContext());
		database.open();
		ContentValues args = new ContentValues();
		args.put("ESTADO", estado);			
		// id_carrera is an int, so the concatenated WHERE clause contains only digits.
		database.update("CARRERAS", args, "ID_CARRERA="+id_carrera);
		database.close();
	}
	
	/**
	 * Elimina la carrera en proceso
	 * ¡CUIDADO! ESTA FUNCION REALIZA OPERACIONES FISICAS EN LA BASE DE DATOS INTERNA DEL DISPOSITIVO
	 * @access Publico
	 * @param id_carrera 
	 */
	public void eliminarCarrera(int id_carrera){
		
		DataBaseHelper database = new DataBaseHelper(getApplicationContext());
		database.open();
		// Deletes every CARRERAS row with this ID_CARRERA. No matching row leaves the table
		// unchanged.
		database.delete("CARRERAS", "ID_CARRERA="+id_carrera, null);
		database.close();
		
	}
	
	/**
   * Actualizar el estado de la activty en memoria
   */
  public void onStart(){
      super.onStart();
      active = true;
  }
  
  /**
   * Actualizar el estado de la activty en memoria
   */
  public void onResume(){
      super.onResume();
      active = true;
       ((TaxipagoApplication)getApplication()).sensorManager(this, gps_sensor, network_sensor, print_sensor, status_sensor);
       //A cada resumen de la activity se actualiza de estado de los sensores.
       registerReceiver(broadcastReceiver, new IntentFilter("apanbla.com.admin.sensor"));
       //Si existe el parametro finishApplication entonces finalizar esta activity
       if(getIntent().hasExtra("finishApplication")) finish();
  }
  
  /**
   * Actualizar el estado de la activty en memoria
   */
  public void onPause(){
      super.onPause();
      active = false;
      unregisterReceiver(broadcastReceiver);
  }
  
  /**
   * Actualizar el estado de la activty en memoria
   * @access public
   */
  public void onStop(){
      super.onStop();
       //si el servicio bluetooth existe existe entonces se lo para
       if(BLUETOOTH_SERVICE != null) BLUETOOTH_SERVICE.stop();
       
      active = false;
  }
  
  /**
   * Devuelve o no si la activity esta habierta o cerrda
   * @return boolean
   */
  public static boolean activityIsOpen(){
      return active;
  }
  
  /**
   * Recibe los cambios de los sensores
   * @access private
   */
  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    ((TaxipagoApplication)getApplication()).sensorBroadcastManager(context, intent, gps_sensor, network_sensor, print_sensor, status_sensor);
			}
	};

}
