/*
 * Lists the queued rides stored in the CARRERAS table and lets the driver delete one by
 * long-pressing its row. On each resume, the list is rebuilt from the database, the activity binds
 * to CarrerasService, and it registers a receiver that refreshes the four sensor icons. onPause
 * undoes the binding and the receiver. A delete runs from the list row to a confirmation dialog,
 * then removes the row, reloads the list, sends a reset message through the bound Messenger and
 * finally stores the device status as available. The static active flag lets other code ask
 * whether this screen is in the foreground.
 */
package com.belrolix.logdis_easycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.belrolix.services.CarrerasService;
import com.belrolix.services.TaxipagoApplication;
import com.belrolix.util.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ColaActivity extends Activity {


    private String TAG = "COLA_ACTIVITY";
    private boolean debug = false;

    /**
     * Built from the service binder in onServiceConnected and cleared on disconnect. It is only
     * used while mBound is true.
     */
    Messenger messenger = null;
    boolean mBound = false;
    /**
     * Static, so every instance shares it. It is set true in onCreate, onStart and onResume, set
     * false in onPause and onStop, and read through activityIsOpen.
     */
    private static boolean active = false;

    /**
     * Backing list of the adapter built in setAdapterItems. A row's position in the ListView is
     * its index here, and the long-press handler relies on that.
     */
    ArrayList<HashMap<String, String>> itemsArray = new ArrayList<HashMap<String, String>>();
    /**
     * Row picked by the most recent long press.
     */
    HashMap<String, String> itemSelect;

    ListView lista_items;
    ImageButton gps_sensor;
    ImageButton network_sensor;
    ImageButton print_sensor;
    ImageButton status_sensor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cola);
        debug = GlobalVars.DEBUG_STATUS;
        if (debug) Log.i(TAG, "Activity iniciado");

        lista_items = (ListView) findViewById(R.id.listaItems);

        gps_sensor  = (ImageButton) findViewById(R.id.gps_sensor);
        status_sensor  = (ImageButton) findViewById(R.id.status_sensor);
        print_sensor  = (ImageButton) findViewById(R.id.print_sensor);
        network_sensor  = (ImageButton) findViewById(R.id.network_sensor);

        active = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Reads every CARRERAS row into a map with the keys id, cliente and estado, then rebuilds the
     * adapter. Cursor columns follow the order of campos, so index 0 is ID_CARRERA, 1 is CLIENTE
     * and 2 is ESTADO.
     */
    public void cargarServicios(){
        if (debug) Log.i(TAG, "Verificando carreras");
        // Reloaded on every resume, so start from an empty list
        itemsArray.clear();
        DataBaseHelper db = new DataBaseHelper(getApplicationContext());
        db.open();
        String[] campos = new String[]{
                "ID_CARRERA",
                "CLIENTE",
                "ESTADO"
        };
        Cursor c = db.query("CARRERAS", campos, null, null, null, null, null);
        if (c.moveToFirst()){
            do{
                HashMap<String, String> item = new HashMap<String, String>();

                // ESTADO is used directly as an index into CarrerasService.CARRERA_LABEL_STATUS,
                // so it must lie inside that array. The client name is shown only when the status
                // is above 1: status 1 shows "---", while status 2 shows the stored CLIENTE.
                int id_label = c.getInt(2);
                String estado_label = CarrerasService.CARRERA_LABEL_STATUS[id_label];
                String cliente_label = "---";
                if (id_label > 1)
                    cliente_label = c.getString(1);

                item.put("id", c.getString(0));
                item.put("cliente", cliente_label);
                item.put("estado", estado_label);

                itemsArray.add(item);

            }while (c.moveToNext());
        }
        c.close();
        // The rows were already copied into itemsArray, so the cursor can be closed before the
        // adapter is built. The database is closed afterwards.
        setAdapterItems();
        db.close();
    }

    /**
     * With no rows, a single placeholder row is shown using rowslist and only the "cliente" key,
     * and the long-press action is removed.
     */
    public void setAdapterItems(){
        if (itemsArray.size() > 0) {
            ListAdapter listadoAdapter = new SimpleAdapter(
                    this,
                    itemsArray,
                    R.layout.rowslist2,
                    new String[]{"id", "cliente", "estado"},
                    new int[]{R.id.id, R.id.label, R.id.status}
            );

            lista_items.setAdapter(listadoAdapter);
            // Long press is wired only when real rows exist, so the placeholder row never reaches
            // the delete dialog.
            setActionsList();
        }else{
            ArrayList<HashMap<String, String>> itemsDefault = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("id","0");
            item.put("cliente","No existen carreras en cola");

            itemsDefault.add(item);
            ListAdapter listadoAdapter = new SimpleAdapter(
                    this,
                    itemsDefault,
                    R.layout.rowslist,
                    new String[]{"cliente"},
                    new int[]{R.id.oferta }
            );

            lista_items.setAdapter(listadoAdapter);
            lista_items.setOnItemLongClickListener(null);
        }
    }

    /**
     * Installs the long-press handler, which maps a row to its ride id and opens the confirmation
     * dialog.
     */
    public void setActionsList(){
        lista_items.setLongClickable(true);
        lista_items.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Log.i(TAG, "Opci\ufffdn presionada");

                itemSelect = itemsArray.get(position);

                String str_id = itemSelect.get("id");
                Log.i(TAG, "Data select: " + str_id);

                int id_carrera_delete = 0;
                try{
                    // An id that does not parse as an int shows an error dialog instead of the
                    // delete dialog.
                    id_carrera_delete = Integer.parseInt(str_id);
                    ColaActivity.this.openDeleteDialog(id_carrera_delete);

                }catch(NumberFormatException ex){
                    DialogHelper.getInstance()
                            .alertDialog(ColaActivity.this, "Eliminar servicio", "No fue posible eliminar el servicio");
                }

                // Returning false leaves the long press unconsumed by this listener.
                return false;
            }
        });
    }

    /**
     * The id is final so the positive-button listener can capture it. setCancelable(false) stops
     * the back key or an outside tap from closing the dialog, so the driver must choose a button.
     * Cancelar just closes the dialog.
     */
    public void openDeleteDialog(final int id_carrera_delete){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("Eliminar");
        builder.setMessage("Est\ufffd seguro de querer eliminar este servicio, pude ser penalizado por est\ufffd acci\ufffdn?");
        builder.setCancelable(false);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo, int id) {
                eliminarCarrera(id_carrera_delete);
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo, int id) {

            }
        });
        builder.show();
    }

    /**
     * Deletes the row, reloads the list and then asks the service to reset the meter. If the
     * service is not bound yet, only a toast is shown.
     */
    public void eliminarCarrera(int id_carrera){
        DataBaseHelper db  = new DataBaseHelper(getApplicationContext());
        db.open();
        // The where clause is built by joining the int id onto the column name, e.g. id 7 gives
        // ID_CARRERA=7.
        db.delete("CARRERAS", "ID_CARRERA" + "=" + id_carrera, null);
        db.close();
        // Reloading right after the delete drops the row from the list, or shows the placeholder
        // row if it was the last one.
        cargarServicios();

        if (mBound) {
            // The message carries ACTION_RESET_TAXIMETRO as its what code and
            // MEDICION_OPCION_DETENER under the key opcion in its data bundle.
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
        } else {
            Log.e(TAG, "Falla de comunicaci\ufffdn con el Servicio de Carreras : iniciarMetodosCobro");
            Toast.makeText(getApplicationContext(), "Ocurri\ufffd un error, intentelo nuevamente", Toast.LENGTH_LONG).show();
        }
        // Runs after both branches, so the device is stored as available whether or not the reset
        // message was sent.
        GlobalVars.getInstance().setDeviceStatus(getApplicationContext(), EstadosActivity.DEVICE_STATUS_DISPONIBLE);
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
        // Rebuilds the list on every resume, so it matches the table each time the screen comes
        // back.
        cargarServicios();
        Intent intent = new Intent(this, CarrerasService.class);
        // The service is bound on each resume and unbound in onPause. mBound stays false until
        // onServiceConnected runs asynchronously, so a delete made before then only shows the
        // error toast.
        bindService(intent, this.conn, Context.BIND_AUTO_CREATE);

        ((TaxipagoApplication) getApplication())
                .sensorManager(ColaActivity.this, gps_sensor,network_sensor, print_sensor, status_sensor);

        // Must stay paired with the unregister call in onPause, because unregistering a receiver
        // that is not registered throws.
        registerReceiver(broadcastReceiver, new IntentFilter("apanbla.com.admin.sensor"));

        // If the launching intent carries the finishApplication extra, the screen closes as soon
        // as it resumes.
        if (getIntent().hasExtra("finishApplication")) {
            finish();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        active = false;
        unbindService(this.conn);
        // unbindService does not trigger onServiceDisconnected, so the flag is cleared here to
        // keep eliminarCarrera from using the released Messenger.
        mBound = false;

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

    /**
     * Tracks the binding. The service's binder is wrapped in a Messenger for one-way messages to
     * CarrerasService.
     */
    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            messenger = new Messenger(service);
            mBound = true;
        }
        public void onServiceDisconnected(ComponentName className) {
            messenger = null;
            mBound = false;
        }
    };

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
