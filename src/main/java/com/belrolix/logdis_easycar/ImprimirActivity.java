/*
 * Shows the text from GlobalVars.PRINT_OUTPUT and sends it to a Bluetooth printer through
 * BluetoothService. onCreate builds the service around HandlerBT, then either connects to the
 * printer address stored in GlobalVars or asks the user to enable Bluetooth. The service reports
 * state changes, device names and toasts back as messages to HandlerBT, which enables or disables
 * the connect and print buttons and switches the print sensor icon. onResume and onPause register
 * and unregister the sensor broadcast receiver as a pair, and onDestroy stops the service.
 */
package com.belrolix.logdis_easycar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrolix.services.BluetoothService;
import com.belrolix.services.TaxipagoApplication;

public class ImprimirActivity extends Activity {

    private String TAG = "IMPRIMIR_ACTIVITY";
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    /**
     * Each instance creates its own in onCreate and stops it in onDestroy.
     */
    private BluetoothService BLUETOOTH_SERVICE = null;

    /**
     * Only this request code has a branch in onActivityResult; REQUEST_ENABLE_BT is passed with
     * the system enable request from noBluetooth.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    public static final int STATE_NONE = 0;
    private BluetoothAdapter BLUETOOTH_ADAPTER = null;
    private AlertDialog bluetoothDialog = null;

    boolean conectado = false;
    private String mConnectedDeviceName = null;
    int bytesIn = 0;
    byte[] readBuf = new byte[100];
    protected BluetoothSocket mySocket = null;
    TextView printer_output;
    TextView connect_status;
    String strTempIn;
    Button imprimir_btn;
    Button conexion_btn;
    ImageButton gps_sensor;
    ImageButton status_sensor;
    ImageButton print_sensor;
    ImageButton network_sensor;

    /**
     * HandlerBT dispatches on msg.what using these values.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imprimir);

        imprimir_btn = (Button) findViewById(R.id.btn_imprimir);
        conexion_btn = (Button) findViewById(R.id.btn_conectar);
        printer_output = (TextView) findViewById(R.id.print_output);
        connect_status = (TextView) findViewById(R.id.status_output);

        // The service is created before the adapter checks, so it is non-null when the NO button,
        // onResume and onDestroy reach it.
        BLUETOOTH_SERVICE = new BluetoothService(this, HandlerBT);
        BLUETOOTH_ADAPTER = BluetoothAdapter.getDefaultAdapter();

        conexion_btn.setOnClickListener(conexion_button);
        imprimir_btn.setOnClickListener(printer_button);

        printer_output.setText(GlobalVars.PRINT_OUTPUT);

        //Image sensors
        gps_sensor = (ImageButton) findViewById(R.id.gps_sensor);
        status_sensor = (ImageButton) findViewById(R.id.status_sensor);
        print_sensor = (ImageButton) findViewById(R.id.print_sensor);
        network_sensor = (ImageButton) findViewById(R.id.network_sensor);
        // getDefaultAdapter returns null on a device without Bluetooth, so both a missing and a
        // disabled adapter lead to the dialog; only an enabled adapter connects right away.
        if (BLUETOOTH_ADAPTER != null) {
            if (!BLUETOOTH_ADAPTER.isEnabled()) {
                noBluetooth();
            } else {
                conectar();
            }
        } else {
            noBluetooth();
        }
    }

    View.OnClickListener conexion_button = new View.OnClickListener() {
        public void onClick(View v) {
            // The state is read again for the second check, so a click while already connected
            // restarts the service instead of connecting.
            if (getConnectionStatus() == STATE_NONE) {
                conectar();
            }
            if (getConnectionStatus() == BluetoothService.STATE_CONNECTED) {
                BLUETOOTH_SERVICE.stop();
                BLUETOOTH_SERVICE.start();
            }
        }
    };

    /**
     * Reads the printer MAC address from GlobalVars and hands that device to the service, which
     * reports progress through HandlerBT; BLUETOOTH_ADAPTER must be non-null here.
     */
    public void conectar() {
        String address = GlobalVars.getInstance().getPrinterMacDevice(this);
        BluetoothDevice device = BLUETOOTH_ADAPTER.getRemoteDevice(address);
        BLUETOOTH_SERVICE.connect(device);
    }

    /**
     * Each call logs the state it returns, so every check made by conexion_button shows up in the
     * log.
     */
    public int getConnectionStatus() {
        int status = BLUETOOTH_SERVICE.getState();
        Log.i(TAG, "Estado: " + status);
        return status;
    }

    View.OnClickListener printer_button = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i(TAG, "Imprimiendo...");
            // The screen text is framed by two newlines on each side, so "Hola" is sent as
            // "\n\nHola\n\n"; getBytes() with no argument encodes in the platform default charset.
            String TextEscrito = "\n\n";
            TextEscrito = TextEscrito + printer_output.getText().toString();
            TextEscrito = TextEscrito + "\n\n";
            byte[] ArrayEnvio = TextEscrito.getBytes();
            BLUETOOTH_SERVICE.write(ArrayEnvio);
        }
    };

    /**
     * The dialog cannot be dismissed without a choice. SI asks the system to enable Bluetooth,
     * with request code REQUEST_ENABLE_BT. NO stops the service and closes the screen. While the
     * dialog is showing, a second call shows no other.
     */
    public void noBluetooth() {
        // Stops a second dialog from stacking when onCreate and onResume both find Bluetooth
        // disabled.
        if (bluetoothDialog != null && bluetoothDialog.isShowing()) return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Importante!")
                .setMessage("El bluetoth se encuentra desactivado, desea activarlo para continuar?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (BLUETOOTH_SERVICE != null) BLUETOOTH_SERVICE.stop();
                        finish();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        bluetoothDialog = alertDialog;
    }

    /**
     * Unlike onCreate, a null adapter here shows nothing; only an adapter that exists but is
     * disabled triggers the dialog.
     */
    public void bluetoothVerification() {
        if (BLUETOOTH_ADAPTER != null) {
            if (!BLUETOOTH_ADAPTER.isEnabled()) {
                noBluetooth();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        ((TaxipagoApplication) getApplication()).sensorManager(this, gps_sensor, network_sensor, print_sensor, status_sensor);
        // The receiver must stay registered only between onResume and onPause, because onPause
        // unregisters it unconditionally.
        registerReceiver(broadcastReceiver, new IntentFilter("apanbla.com.admin.sensor"));
        bluetoothVerification();
        if (BLUETOOTH_SERVICE != null) {
            // An idle service is restarted each time the screen comes back to the front, after the
            // enable dialog may have been shown.
            if (BLUETOOTH_SERVICE.getState() == STATE_NONE) {
                BLUETOOTH_SERVICE.start();
            }
        }
        // An intent carrying the finishApplication extra closes this screen as soon as it resumes.
        if (getIntent().hasExtra("finishApplication")) {
            finish();
        }
    }

    public void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    public void onDestroy() {
        super.onDestroy();
        if (BLUETOOTH_SERVICE != null) {
            BLUETOOTH_SERVICE.stop();
        }
    }

    /**
     * Forwards each sensor broadcast to the application object, which updates the four sensor
     * icons.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((TaxipagoApplication) getApplication()).sensorBroadcastManager(context, intent, gps_sensor, network_sensor, print_sensor, status_sensor);
        }
    };

    /**
     * Built with the no-argument Handler constructor during activity construction, so messages are
     * handled on the main thread and may touch the views.
     */
    @SuppressLint("HandlerLeak")
    private Handler HandlerBT = new Handler() {
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        // Once connected, connecting again is blocked and printing is allowed.
                        case BluetoothService.STATE_CONNECTED:
                            Log.i(TAG, "STATE_CONNECTED" + msg.arg1);
                            conexion_btn.setEnabled(false);
                            imprimir_btn.setEnabled(true);
                            print_sensor.setImageResource(R.drawable.device_bluetooth_on);
                            break;
                        case BluetoothService.STATE_CONNECTING:
                            Log.i(TAG, "STATE_CONNECTING: " + msg.arg1);
                            connect_status.setText("Conectando...");
                            conexion_btn.setEnabled(false);
                            imprimir_btn.setEnabled(false);
                            print_sensor.setImageResource(R.drawable.device_bluetooth_off);
                            break;
                        case BluetoothService.STATE_LISTEN:
                            Log.i(TAG, "STATE_LISTEN" + msg.arg1);
                            // A listening state is not kept; the service is stopped as soon as it
                            // reports it.
                            BLUETOOTH_SERVICE.stop();
                            break;
                        // STATE_NONE re-enables the connect button so the user can retry.
                        case STATE_NONE:
                            Log.e(TAG, "STATE_NONE" + msg.arg1);
                            conexion_btn.setEnabled(true);
                            imprimir_btn.setEnabled(false);
                            print_sensor.setImageResource(R.drawable.device_bluetooth_off);
                            break;
                    }
                    break;
                // Incoming data is only logged, and only when arg1 reports a positive byte count.
                case MESSAGE_READ:
                    Log.i(TAG, "Todo: " + msg);
                    int total_bytes = msg.arg1;
                    String readMessage = (String) msg.obj;
                    if (total_bytes > 0) {
                        Log.i(TAG, "total bytes: " + total_bytes + " String: " + readMessage);
                    }
                    break;
                // The device name arrives separately from the connected state and also enables the
                // print button.
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    connect_status.setText("Conectado a: " + mConnectedDeviceName);
                    imprimir_btn.setEnabled(true);
                    break;
                // A toast message is handled as a failure: connect is re-enabled, print disabled,
                // and the message text shown as the status.
                case MESSAGE_TOAST:
                    conexion_btn.setEnabled(true);
                    imprimir_btn.setEnabled(false);
                    connect_status.setText(msg.getData().getString(TOAST));
                    break;
            }
        }
    };

    /**
     * Only REQUEST_CONNECT_DEVICE is handled; on RESULT_OK it connects to the address held in the
     * literal below, and any other code or result does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                Log.i(TAG, "REQUEST_CONNECT_DEVICE");
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG, "REQUEST_CONNECT_DEVICE_OK");
                    // Get the device MAC address
                    String address = "PRINTER_MAC_ADDRESS";
                    BluetoothDevice device = BLUETOOTH_ADAPTER.getRemoteDevice(address);
                    BLUETOOTH_SERVICE.connect(device);
                }
        }
    }
}
