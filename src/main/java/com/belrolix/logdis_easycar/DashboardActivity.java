/*
 * Main menu: a grid of nine icon-and-text cells, each opening one feature screen when tapped.
 * menu_text and menu_icon are parallel arrays handed to GridviewItemsAdapter, and onItemClick maps
 * the tapped position to a target activity, so all three must keep the same order. The screen also
 * keeps the sensor icons current. It exposes a static flag telling whether it is in the
 * foreground.
 */
package com.belrolix.logdis_easycar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.belrolix.services.TaxipagoApplication;
import com.belrolix.util.GridviewItemsAdapter;

public class DashboardActivity extends Activity
        implements AdapterView.OnItemClickListener {

    private String TAG = "DASHBOARD_ACTIVITY";
    private GridView menu;

    /**
     * Cell labels. Index i pairs with menu_icon[i] and with case i in onItemClick.
     */
    private String[] menu_text = {
            "Estados",
            "Carrera",
            "Ofertas",
            "Servicios",
            "Historial",
            "Mapa",
            "Chat",
            "Config",
            "Ayuda"
    };


    /**
     * Icons, matched index for index with menu_text.
     */
    private Integer[] menu_icon = {
            R.drawable.ic_dash_hammer,
            R.drawable.ic_dash_car,
            R.drawable.ic_dash_list,
            R.drawable.ic_dash_cola,
            R.drawable.ic_dash_folder,
            R.drawable.ic_dash_map,
            R.drawable.ic_dash_chat,
            R.drawable.ic_dash_config,
            R.drawable.ic_dash_help
    };
    /**
     * Static, so all instances share it. It is set true in onCreate, onStart and onResume and
     * false in onPause and onStop.
     */
    private static boolean active = false;
    ImageButton gps_sensor;
    ImageButton network_sensor;
    ImageButton print_sensor;
    ImageButton status_sensor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        menu = (GridView) findViewById(R.id.gridMenu);
        // The activity itself handles taps, through onItemClick.
        menu.setOnItemClickListener(this);
        menu.setAdapter(new GridviewItemsAdapter(
                this,
                R.layout.gridview_image_text,
                R.id.cell_image,
                R.id.cell_label,
                menu_icon,
                menu_text
        ));
        Log.i(TAG, "Dashboard iniciado");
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch(position){
            case 0:
                Intent iEstados = new Intent(DashboardActivity.this, EstadosActivity.class);
                startActivity(iEstados);
                break;
            case 1:
                Intent iCarreras = new Intent(DashboardActivity.this, CarrerasActivity.class);
                startActivity(iCarreras);
                break;
            case 2:
                Intent iOfertas = new Intent(DashboardActivity.this, OfertasActivity.class);
                startActivity(iOfertas);
                break;
            case 3:
                Intent iCola = new Intent(DashboardActivity.this, ColaActivity.class);
                startActivity(iCola);
                break;
            case 4:
                Intent iHistorial = new Intent(DashboardActivity.this, HistorialActivity.class);
                startActivity(iHistorial);
                break;
            case 5:
                Intent iMap = new Intent(DashboardActivity.this, MapaActivity.class);
                startActivity(iMap);
                break;
            case 6:
                Intent iChat = new Intent(DashboardActivity.this, ChatActivity.class);
                startActivity(iChat);
                break;
            case 7:
                Intent iConfig = new Intent(DashboardActivity.this, ConfiguracionActivity.class);
                startActivity(iConfig);
                break;
            case 8:
                    Intent iHelp = new Intent(DashboardActivity.this, ManualActivity.class);
                    startActivity(iHelp);
                    break;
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
        ((TaxipagoApplication) getApplication())
                .sensorManager(DashboardActivity.this, gps_sensor,network_sensor, print_sensor, status_sensor);

        // Must stay paired with the unregister call in onPause, because unregistering a receiver
        // that is not registered throws.
        registerReceiver(broadcastReceiver, new IntentFilter("apanbla.com.admin.sensor"));

        // A launching intent carrying the finishApplication extra closes the menu as soon as it
        // resumes.
        if (getIntent().hasExtra("finishApplication")) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause as well as on stop, so activityIsOpen reports false as soon as this
        // screen loses the foreground.
        active = false;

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
