/*
 * Lists nearby door-access Bluetooth devices for a ListView, strongest signal first. Scan results
 * arrive one at a time through addDevice, which drops entries without a 17-character address and
 * any address already seen, then re-sorts and refreshes. The devices list and the deviceAddresses
 * map are kept in step: the map works as a set of addresses already shown, and clearDevices
 * empties both so a new scan can add the same devices again.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.ipjh.doorAccessBt.ZKLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DoorAccessNearbyDeviceAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<ZKBluetoothDevice> devices;
    /**
     * Used as a set of addresses; only the keys matter, and addDevice always stores 1 as the
     * value.
     */
    private HashMap<String, Integer> deviceAddresses;
    private int selectedIndex;

    public DoorAccessNearbyDeviceAdapter(Context context){
        if (devices == null) {
            devices = new ArrayList<>();
        }
        deviceAddresses = new HashMap<>();
        inflater = LayoutInflater.from(context);
        selectedIndex = -1;
        this.context = context;
    }


    private void sortBySignal() {
        // Sorts by descending RSSI: for -70 and -40, compare returns -40 - (-70) = 30, so the -40
        // device comes first.
        Collections.sort(devices, new Comparator<ZKBluetoothDevice>() {
            @Override
            public int compare(ZKBluetoothDevice usbDeviceDetails, ZKBluetoothDevice usbDeviceDetails2) {
                return (usbDeviceDetails2.getRssi() - usbDeviceDetails.getRssi());
            }
        });
    }

    public void addDevice(ZKBluetoothDevice device) {
        ZKLog.logVerbose("DoorAccessNearbyDeviceAdapter ","add Device   "+device.getAddress());
        // only accept full MAC addresses (17 characters)
        if(device.getAddress() == null || device.getAddress().trim().length() != 17){
            return;
        }

        // A device reported again before clearDevices is ignored, so its first signal reading is
        // the one used for ordering.
        if (deviceAddresses.containsKey(device.getAddress())) {
            return;
        }
        devices.add(device);
        deviceAddresses.put(device.getAddress(), 1);
        // The whole list is re-sorted after each addition so the new device lands in signal order
        // before the view refreshes.
        sortBySignal();
        notifyDataSetChanged();
    }
    public void clearDevices(){
        devices.clear();
        deviceAddresses.clear();
        notifyDataSetChanged();
    }
    public List<ZKBluetoothDevice> getDevices(){
        if(devices != null) return devices;
        return null;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null instead of throwing.
        if(devices.size() > position) {
            return devices.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Reuses a recycled row when one is given; the holder stored in its tag avoids looking up
        // its views again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_single_item_bt_device, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ZKBluetoothDevice device = devices.get(position);
        // A device with no name shows an empty name rather than the recycled row's old one.
        if (device.getName() != null) {
            holder.nameText.setText(device.getName());
        } else {
            holder.nameText.setText("");
        }
        // Every row shows the same unlock icon whatever the device.
        holder.icon.setImageResource(R.drawable.icn_unlock_green);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    static class ViewHolder {
        TextView nameText;
        ImageView icon;
        public ViewHolder(View view) {
            icon =  view.findViewById(R.id.iv_device_icon);
            nameText = view.findViewById(R.id.tv_device_name);
        }
    }
}
