/*
 * Shows the running fare, elapsed time, distance and speed of the current ride, and lets the
 * driver end it. While the screen is in the foreground it binds to CarrerasService, listens to two
 * broadcasts for sensor states and ride updates, and runs a background thread that rotates
 * advertising images. Ride update broadcasts overwrite the time, distance and cost fields, and
 * updateUI prints them. Ending the ride needs a confirmation dialog. It then sends a stop message
 * through the bound Messenger, applies the minimum fare, saves the final values to the shared
 * Carrera and the CARRERAS table, and moves to the payment screen.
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
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.belrolix.models.Carrera;
import com.belrolix.services.CarrerasService;
import com.belrolix.services.TaxipagoApplication;

public class TaximetroActivity extends Activity {
    private String TAG = "TAXIMETRO_ACTIVITY";
    TextView left_output_bar, center_output_bar, right_output_bar, output;
    Button action_btn;
    ImageButton gps_sensor, network_sensor, print_sensor, status_sensor;

    //Datos de la carrera para mostrar y procesar
    private String tiempo_transcurrido = "00:00:00";
    /**
     * Together with tiempo_transcurrido and costo_actual, this holds the last values received in
     * updateUI. iniciarMetodosCobro writes them into the ride when it ends, so it saves whatever
     * the most recent broadcast carried.
     */
    private String kilometros_recorridos = "0";
    private float costo_actual = (float) 0.00;

    /**
     * Read once in onCreate, this only gates the startup log line. Other debug logs check
     * GlobalVars.DEBUG_STATUS directly.
     */
    private boolean debug;

    /**
     * Mensajería con el Servicio de Carreras
     **/
    Messenger messenger = null;
    /**
     * Set true only once the service connection delivers a binder. pararTaximetro refuses to send
     * the stop message while it is false.
     */
    boolean mBound = false;

    /**
     * Activity
     **/
    public static Activity ActivityThis;

    /*****************PUBLICIDAD **********************/
    ImageView pub1, pub2;
    /**
     * Read by the slider thread on each pass of its loop. Clearing it makes the thread leave its
     * loop after its current 10-second sleep, not at once.
     */
    private boolean continuar = true;//Variable para control del subproceso del slider de imagenes publicitarias

    /****************************************************
     * BroadcastReceiver - Estado de los sensores
     *****************************************************/
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Sensor broadcasts are handed to the application object with the four sensor buttons,
        // which it updates.
        @Override
        public void onReceive(Context context, Intent intent) {

            ((TaxipagoApplication) getApplication()).sensorBroadcastManager(context, intent, gps_sensor, network_sensor, print_sensor, status_sensor);
        }

    };

    /******************************************************************
     * BroadcastReceiver - Obtiene las Actualizaciones de la carrera (Costo, Tiempo y Distancia)
     *****************************************************************/
    private BroadcastReceiver broadcastCarrerasReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every ride broadcast goes to updateUI, which ignores all actions other than 3.
            updateUI(intent);
        }
    };

    /********************************************************************************
     * SERVICIO DE CARRERAS - VARIBLES
     *********************************************************************************/
    private ServiceConnection conn = new ServiceConnection() {
        // A Messenger wraps the binder, so the activity sends commands to the service as Message
        // objects and not through direct method calls.
        public void onServiceConnected(ComponentName className, IBinder service) {
            messenger = new Messenger(service);
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            messenger = null;
            mBound = false;
        }
    };
    /*******************************************************************************************************/

    //Tarea del subproceso para el Slider de Imagenes Publicitarias
    private Runnable imageSwitchTask = new Runnable() {

        // Posts runImageSwitch to the UI thread every 10 seconds, because views may only be
        // touched there. The loop ends when continuar is false or when any exception, such as an
        // interrupt during sleep, breaks out.
        @Override
        public void run() {
            try {

                while (true) {
                    if (continuar) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                runImageSwitch();
                            }
                        });
                        Thread.sleep(10000);
                    } else break;
                }
            } catch (Exception e) {
                if (GlobalVars.DEBUG_STATUS)
                    Log.e(TAG, "------------ Error en TH_IMAGESWITCH -------------");
            }
        }

    };

    //Subproceso para el Slider de Imagenes Publicitarias
    Thread thImageSwitch = new Thread(imageSwitchTask);



    //Imagenes del slider
    private Integer[] img_slider = {
            R.drawable.publicidad_1,
            R.drawable.publicidad_1,
            R.drawable.publicidad_1
    };
    /**
     * imgCount selects which advertising images are shown. switchCount alternates 0/1 so the
     * images change on every second tick, about every 20 seconds.
     */
    private int imgCount = 0;
    private int switchCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view lookups below must follow setContentView, or findViewById returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taximetro);
        debug = GlobalVars.getInstance().getDebugStatus();

        ActivityThis = this;

        if (debug) Log.i(TAG, "Iniciado");

        //Cargamos los componentes de la activity
        output = (TextView) findViewById(R.id.output);
        left_output_bar = (TextView) findViewById(R.id.left_output_bar);
        center_output_bar = (TextView) findViewById(R.id.center_output_bar);
        right_output_bar = (TextView) findViewById(R.id.right_output_bar);
        action_btn = (Button) findViewById(R.id.action_taximetro_btn);
        pub1 = (ImageView) findViewById(R.id.imagePublicidad1);
        pub2 = (ImageView) findViewById(R.id.imagePublicidad2);

        /** Sensores **/
        gps_sensor = (ImageButton) findViewById(R.id.gps_sensor);
        status_sensor = (ImageButton) findViewById(R.id.status_sensor);
        print_sensor = (ImageButton) findViewById(R.id.print_sensor);
        network_sensor = (ImageButton) findViewById(R.id.network_sensor);

        //Evento del Boton - click
        action_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogTerminarCarrera();
            }
        });

        // This static flag is true from creation until onPause or onStop, and activityIsOpen
        // reports it.
        active = true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    //Muestra el Dialogo para terminar la carrera
    public void showDialogTerminarCarrera() {
        // Reads the shared current ride only to show its id in the confirmation text. Nothing
        // stops until the positive button is pressed.
        Carrera carrera = GlobalVars.getInstance().getCarreraObj();
        final int IDCARRERA = carrera.getId();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("Terminar Carrera");
        builder.setMessage("Realmente desea terminar la carrera " + IDCARRERA + "?");
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);

        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo, int id) {
                pararTaximetro();
            }
        });

        // Cancelling does nothing, and the meter keeps running.
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo, int id) {
            }
        });


        builder.show();
    }

    //Detiene el Taximetro y Carga el Intent de Metodos de Pago
    public void pararTaximetro() {
        // Sends a stop command for GPS measurement of this ride id to the service. The move to the
        // payment screen happens only if the send does not throw, so a failed send leaves the
        // driver here with a retry message.
        Carrera carrera = GlobalVars.getInstance().getCarreraObj();

        //Enviamos Mensajes al servicio
        if (mBound) {
            Message msg = Message.obtain();
            msg.what = CarrerasService.ACTION_ACTIVAR_MEDICION_CARRERA;
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("id", carrera.getId());
                bundle.putInt("tipo_medicion", CarrerasService.MEDICION_CARRERA_GPS);
                bundle.putInt("opcion", CarrerasService.MEDICION_OPCION_DETENER);
                msg.setData(bundle);

                messenger.send(msg);

                iniciarMetodosCobro();//Redireccionamos a la Pantalla de Metodos de Pago
            } catch (RemoteException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Ocurrió un error, intentelo nuevamente", Toast.LENGTH_LONG).show();
            }
        }//End if
        else {
            // With no bound service, no stop command is sent and the ride stays open. This is
            // possible after onPause, or before the connection arrives.
            Log.e(TAG, "Falla de comunicación con el Servicio de Carreras : iniciarMetodosCobro");
            Toast.makeText(getApplicationContext(), "Ocurrió un error, intentelo nuevamente", Toast.LENGTH_LONG).show();
        }


    }

    //Redirecciona a la pantalla de metodos de cobro
    public void iniciarMetodosCobro() {
        // Builds the final ride from the last broadcast values, then persists it and opens the
        // payment screen. The minimum fare comes from stored parameters, with 2.00 used when none
        // is stored.
        Carrera carrera = GlobalVars.getInstance().getCarreraObj();

        //Obtenemos el Costo Minimo de las preferencias guardadas
        float tarifa_minima = GlobalVars.getInstance().getParams(getApplicationContext()).getFloat("TARIFA_MINIMA", 2.00f);

        Log.i(TAG, "Costo Minimo: " + tarifa_minima);

        // Raises the charge to the minimum fare. For example, 1.35 with a minimum of 2.00 becomes
        // 2.00, while 3.10 stays. The result is then formatted to two decimals in the default
        // locale.
        if (costo_actual < tarifa_minima) {
            costo_actual = tarifa_minima;
        }

        //Formato al costo
        String costo = String.format("%.2f", costo_actual);

        //Añadimos los datos finales de la carrera a enviar
        carrera.setTiempoDuracion(tiempo_transcurrido);
        // The ride state is set to ESTADO_CARRERA_COBRAR, and the same object is stored back into
        // GlobalVars so the next screen sees these values.
        carrera.setKms(kilometros_recorridos);
        carrera.setCosto(costo);
        carrera.setEstado(CarrerasService.ESTADO_CARRERA_COBRAR);

        GlobalVars.getInstance().setCarreraObj(carrera);

        //Guardamos cambios en la la base de datos
        if (carrera.getId() > 0) {
            // Only rides with a positive id are written to the database. An id of 0, the reset
            // value in Carrera, skips the update.
            DataBaseHelper database = new DataBaseHelper(getApplicationContext());
            database.open();

            ContentValues args = new ContentValues();
            args.put("TIEMPO_DURACION", tiempo_transcurrido);
            args.put("KMS", kilometros_recorridos);
            args.put("COSTO", costo);
            args.put("ESTADO", CarrerasService.ESTADO_CARRERA_COBRAR);

            // The row is matched by ID_CARRERA, and the same time, distance, cost and state as the
            // in-memory ride are written.
            database.update("CARRERAS", args, "ID_CARRERA=" + carrera.getId());

            database.close();
        }


        //Abrimos el intent -------------------------------------------------------------
        Intent iCobrosMetodos = new Intent(this, CobrosmetodosActivity.class);
        // finish only schedules this activity's closing, so startActivity on the next line still
        // runs and opens the payment screen.
        finish();
        startActivity(iCobrosMetodos);
    }


    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onResume() {
        // Everything started here is undone in onPause, so binding, receivers and the slider exist
        // only while the screen is in the foreground.
        super.onResume();
        active = true;

        /** Iniciamos el Servicio **/
        Intent intent = new Intent(this, CarrerasService.class); // Intent para llamar al servicio desde el Activity
        // BIND_AUTO_CREATE creates the service if it is not running. The messenger stays null
        // until conn reports the connection.
        bindService(intent, conn, Context.BIND_AUTO_CREATE);//Nos conectamos al servicio al iniciar el activity

        /****** APPLICATION **********/
        ((TaxipagoApplication) getApplication()).sensorManager(this, gps_sensor, network_sensor, print_sensor, status_sensor);
        // The sensor icons are drawn once from the current state. Later changes arrive through
        // this receiver.
        registerReceiver(broadcastReceiver, new IntentFilter("apanbla.com.admin.sensor"));

        //Registramos el broadcast de carreras
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later needs an export flag. RECEIVER_NOT_EXPORTED limits this
            // receiver to broadcasts from this app.
            registerReceiver(broadcastCarrerasReceiver, new IntentFilter("BROADCAST_CARRERAS_ACTION"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastCarrerasReceiver, new IntentFilter("BROADCAST_CARRERAS_ACTION"));
        }

        // A launch carrying the finishApplication extra closes the screen right away. The rest of
        // onResume still runs, and onPause undoes it.
        if (getIntent().hasExtra("finishApplication")) {
            finish();
        }

        //Iniciando los timers
        continuar = true;
        // If the previous thread is still sleeping after a pause, this just reactivates it and
        // does not start a second one.
        iniTHImageSwitch();

    }



    /***********************
     * EVENTOS
     ***********************/
    @Override
    public void onPause() {
        super.onPause();
        active = false;
        // Unbinding does not call onServiceDisconnected, so mBound has to be cleared by hand on
        // the next line.
        unbindService(conn);//Nos desconectamos del servicio al pausar el activity
        mBound = false;
        //Desactivamos el broadcastReceiver
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(broadcastCarrerasReceiver);
        // Only lowers the flag. The thread may stay alive for up to one more sleep.
        EndTHImageSwitch();
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    /**
     * Static, so it is shared by every instance and readable without a reference to the activity.
     */
    private static boolean active = false;

    //Verificación de estado activo de la activity
    public static boolean activityIsOpen() {
        return active;
    }

    /********************************
     * ACTUALIZACIÓN DE DATOS
     *********************************/
    private void updateUI(Intent intent) {
        ((TaxipagoApplication) getApplication()).sensorManager(this, gps_sensor, network_sensor, print_sensor, status_sensor);

        // Only action 3 carries ride data. Time and distance arrive as preformatted strings, while
        // cost and speed are floats.
        Bundle bundle = intent.getExtras();
        int action = bundle.getInt("action");
        switch (action) {
            case 3://Actualizacion de Datos de la Carrera
                //recogemos los datos a mostrar
                tiempo_transcurrido = bundle.getString("tiempo_transcurrido");
                kilometros_recorridos = bundle.getString("kilometros_recorridos");
                costo_actual = bundle.getFloat("costo_actual");
                float velocidad = bundle.getFloat("velocidad");

                //Set de datos obtenidos a sus campos en la activity
                left_output_bar.setText(tiempo_transcurrido);
                // Speed is shown with one decimal and cost with two. For example, 42.37 becomes
                // "42.4 K/h", and 5.5 becomes "$ 5.50".
                center_output_bar.setText(String.format("%.1f", velocidad) + " K/h");
                right_output_bar.setText(kilometros_recorridos + " Kms");
                output.setText("$ " + String.format("%.2f", costo_actual));
                break;
        }

    }



    /**
     * HILO DE IMAGENES PUBLICITARIAS
     **/
    //Iniciando el Hilo para las imagenes publicitarias
    private void iniTHImageSwitch() {
        // A thread that is alive is only reactivated. One that has finished is replaced, because a
        // Thread object cannot be started twice.
        if (thImageSwitch.isAlive()) {
            if (GlobalVars.DEBUG_STATUS)
                Log.e(TAG, "Slider Already ON");
            continuar = true;
        } else {
            continuar = true;
            try {
                // Un hilo terminado no puede iniciarse de nuevo; se crea otro
                if (thImageSwitch.getState() == Thread.State.TERMINATED) {
                    thImageSwitch = new Thread(imageSwitchTask);
                }
                thImageSwitch.start();
                if (GlobalVars.DEBUG_STATUS) Log.e(TAG, "Slider ON");
            } catch (Exception e) {
                e.printStackTrace();
                if (GlobalVars.DEBUG_STATUS)
                    Log.e(TAG, "------------ Error en Inicio de TH_IMAGESWITCH -------------");
            }
        }
    }

    //Terminando el hilo de imagenes publicitarias
    private void EndTHImageSwitch() {
        if (GlobalVars.DEBUG_STATUS)
            Log.e(TAG, "Slider OFF");
        // The thread sees this on its next loop check and exits. It is not interrupted.
        continuar = false;
    }

    //Ejecucion del efecto para cambiar imagenes publicitarias
    public void runImageSwitch() {

        if (GlobalVars.DEBUG_STATUS)
            Log.i(TAG, "Switcher ON...");

        // Each call slides the switcher to its next child. The two advertising images are replaced
        // only on every second call, when switchCount is already 1.
        ViewSwitcher imageSwitcher = (ViewSwitcher) findViewById(R.id.imageSwitcher);

        try {

            new AnimationUtils();
            imageSwitcher.setAnimation(AnimationUtils.makeInAnimation(getApplicationContext(), true));
            imageSwitcher.showNext();

            if (switchCount > 0) {
                // Wraps the counter once it passes the last index, so it cycles 0, 1, 2, 0.
                if (imgCount > img_slider.length - 1)
                    imgCount = 0;

                // With 3 images, imgCount 0 gives indices 2 and 1, imgCount 1 gives 0 and 2, and
                // imgCount 2 gives 1 and 0. The two views therefore always get different slots.
                int iPub1 = (imgCount + 2) % img_slider.length;
                int iPub2 = (iPub1 + 2) % img_slider.length;

                pub1.setImageResource(img_slider[iPub1]);
                pub2.setImageResource(img_slider[iPub2]);

                Log.i(TAG, "Indices: " + iPub1 + " : " + iPub2);

                imgCount++;
                // Resetting here makes the next call only slide the switcher, which gives the
                // alternating pattern.
                switchCount = 0;

            } else {
                switchCount++;
            }

        } catch (Exception e) {
            Log.e(TAG, "------------ Error en runImageSwitch ------------- >> " + e);
        }
    }

    /***********************************************************************************************************************
     * FIN DE CODIGO - CLASS TAXIMETRO ACTIVITY
     ***********************************************************************************************************************/
}//End Class
