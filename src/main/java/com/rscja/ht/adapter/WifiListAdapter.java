package com.rscja.ht.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.rscja.ht.R;
import com.rscja.ht.net.WifiAdmin;

import java.util.List;

/**
 * One row per access point of a Wi-Fi scan: name, signal, BSSID and security.
 */
public class WifiListAdapter extends BaseListAdapter<ScanResult> {

	public WifiListAdapter(Context context, List<ScanResult> items, int layoutId) {
		super(context, items, layoutId);
	}

	@Override
	public void bindItem(ViewHolder holder, ScanResult item, int position) {
		holder.setText(R.id.tvSsid, item.SSID);
		holder.setText(R.id.tvLevel, item.level + " dBm");
		holder.setText(R.id.tvBssid, item.BSSID);
		holder.setText(R.id.tvSecurity, WifiAdmin.getSecurityLabel(item.capabilities));
	}
}
