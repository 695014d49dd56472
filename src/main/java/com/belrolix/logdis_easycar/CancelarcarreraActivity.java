/*
 * Shows a ride-cancelled notice whose text can come from the "message" extra, and closes only
 * through its button because Back is ignored. While resumed it binds to CarrerasService. Once the
 * service is connected, an "id" extra above zero makes it send a taximeter reset and stop message
 * and set the device status to available.
 */
package com.belrolix.logdis_easycar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belrolix.services.CarrerasService;


public class CancelarcarreraActivity extends Activity{
	
	private String TAG = "CANCELAR_CARRERA_ACTIVITY";
	TextView message;
	Button entendido_btn;
	
    Messenger messenger = null; 	
	/**
	 * Set by the connection callback and cleared both in onServiceDisconnected and in onPause;
	 * pararTaximetro sends only while it is true.
	 */
	boolean mBound = false;
						
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancelarcarrera);
		setFinishOnTouchOutside(false);
		message = (TextView) findViewById(R.id.textMessage);
		entendido_btn = (Button) findViewById(R.id.btnAceptar);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String msg = extras.getString("message");
			// An empty or missing message leaves the text from the layout in place.
			if (msg != null && msg.length() > 0) {
				message.setText(msg);
			}
		}
		entendido_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishActivity();
			}
		});

	}
	
	/**
	 * The id argument is not put in the message; only "opcion" is sent. The device is set available
	 * whether or not the send succeeded.
	 */
	public void pararTaximetro(int id_carrera) {
		if (mBound == true) {
			Message msg = Message.obtain();
			msg.what = CarrerasService.ACTION_RESET_TAXIMETRO;
			try {
				Bundle bundle = new Bundle();

				bundle.putInt("opcion", CarrerasService.MEDICION_OPCION_DETENER);
				msg.setData(bundle);
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		else
		{
			Log.e(TAG, "Falla de comunicaci\ufffdn con el Servicio de Carreras : iniciarMetodosCobro");
			Toast.makeText(this.getApplicationContext(),"Ocurri\ufffd un error deteniendo el taximetro, intentelo nuevamente",Toast.LENGTH_LONG).show();
		}
		GlobalVars.getInstance().setDeviceStatus(this.getApplicationContext(), EstadosActivity.DEVICE_STATUS_DISPONIBLE);
	}
	
	public void finishActivity()
	{
		this.finish();			
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cancelarcarrera, menu);
		return true;
	}
	@Override
	public void onBackPressed() {
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * The binding is made in every onResume and dropped in every onPause, so this callback runs
	 * again after each resume, and the stop message and status change are repeated each time.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			messenger = new Messenger(service);
			mBound = true;
			
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				int id = extras.getInt("id");
				if(id > 0)
				{
					pararTaximetro(id);
				}
			}
		}
		public void onServiceDisconnected(ComponentName arg0) {
			messenger = null;
			mBound = false;
		}
	};	

	@Override
	public void onResume() 
	{
		super.onResume();
		Intent intent = new Intent(this, CarrerasService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
		// The service is already bound when this check runs, so finishing here still goes through
		// onPause, which unbinds it.
		if (getIntent().hasExtra("finishApplication")) {
			finish();
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the bindService in onResume. mBound is cleared here as well because
		// onServiceDisconnected is not called on an explicit unbind.
		unbindService(conn);
		mBound = false;
	}	
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
