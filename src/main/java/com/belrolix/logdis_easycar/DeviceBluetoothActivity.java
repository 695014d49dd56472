/*
 * Fills a list with the paired Bluetooth devices, one line of name and address each, and returns
 * the tapped device's address to the caller. The addresses list runs parallel to the shown items,
 * so a row's position indexes its address, and the placeholder row has no address.
 */
package com.belrolix.logdis_easycar;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices and returns the address of the chosen one in
 * EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class DeviceBluetoothActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private final ArrayList<String> addresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_bluetooth);
		setTitle("Dispositivos vinculados");
		// Set first so that leaving with Back, or tapping the placeholder, reports cancellation.
		setResult(Activity.RESULT_CANCELED);

		ArrayList<String> items = new ArrayList<String>();
		// Null on a device without Bluetooth, which leaves only the placeholder row.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				items.add(device.getName() + "\n" + device.getAddress());
				addresses.add(device.getAddress());
			}
		}
		if (items.isEmpty()) items.add("No hay dispositivos vinculados");

		ListView list = (ListView) findViewById(R.id.paired_devices);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards the placeholder: with no paired devices addresses is empty, so a tap at
				// position 0 is ignored.
				if (position >= addresses.size()) return;
				Intent result = new Intent();
				result.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		});
	}
}
