/*
 * Shows a running agreed-fare ride (elapsed time, speed, distance) and ends it by asking the
 * driver for the amount to charge. Time and distance arrive through the BROADCAST_CARRERAS_ACTION
 * broadcast and are kept in fields that iniciarMetodosCobro later writes into the shared Carrera
 * and into the CARRERAS table. Ending runs from the dialog to pararTaximetro, which sends a stop
 * message over the Messenger bound in onResume, and then to iniciarMetodosCobro, which applies the
 * minimum fare and opens CobrosmetodosActivity. The service binding, both receivers and the advert
 * slider thread start in onResume and are released in onPause.
 */
package com.belrolix.logdis_easycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.belrolix.models.Carrera;
import com.belrolix.services.CarrerasService;
import com.belrolix.services.TaxipagoApplication;


public class CarrerapactadaActivity extends Activity {

	private String TAG = "CARRERAPACTADA_ACTIVITY";
	private boolean debug;
	/**
	 * Static so activityIsOpen can report it without an instance; it is true from onCreate,
	 * onStart or onResume until onPause or onStop.
	 */
	private static boolean active = false;
	public static Activity ActivityThis;
	/**
	 * Defaults used if the ride is ended before any action-3 broadcast has arrived; updateUI
	 * overwrites them.
	 */
	private String tiempo_transcurrido = "00:00:00";
	private String kilometros_recorridos = "0";
	private float costo_actual = 0;
	TextView output;
	TextView left_output_bar;
	TextView center_output_bar;
	TextView right_output_bar;
	Button action_btn;
	ImageButton gps_sensor;
	ImageButton network_sensor;
	ImageButton status_sensor;
	ImageButton print_sensor;
	
	ImageView pub1;
	ImageView pub2;
	
	
	Messenger messenger = null;
	boolean mBound = false;
	/**
	 * Loop flag for the slider thread; clearing it lets the thread leave its loop after its
	 * current 10 second sleep.
	 */
	private boolean continuar = true;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taximetro);
		debug = GlobalVars.getInstance().getDebugStatus();
		ActivityThis = this;
		if (debug) {
			 Log.i(TAG, "Iniciado");
		}
		output = (TextView) findViewById(R.id.output);
		left_output_bar = (TextView) findViewById(R.id.left_output_bar);
		center_output_bar = (TextView) findViewById(R.id.center_output_bar);
		right_output_bar = (TextView) findViewById(R.id.right_output_bar);
		action_btn = (Button) findViewById(R.id.action_taximetro_btn);
		pub1=(ImageView)findViewById(R.id.imagePublicidad1);
		pub2=(ImageView)findViewById(R.id.imagePublicidad2);
		left_output_bar.setText("0,00 K/h");
		center_output_bar.setText("");
		right_output_bar.setText("0,00 Kms");
		output.setText("00:00:00");
		gps_sensor = (ImageButton) findViewById(R.id.gps_sensor);
		status_sensor = (ImageButton) findViewById(R.id.status_sensor);
		print_sensor = (ImageButton) findViewById(R.id.print_sensor);
		network_sensor = (ImageButton) findViewById(R.id.network_sensor);
		action_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialogTerminarCarrera();
			}
		});
		active = true;		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * The dialog is built with Cancel as its only way out, since setCancelable(false) blocks Back
	 * and outside touches.
	 */
	public void showDialogTerminarCarrera() {
		final EditText input = new EditText(this);
		FrameLayout.LayoutParams inputLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		inputLP.setMargins(0, 0, 0, 20);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		input.setLayoutParams(inputLP);
		input.setHint("Ingrese valor aqu\ufffd");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher)		
				.setTitle("Terminar Carrera")
				.setMessage("Para finalizar est\ufffd carrera ingrese el monto a cobrar y luego presione aceptar:")
				.setView(input)
				.setCancelable(false)
				.setPositiveButton("Aceptar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogo,
									int id) {
								String costo = input.getText().toString().trim();
								if(costo.length() < 1 || costo.equals("."))
								{
									// An empty amount or a lone decimal point becomes 1, which
									// iniciarMetodosCobro then raises to the minimum fare. With no
									// TARIFA_MINIMA stored, 1 becomes 2.00.
									costo = "1";	
								}
								costo_actual = Float.parseFloat(costo);
								pararTaximetro();
							}
						}).setNegativeButton("Cancelar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogo,
									int id) {
							}
						});
		// getButton returns the button only after the dialog has been shown, so it has to be
		// disabled after show and not on the builder.
		final AlertDialog d = builder.create();
		d.show();
		final Button button = d.getButton(DialogInterface.BUTTON_POSITIVE);
		button.setEnabled(false);
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				handleText();
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			// The button is enabled for any non-empty text, so a lone "." can still be accepted;
			// the positive handler covers that case.
			private void handleText() {
				if (input.getText().length() == 0) {
					Log.i(TAG, "Alert deshabilitado");
					button.setEnabled(false);
				} else {
					Log.i(TAG, "Alert habilitado");
					button.setEnabled(true);
				}
			}
		});
	}
	public void pararTaximetro() {

		// Read before the bound check and used only after a successful send, for the ride id in
		// the message.
		Carrera carrera = GlobalVars.getInstance().getCarreraObj();
		if (mBound == true) {
			Message msg = Message.obtain();
			msg.what = CarrerasService.ACTION_ACTIVAR_MEDICION_CARRERA;
			try {
				Bundle bundle = new Bundle();
				bundle.putInt("id", carrera.getId());
				bundle.putInt("tipo_medicion", CarrerasService.MEDICION_CARRERA_PACTADA);
				bundle.putInt("opcion", CarrerasService.MEDICION_OPCION_DETENER);
				msg.setData(bundle);
				messenger.send(msg);
				// Only reached after the send succeeded. If the service is not bound or the send
				// fails, the entered amount is kept in costo_actual but the ride stays open.
				iniciarMetodosCobro();
			} catch (RemoteException e) {
				e.printStackTrace();
				Toast.makeText(this.getApplicationContext(),"Ocurri\ufffd un error, intentelo nuevamente",Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Log.e(TAG, "Falla de comunicaci\ufffdn con el Servicio de Carreras : iniciarMetodosCobro");
			Toast.makeText(this.getApplicationContext(),"Ocurri\ufffd un error, intentelo nuevamente",Toast.LENGTH_LONG).show();
		}
 	
	}
	/**
	 * Raises the entered amount to TARIFA_MINIMA (2 when unset), for example 1.5 with a minimum of
	 * 3 gives 3.00. It then stores the time, distance, cost and the to-be-charged state on the
	 * shared Carrera.
	 */
	public void iniciarMetodosCobro() {
		Carrera carrera = GlobalVars.getInstance().getCarreraObj();
		float tarifa_minima =GlobalVars.getInstance().getParams(this.getApplicationContext()).getFloat("TARIFA_MINIMA", 2);
		Log.i(TAG, "Costo Minimo: "+tarifa_minima);
		if (costo_actual < tarifa_minima) 
		{
			costo_actual =tarifa_minima;
		}
		// The format uses the default locale, so the decimal separator can be a comma, as in
		// "3,00".
		String costo = String.format("%.2f", costo_actual);
		carrera.setTiempoDuracion(tiempo_transcurrido);
		carrera.setKms(kilometros_recorridos);
		carrera.setCosto(costo);
		carrera.setEstado(CarrerasService.ESTADO_CARRERA_COBRAR);
		GlobalVars.getInstance().setCarreraObj(carrera);
		// A ride with no positive id is kept only in GlobalVars and is not written to the
		// database.
		if(carrera.getId()>0)
		{
			DataBaseHelper database = new DataBaseHelper(this.getApplicationContext());
			database.open();
			ContentValues args = new ContentValues();
			args.put("TIEMPO_DURACION", tiempo_transcurrido);
			args.put("KMS", kilometros_recorridos);
			args.put("COSTO", costo);
			args.put("ESTADO", CarrerasService.ESTADO_CARRERA_COBRAR);
			database.update("CARRERAS", args, "ID_CARRERA=" + carrera.getId());
			database.close();
		}	
		// The screen finishes before CobrosmetodosActivity starts, so Back from the payment screen
		// does not return to this ride.
		Intent iCobrosMetodos = new Intent(this, CobrosmetodosActivity.class);
		this.finish();
		startActivity(iCobrosMetodos);
	}
	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		active = true;
		Intent intent = new Intent(this, CarrerasService.class);
		// The binding, the sensor refresh and both receivers are set up on every resume, and
		// onPause releases each of them.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
		((TaxipagoApplication)getApplication()).sensorManager(this,gps_sensor,network_sensor,print_sensor,status_sensor);
		this.registerReceiver(broadcastReceiver, new IntentFilter("apanbla.com.admin.sensor"));
		// From Android 13 on, a runtime receiver needs an export flag; this one is kept not
		// exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(broadcastCarrerasReceiver, new IntentFilter("BROADCAST_CARRERAS_ACTION"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(broadcastCarrerasReceiver, new IntentFilter("BROADCAST_CARRERAS_ACTION"));
		}
		// The receivers and the binding are already registered at this point, so the onPause that
		// follows the finish still has them to release.
		if (getIntent().hasExtra("finishApplication")) 
			finish();	
		// Setting the flag before iniTHImageSwitch lets a slider thread that is still sleeping
		// keep running instead of ending.
		continuar = true;
		iniTHImageSwitch();
	}

	@Override
	public void onPause() {
		super.onPause();
		active = false;
		unbindService(conn);
		mBound = false;
		unregisterReceiver(broadcastReceiver);
		unregisterReceiver(broadcastCarrerasReceiver);
		// Only stops the loop; the slider thread may still run one more switch before it sees the
		// flag.
		EndTHImageSwitch();
	}
		
	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}
	public static boolean activityIsOpen() {
	    return active;
	}	

	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			messenger = new Messenger(service);
			mBound = true;
		}
		public void onServiceDisconnected(ComponentName arg0) {
			messenger = null;
			mBound = false;
		}
	};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			((TaxipagoApplication)getApplication()).sensorBroadcastManager(context,intent, gps_sensor, network_sensor, print_sensor, status_sensor);
		}
	};
	private BroadcastReceiver broadcastCarrerasReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			updateUI(intent);
		}
	};
	
	/**
	 * Only action 3 updates the display; it also refreshes the sensor icons on every broadcast.
	 * Time and distance are shown as received, and speed is shown with one decimal, so 12.34
	 * appears as "12.3 K/h".
	 */
	private void updateUI(Intent intent) 
	{
		((TaxipagoApplication)getApplication()).sensorManager(this,gps_sensor,network_sensor,print_sensor,status_sensor);
		Bundle extras = intent.getExtras();
		int action = extras.getInt("action");
		switch (action) {
		case 3:
		{
			tiempo_transcurrido = extras.getString("tiempo_transcurrido");
			kilometros_recorridos = extras.getString("kilometros_recorridos");
			float velocidad = extras.getFloat("velocidad");
			
			
			left_output_bar.setText(String.format("%.1f",velocidad)+ " K/h");
			center_output_bar.setText("");
			right_output_bar.setText(kilometros_recorridos + " Kms");            
			output.setText(tiempo_transcurrido);
			
			break;
		}
		default: 
			break;
		}
	}
	/**
	 * Posts one switch to the UI thread, sleeps 10 seconds and repeats while continuar is true. An
	 * interrupt or any other exception ends the loop.
	 */
	private Runnable imageSwitchTask = new Runnable() {
		public void run() {
			try {
				while(continuar){
					runOnUiThread(new Runnable() {
						public void run() {
							runImageSwitch();
						}
					});
					Thread.sleep(10000);
				}
			} catch (Exception e) {
				if(GlobalVars.DEBUG_STATUS)
					Log.e(TAG,"------------ Error en TH_IMAGESWITCH -------------");
			}
		}
	};
	Thread thImageSwitch = new Thread(imageSwitchTask);
	
    /**
     * Three slots; the modulo index arithmetic in runImageSwitch depends on this length.
     */
    private Integer[] img_slider = 
	    {
			R.drawable.publicidad_1,
			R.drawable.publicidad_1,
			R.drawable.publicidad_1
		};
	
	private int imgCount = 0;
	private int switchCount = 0;
	/**
	 * Reuses a live thread by setting the flag again, otherwise it starts the current thread or a
	 * new one.
	 */
	private void iniTHImageSwitch() {
		if (thImageSwitch.isAlive()) 
		{
            if (GlobalVars.DEBUG_STATUS) 
            {
                Log.e(TAG, "Slider Already ON");
            }
			continuar = true;
		} 
		else 
		{
			continuar = true;
			// A finished thread cannot be started again
			if (thImageSwitch.getState() == Thread.State.TERMINATED) {
				thImageSwitch = new Thread(imageSwitchTask);
			}
			thImageSwitch.start();
            if (GlobalVars.DEBUG_STATUS) 
            {
                Log.e(TAG, "Slider ON");
            }
		}
	}
	private void EndTHImageSwitch() 
	{
        if (GlobalVars.DEBUG_STATUS) 
        {
            Log.e(TAG, "Slider OFF" );
        }
		continuar = false;
	}
	/**
	 * The switcher advances on every call, but the two advert images change only on every second
	 * call, that is every 20 seconds. With three images, imgCount 0 gives indices 2 and 1, and
	 * imgCount 1 gives 0 and 2.
	 */
	public void runImageSwitch() 
	{ 
        if (GlobalVars.DEBUG_STATUS) 
        {
            Log.i(TAG,"Switcher ON...");
        }
		ViewSwitcher imageSwitcher = (ViewSwitcher) findViewById(R.id.imageSwitcher);
		try 
		{   
			AnimationUtils anim=new AnimationUtils();				
			imageSwitcher.setAnimation(AnimationUtils.makeInAnimation(this.getApplicationContext(), true)); 
			imageSwitcher.showNext();
	
			if(switchCount>0)
			{
				// Wraps imgCount back to 0 once it passes the last slot, so the counter does not
				// keep growing.
				if(imgCount>img_slider.length-1)
				{
					imgCount=0;
				}
				int iPub1 = (imgCount + 2) % img_slider.length;
				int iPub2 = (iPub1 + 2) % img_slider.length;
				pub1.setImageResource(img_slider[iPub1]);
				pub2.setImageResource(img_slider[iPub2]);
				Log.i(TAG,"Indices: "+iPub1+" : "+iPub2);
				imgCount++;
				switchCount=0;
			}
			else{
				switchCount++;
			}
		} catch (Exception e) {
			Log.e(TAG,"------------ Error en runImageSwitch ------------- >> "+ e );
		}
	}
}
