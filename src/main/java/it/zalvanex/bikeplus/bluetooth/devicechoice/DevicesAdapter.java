package it.zalvanex.bikeplus.bluetooth.devicechoice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.bluetooth.BluetoothSimpleDevice;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Each row shows the name and address on two lines, plus an icon for in-range or out of range.
 */
public class DevicesAdapter extends ArrayAdapter<BluetoothSimpleDevice>
{
	public DevicesAdapter(Context context, ArrayList<BluetoothSimpleDevice> devices)
	{
		super(context, R.layout.devicelist_device_row, devices);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Get the data item for this position
		BluetoothSimpleDevice device = getItem(position);
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.devicelist_device_row, parent, false);
		}
		// Lookup view for data population
		TextView deviceName = (TextView) convertView.findViewById(R.id.devicelist_device_row_lbl);
		ImageView deviceVisibility = (ImageView) convertView.findViewById(R.id.devicelist_device_row_bt_img);
		// Populate the data into the template view using the data object
		deviceName.setText(device.name + "\n" + device.macAddress);
		if (device.isVisibleInBluetoothRange) deviceVisibility.setImageResource(R.drawable.devicelist_bluetooth);
		else deviceVisibility.setImageResource(R.drawable.devicelist_bluetooth_off);

		// Hide the bluetooth icon on placeholder rows
		if (!device.name.equalsIgnoreCase(convertView.getResources().getString(R.string.devicelist_nodevicefound_message))
				&& !device.name.equalsIgnoreCase(convertView.getResources().getString(R.string.devicelist_noauthdevicefound_message)))
        {
            deviceVisibility.setVisibility(View.VISIBLE);

        }
		else
        {
            deviceVisibility.setVisibility(View.GONE);
        }

		// Return the completed view to render on screen
        return convertView;
	}
	
	public void sort()
	{
		// The null is passed on to the override, which ignores its argument.
		this.sort(null);
	}
	
	@Override
	public void sort(Comparator<? super BluetoothSimpleDevice> comparator)
	{
		// Devices in range always come first, then names in case-sensitive order within each
		// group. For example, a visible "Bike+B" sorts before a hidden "Bike+A", and "BikePlus 2"
		// sorts before "Bikeplus 1" because 'P' < 'p'.
		super.sort(new Comparator<BluetoothSimpleDevice>()
		{
			
			@Override
			public int compare(BluetoothSimpleDevice lhs, BluetoothSimpleDevice rhs)
			{
				int result = 0;
				
				if (lhs.isVisibleInBluetoothRange && rhs.isVisibleInBluetoothRange) //both devices are visible in bluetooth range
				{
					result = lhs.name.compareTo(rhs.name);
				}
				else if (!lhs.isVisibleInBluetoothRange && !rhs.isVisibleInBluetoothRange) //both devices are not visible in bluetooth range
				{
					result = lhs.name.compareTo(rhs.name);
				}
				else if (lhs.isVisibleInBluetoothRange)
					result = -1;
				else
					result = 1;
				
				return result;
			}
		});
	}
}
