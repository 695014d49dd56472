/*
 * Settings screen that shows the stored Bluetooth printer address and lets the driver pick a
 * printer or meter device through DeviceBluetoothActivity. onCreate checks the Bluetooth adapter
 * and shows the current printer address. Picked addresses come back in onActivityResult, where
 * only the printer address is saved through GlobalVars. As on the other screens, the sensor icons
 * are refreshed on resume and by a receiver that is registered only between onResume and onPause.
 */
package com.belrolix.logdis_easycar;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrolix.services.BluetoothHelper;
import com.belrolix.services.TaxipagoApplication;

public class ConfiguracionActivity extends Activity {

    private String TAG = "CONFIGURACION_ACTIVITY";
    /**
     * Static, so it is shared by all instances and replaced every time startBluetooth runs.
     */
    private static BluetoothHelper BLUETOOTH_SERVICE = null;
    private BluetoothAdapter BLUETOOTH_ADAPTER = null;

    /**
     * Request codes that tell onActivityResult which picker replied. Both pickers launch the same
     * activity.
     */
    private static final int REQUEST_CONNECT_PRINTER_DEVICE = 1;
    private static final int REQUEST_CONNECT_TAXIMETRO_DEVICE = 2;

    TextView impresora_value;
    ImageButton impresora_btn;

    ImageButton gps_sensor;
    ImageButton network_sensor;
    ImageButton print_sensor;
    ImageButton status_sensor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracion);

        impresora_value = (TextView)findViewById(R.id.value_impresora);
        impresora_btn = (ImageButton)findViewById(R.id.select_impresora_btn);
        startBluetooth();
        // When the stored address is empty, the label shows the fixed text No asignado instead.
        String current_mac_printer = GlobalVars.getInstance().getPrinterMacDevice(this);
        if ("".equals(current_mac_printer)) current_mac_printer = "No asignado";
        impresora_value.setText(current_mac_printer);

        gps_sensor  = (ImageButton) findViewById(R.id.gps_sensor);
        status_sensor  = (ImageButton) findViewById(R.id.status_sensor);
        print_sensor  = (ImageButton) findViewById(R.id.print_sensor);
        network_sensor  = (ImageButton) findViewById(R.id.network_sensor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /***********************************
     BLUETOOTH METHODS
     *************************************/

    public void startBluetooth(){
        // Sets the shared BluetoothHelper.BLUETOOTH_ENABLED flag, which is true only when a
        // default adapter exists and is switched on. getDefaultAdapter returns null on a device
        // without Bluetooth. That case and a disabled adapter both go to
        // BluetoothHelper.noBluetooth along with the new helper.
        BLUETOOTH_SERVICE = new BluetoothHelper(this);

        BLUETOOTH_ADAPTER = BluetoothAdapter.getDefaultAdapter();
        if (BLUETOOTH_ADAPTER != null) {
            if (BLUETOOTH_ADAPTER.isEnabled())
                BluetoothHelper.BLUETOOTH_ENABLED = true;
            else {
                BluetoothHelper.BLUETOOTH_ENABLED = false;
                BluetoothHelper.noBluetooth(this, BLUETOOTH_SERVICE);
            }
        } else {
            BluetoothHelper.BLUETOOTH_ENABLED = false;
            BluetoothHelper.noBluetooth(this, BLUETOOTH_SERVICE);
        }
    }

    /**
     * Opens the device picker for the printer. The reply arrives in onActivityResult under
     * REQUEST_CONNECT_PRINTER_DEVICE.
     */
    public void selectBluetoothPrinter(View v) {
        Intent serverIntent = new Intent(this, DeviceBluetoothActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_PRINTER_DEVICE);
    }

    public void selectBluetoothTaximetro(View v) {
        Intent serverIntent = new Intent(this, DeviceBluetoothActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_TAXIMETRO_DEVICE);
    }
    /**
     * Any result other than RESULT_OK, such as a cancelled picker, leaves the label and the stored
     * address unchanged. A printer address is both shown and saved, while a meter address is only
     * logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String address;

        switch (requestCode) {
            case REQUEST_CONNECT_PRINTER_DEVICE:
                    if (resultCode == Activity.RESULT_OK) {
                        address = data.getExtras().getString(DeviceBluetoothActivity.EXTRA_DEVICE_ADDRESS);
                        impresora_value.setText(address);
                        GlobalVars.getInstance().setPrinterMacDevice(this, address);
                    }
                break;
            case REQUEST_CONNECT_TAXIMETRO_DEVICE:
                    if (resultCode == Activity.RESULT_OK) {
                        address = data.getExtras().getString(DeviceBluetoothActivity.EXTRA_DEVICE_ADDRESS);
                        Log.i(TAG, address);
                    }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((TaxipagoApplication) getApplication())
                .sensorManager(ConfiguracionActivity.this, gps_sensor,network_sensor, print_sensor, status_sensor);

        // Must stay paired with the unregister call in onPause. A finishApplication extra in the
        // launch intent closes the screen right after it resumes.
        registerReceiver(broadcastReceiver, new IntentFilter("apanbla.com.admin.sensor"));

        if (getIntent().hasExtra("finishApplication")) {
            finish();
        }
    }
    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Hands each sensor broadcast to the application object so it can update the four icon
     * buttons.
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
