/*
 * Lists Bluetooth devices in a RecyclerView, one row per device showing its name and address
 * through BleDevicesViewHolder. A row tap goes from the holder to the shared mClickListener, then
 * on to the OnRecyclerItemClicked given at construction, together with the row position. The
 * name-matching helpers let callers skip devices already shown.
 */
package com.pellalia.petzl.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellalia.petzl.R;

import java.util.ArrayList;

public class BleDevicesListAdapter extends RecyclerView.Adapter<BleDevicesViewHolder>
{
    /**
     * Kept by reference from the constructor; binding and counting read it directly.
     */
    private ArrayList<BluetoothDevice> mBleDevices;
    private OnRecyclerItemClicked mListener;

    /**
     * Matches by name, ignoring case. A device without a name matches nothing. hasDevice below
     * does the same check.
     */
    public boolean hasAlreadyDeviceName(BluetoothDevice deviceToFind){
        for (BluetoothDevice current: this.mBleDevices){
            if (current.getName() != null && current.getName().equalsIgnoreCase(deviceToFind.getName())){
                return true;
            }
        }
        return false;
    }

    public interface OnRecyclerItemClicked {
        void onItemClicked(final View v, int position);
    }

    public BleDevicesListAdapter(final ArrayList<BluetoothDevice> devices,
                                 final OnRecyclerItemClicked listener){
        this.mBleDevices = devices;
        this.mListener = listener;
    }

    /**
     * One bridge shared by all holders. With no outer listener set, taps are dropped.
     */
    private BleDevicesViewHolder.OnViewClickListener mClickListener = new BleDevicesViewHolder.OnViewClickListener() {
        @Override
        public void onViewClick(final View itemView, final int position) {
            if(mListener == null){
                return;
            }
            mListener.onItemClicked(itemView, position);
        }
    };

    @Override
    public BleDevicesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.list_item_ble_device, parent, false);
        return new BleDevicesViewHolder(itemView, mClickListener);
    }

    @Override
    public void onBindViewHolder(BleDevicesViewHolder holder, int position) {
        final BluetoothDevice device = this.mBleDevices.get(position);
        // The holder adds its own prefix and handles a null name.
        holder.setDeviceName(device.getName());
        holder.setDeviceAddress(device.getAddress());
    }

    @Override
    public int getItemCount() {
        return this.mBleDevices.size();
    }

    /**
     * A deviceToFind with no name also matches nothing, since equalsIgnoreCase(null) is false.
     * Addresses are not compared, so two devices sharing a name count as one.
     */
    public boolean hasDevice(final BluetoothDevice deviceToFind){
        for(BluetoothDevice currentDevice: this.mBleDevices){
            if(currentDevice.getName() != null && currentDevice.getName().equalsIgnoreCase(deviceToFind.getName())){
                return true;
            }
        }
        return false;
    }
}
