/*
 * Entry screen that decides from the time since the last server check whether to verify the device
 * again before opening the next screen. A recent check starts the two background services and goes
 * straight to the target screen. An older one runs asyncSessionVerify, which starts the services
 * and fetches a status code from HttpRequestHelper on a worker thread. It then registers for GCM
 * and either opens the target, shows a no-permission message with the device ID, or prompts for an
 * app update. The target comes from the "activity" extra, read into activityLoad before either
 * path runs.
 */
package com.belrolix.logdis_easycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.belrolix.services.CarrerasService;
import com.belrolix.services.HttpRequestHelper;
import com.belrolix.services.TaxipagoService;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {

    private String TAG = "MAIN_ACTIVITY";
    TextView text_conectando;
    ProgressBar barra_progreso;
    TextView copyright;
    public int status;
    ProgressDialog taskNotification;
    /**
     * Screen code for intentResolve; 0 means the Dashboard.
     */
    private int activityLoad = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        text_conectando = (TextView) findViewById(R.id.output);
        barra_progreso = (ProgressBar) findViewById(R.id.progressbar);
        copyright = (TextView) findViewById(R.id.copyright);
        copyright.setText("\ufffd 2013");
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // getInt returns 0 when the key is missing, which also selects the Dashboard.
            activityLoad = extra.getInt("activity");
        }

        
        long ultima_actualizacion = GlobalVars.getInstance().getLastUpdate(this);
        Calendar cl = Calendar.getInstance();
        // Milliseconds are divided by 1000, so the time is in whole seconds, the unit of the
        // stored last update.
        long timenow = Math.abs(cl.getTimeInMillis() / 1000);

        // For example, a last update of 1,000,000 and a current time of 1,011,000 give 11,000,
        // above 10,800, so verification runs; at 1,010,000 the difference is 10,000 and it is
        // skipped.
        long diferencia = timenow - ultima_actualizacion;

        Log.i(TAG, "Actualizacion: " + ultima_actualizacion);
        Log.i(TAG, "Actual: " + timenow);
        Log.i(TAG, "Actualizacion diferencia: " + diferencia);

        // Verify access with the server again when more than 3 hours (in seconds) have passed
        if (diferencia > 10800) {
            Log.i(TAG, "Se actualiza");
            new asyncSessionVerify().execute();
        } else {
            Log.i(TAG, "No se actualiza");
            servicesStarted();
            intentResolve();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    /**
     * Registers with GCM when no code is stored, or when a code is stored but GCMRegistrar holds
     * no registration ID.
     */
    private void registerGoogleUser(Context context) {
        String gcmcode = GlobalVars.getInstance().getGCMCODE();
        Log.i(TAG, "GCMCODE: " + gcmcode);
        if (gcmcode.equals("")) {
            GCMRegistrar.register(context, GlobalVars.getInstance().getGCMSenderID());
            Log.i(TAG, "Usuario Google registrado");
            // GCMRegistrar.register works asynchronously, so the ID read right afterwards may
            // still be empty.
            final String rid = GCMRegistrar.getRegistrationId(context);
            Log.i(TAG, "GCMCODE: " + rid);
        } else {
            if (GCMRegistrar.getRegistrationId(context).equals("")) {
                GCMRegistrar.register(context, GlobalVars.getInstance().getGCMSenderID());
                Log.i(TAG, "Usuario Google registrado");
            } else {
                Log.i(TAG, "Usuario Google ya se encontr\ufffd registrado");
            }
        }
    }

    /**
     * Aceptar opens GlobalVars.URL_UPDATEAPP with a VIEW intent; Cancelar only closes the dialog
     * and leaves the error message on screen.
     */
    public void showUpdateAppDialog() {
        new AlertDialog.Builder(MainActivity.this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle("Actualizaci\ufffdn Necesaria")
                .setMessage("Desea actualizar ahora?")
                .setCancelable(false)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(GlobalVars.URL_UPDATEAPP)));
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Each service is started only when isServiceRunning reports it absent; the class-name strings
     * must match the service classes for that check to work.
     */
    public void servicesStarted() {
        if (!GlobalVars.getInstance().isServiceRunning(getApplicationContext(), "com.belrolix.services.TaxipagoService")) {
            Log.i(TAG, "Iniciando Servicio Principal");
            Intent mIntent = new Intent(getApplicationContext(), TaxipagoService.class);
            startService(mIntent);
        } else {
            Log.i(TAG, "El Servicio Principal fue iniciado previamente");
        }
        if (!GlobalVars.getInstance().isServiceRunning(getApplicationContext(), "com.belrolix.services.CarrerasService")) {
            Log.i(TAG, "Iniciando Servicio de Carreras");
            Intent cIntent = new Intent(getApplicationContext(), CarrerasService.class);
            startService(cIntent);
        } else {
            Log.i(TAG, "El Servicio Carreras fue iniciado previamente");
        }
    }

    /**
     * A new and an assigned offer both open Ofertas. A cancelled carrera and any unknown code fall
     * back to the Dashboard.
     */
    public void intentResolve() {
        Intent iLoad;
        // Carrera opens CarrerasActivity and each chat type opens its own chat screen.
        switch (activityLoad) {
            case 0:
                iLoad = new Intent(MainActivity.this, DashboardActivity.class);
                break;
            case GCMIntentService.TYPE_CHAT:
                iLoad = new Intent(MainActivity.this, ChatActivity.class);
                break;
            case GCMIntentService.TYPE_CARRERA:
                iLoad = new Intent(MainActivity.this, CarrerasActivity.class);
                break;
            case GCMIntentService.TYPE_OFERTA:
                iLoad = new Intent(MainActivity.this, OfertasActivity.class);
                break;
            case GCMIntentService.TYPE_OFERTA_ASIGNADA:
                iLoad = new Intent(MainActivity.this, OfertasActivity.class);
                break;
            case GCMIntentService.TYPE_CHAT_CLIENTE:
                iLoad = new Intent(MainActivity.this, MensajesclientesActivity.class);
                break;
            default:
                iLoad = new Intent(MainActivity.this, DashboardActivity.class);
                break;
        }
        // finish() only marks this screen to close, so the next screen still starts and this one
        // drops out of the back stack.
        finish();
        startActivity(iLoad);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so result_status is written in the background and read only after it finishes.
     */
    public class asyncSessionVerify extends AsyncTask<Void, Integer, Void> {

        /**
         * Stays 0 if the request never sets a value, which leads to the no-permission branch.
         */
        private int result_status = 0;

        protected void onPreExecute() {
            text_conectando.setText("Verificando permisos de acceso...");
            text_conectando.setTextColor(Color.parseColor("#c0c0c0"));
            // The services start before the result is known, whatever the verification later
            // returns.
            servicesStarted();
        }

        @Override
        protected void onPostExecute(Void result) {
            registerGoogleUser(MainActivity.this);
            // Java matches case labels wherever default is placed: 1 proceeds to the target
            // screen, 2 asks for an update, and every other value, 0 included, shows the
            // no-permission message.
            switch (result_status) {
                default:
                    String deviceID = GlobalVars.getInstance().getImei(getApplicationContext());
                    text_conectando.setText("Su dispositivo no tiene permisos para conectarse con el sistema. \n (" + deviceID + ")");
                    text_conectando.setTextColor(Color.parseColor("#E20D0D"));
                    barra_progreso.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    Log.i(TAG, "Intent Load: " + activityLoad);
                    intentResolve();
                    break;
                case 2:
                    text_conectando.setText("Es necesario que actualice la aplicaci\ufffdn");
                    text_conectando.setTextColor(Color.parseColor("#E20D0D"));
                    barra_progreso.setVisibility(View.INVISIBLE);
                    showUpdateAppDialog();
                    break;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The network request runs here because it must stay off the UI thread.
            HttpRequestHelper REQUEST = new HttpRequestHelper(MainActivity.this);
            result_status = REQUEST.obtenerDatosInicio();
            return null;
        }
    }
}
