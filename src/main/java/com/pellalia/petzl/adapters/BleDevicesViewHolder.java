/*
 * Holds one device row's name and address views. A tap anywhere on the row is reported, with the
 * row's current adapter position, to the OnViewClickListener passed in.
 */
package com.pellalia.petzl.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pellalia.petzl.R;

public class BleDevicesViewHolder extends RecyclerView.ViewHolder {

    private OnViewClickListener mListener;
    private TextView mDeviceNameTV;
    private TextView mDeviceAddressTV;

    public interface OnViewClickListener {
        void onViewClick(final View view, int position);
    }

    public BleDevicesViewHolder(final View itemView, final OnViewClickListener listener){
        super(itemView);
        this.mListener = listener;
        mDeviceNameTV = (TextView) itemView.findViewById(R.id.tv_device_name);
        mDeviceAddressTV = (TextView) itemView.findViewById(R.id.tv_device_address);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final  View view) {

                if(mListener == null){
                    return;
                }
                // The position is read when tapped, not when bound, so it stays correct after the
                // holder is rebound to another row.
                mListener.onViewClick(view, getPosition());
            }
        });
    }

    public void setDeviceName(final String deviceName){
        // Every name gets a fixed prefix; a null name shows the prefix followed by n/a.
        String shownName = "PETZL_";
        if(deviceName == null){
            shownName += "n/a";
        }else{
            shownName += deviceName;
        }
        mDeviceNameTV.setText(shownName);
    }

    public void setDeviceAddress(final String deviceAddress){
        mDeviceAddressTV.setText(deviceAddress);
    }
}
