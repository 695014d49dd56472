/*
 * Shows the driver's current availability and lets the driver switch between available and
 * unavailable, sending each change to the server. The status starts from the value stored in
 * GlobalVars. A button press goes through setStatus, which stores the new value and runs
 * asyncUpdateStatus. The label and sensor icons refresh only when the server call reports success.
 * Changes are refused while a ride status is active.
 */
package com.belrolix.logdis_easycar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belrolix.services.HttpRequestHelper;
import com.belrolix.services.TaxipagoApplication;

public class EstadosActivity extends Activity {

    private String TAG = "ESTADOS_ACTIVITY";
    /**
     * Status codes 1 to 4. Codes 3 and 4 mark a ride in progress, and setStatus detects them by
     * comparing against DEVICE_STATUS_NO_DISPONIBLE.
     */
    public static final int DEVICE_STATUS_DISPONIBLE  = 1;
    public static final int DEVICE_STATUS_NO_DISPONIBLE = 2;
    public static final int DEVICE_STATUS_CURSO_CLIENTE = 3;
    public static final int DEVICE_STATUS_CURSO_DESTINO = 4;

    Button btn_disponible;
    Button btn_no_disponible;
    TextView label_status;
    Context context;
    /**
     * Read once in onCreate, so a status stored by another screen shows here only when this
     * activity is created again.
     */
    private int estado_actual;
    ImageButton gps_sensor;
    ImageButton network_sensor;
    ImageButton print_sensor;
    ImageButton status_sensor;

    /**
     * Indexed by status code, with index 0 as filler, so DEVICE_LABEL_STATUS[3] is Curso Cliente.
     */
    public final static String[] DEVICE_LABEL_STATUS = {
            "NO STATUS",
            "Disponible",
            "No disponible",
            "Curso Cliente",
            "Curso Destino"
    };

    private static boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estados);
        if (GlobalVars.DEBUG_STATUS)  Log.i(TAG, "Estados iniciado");
        context = getApplicationContext();
        estado_actual = GlobalVars.getInstance().getDeviceStatus(context);

        label_status = (TextView)findViewById(R.id.output_status);
        btn_disponible = (Button)findViewById(R.id.btn_disponible);
        btn_no_disponible = (Button)findViewById(R.id.btn_nodisponible);

        showStatus();

        btn_disponible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStatus(DEVICE_STATUS_DISPONIBLE);
            }
        });
        btn_no_disponible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStatus(DEVICE_STATUS_NO_DISPONIBLE);
            }
        });
        gps_sensor  = (ImageButton) findViewById(R.id.gps_sensor);
        status_sensor  = (ImageButton) findViewById(R.id.status_sensor);
        print_sensor  = (ImageButton) findViewById(R.id.print_sensor);
        network_sensor  = (ImageButton) findViewById(R.id.network_sensor);

        active = true;
    }
    /**
     * Any value outside 1 to 4 leaves the label text unchanged.
     */
    public void showStatus(){
        switch (estado_actual){
            case DEVICE_STATUS_DISPONIBLE:
                label_status.setText("DISPONIBLE");
                break;
            case DEVICE_STATUS_NO_DISPONIBLE:
                label_status.setText("NO DISPONIBLE");
                break;
            case DEVICE_STATUS_CURSO_CLIENTE:
                label_status.setText("CURSO CLIENTE");
                break;
            case DEVICE_STATUS_CURSO_DESTINO:
                label_status.setText("CURSO DESTINO");
                break;
        }
    }
    /**
     * Refuses every change while the status is above 2; for example, at 3 (curso cliente) both
     * buttons only show a toast. Otherwise the value is stored in memory and in GlobalVars before
     * the network task starts, so it is set locally whatever the server replies.
     */
    public void setStatus(int new_status){
        if (estado_actual > DEVICE_STATUS_NO_DISPONIBLE)
            Toast.makeText(
                getApplicationContext(),
                "No es posible cambiar de estado mientras se encuentra realizando un servicio"
                ,Toast.LENGTH_LONG)
            .show();
        else{
            estado_actual = new_status;
            GlobalVars.getInstance().setDeviceStatus(getApplicationContext(), new_status);
            // The network call runs off the main thread. The label is updated later, in
            // onPostExecute.
            new asyncUpdateStatus().execute();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
    public void onResume() {
        super.onResume();
        active = true;
        ((TaxipagoApplication) getApplication())
                .sensorManager(EstadosActivity.this, gps_sensor,network_sensor, print_sensor, status_sensor);

        registerReceiver(broadcastReceiver, new IntentFilter("apanbla.com.admin.sensor"));

        // A launching intent carrying the finishApplication extra closes the screen as soon as it
        // resumes.
        if (getIntent().hasExtra("finishApplication")) {
            finish();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }
    @Override
    public void onPause() {
        super.onPause();
        active = false;
        // Pairs with the register call in onResume, because unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(broadcastReceiver);
    }
    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }
    public static boolean activityIsOpen() {
        return active;
    }

    public class asyncUpdateStatus extends AsyncTask<Void, Integer, Void>{

        /**
         * Written on the background thread and read in onPostExecute on the main thread. Any value
         * above 0 counts as success.
         */
        private int result_status;

        @Override
        protected void onPostExecute(Void result) {
            if (result_status > 0) {
                showStatus(); /** Refresca label actual y publica el status **/
                ((TaxipagoApplication) getApplication())
                        .sensorManager(EstadosActivity.this, gps_sensor,network_sensor, print_sensor, status_sensor);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sends the status read back from GlobalVars, which is the value setStatus stored just
            // before starting the task.
            HttpRequestHelper REQUEST = new HttpRequestHelper(EstadosActivity.this);
            result_status = REQUEST.actualizarEstado(
                    GlobalVars.getInstance().getDeviceStatus(context)
            );
            return null;
        }
    }
    /**
     * Hands each sensor broadcast to the application object, which updates the four icon buttons.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            ((TaxipagoApplication) getApplication())
                    .sensorBroadcastManager(context, intent, gps_sensor,
                            network_sensor, print_sensor, status_sensor);
        }
    };
}
