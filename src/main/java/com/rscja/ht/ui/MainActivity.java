/*
 * Fills the shared modules list from the "ModuleIds" setting and redraws the grid through the
 * adapter that wraps that same list. A tap launches the entry at the tapped position, while title
 * taps and back presses are passed to UIHelper. The list is rebuilt when a result arrives for
 * request code 0.
 */
package com.rscja.ht.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.adapter.AppGridAdapter;
import com.rscja.ht.model.ModuleEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The module launcher: shows the modules stored in the "ModuleIds" setting in a grid. Five quick
 * taps on the title open the module settings; back twice exits.
 */
public class MainActivity extends BaseActivity {

	public boolean ledOpened;

	private List<ModuleEntry> modules = new ArrayList<ModuleEntry>();
	private AppGridAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		GridView grid = (GridView) findViewById(R.id.gvModules);
		adapter = new AppGridAdapter(this, modules, R.layout.desfire_grid_item);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes modules directly, so the list may only change together with
				// notifyDataSetChanged, as in loadModules.
				modules.get(position).launchActivity(MainActivity.this);
			}
		});
		findViewById(R.id.tvTitle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.onSetClicked(MainActivity.this);
			}
		});
		loadModules();
	}

	/**
	 * Shows, in stored order, each stored name that is a known module; other names are skipped.
	 */
	private void loadModules() {
		List<String> ids = Arrays.asList(getResources().getStringArray(R.array.module_ids));
		String[] labels = getResources().getStringArray(R.array.module_labels);
		String stored = ((AppContext) getApplication()).readSetting("ModuleIds");
		modules.clear();
		if (stored != null) {
			for (String name : stored.split(",")) {
				// trim lets " b" match "b". The index found in ids also picks the label, so
				// module_ids and module_labels must keep the same length and order; for example, a
				// stored "y" at index 2 adds labels[2].
				int index = ids.indexOf(name.trim());
				if (index >= 0) {
					modules.add(new ModuleEntry(labels[index], R.drawable.ic_launcher, ids.get(index), true));
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 reloads the grid, and the result code is not checked, so a cancelled
		// settings screen also triggers a reload.
		if (requestCode == 0) {
			loadModules();
		}
	}

	@Override
	public void onBackPressed() {
		UIHelper.handleBackPress(this, getString(R.string.main_msg_exit));
	}
}
