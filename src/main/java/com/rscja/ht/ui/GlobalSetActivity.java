package com.rscja.ht.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rscja.ht.AppContext;
import com.rscja.ht.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Module settings: a checklist of the known modules. Saving stores the checked activity names,
 * comma-joined, as "ModuleIds". Also the entry to the server area and app settings screens.
 */
public class GlobalSetActivity extends BaseActivity {

	private ListView moduleList;
	private String[] ids;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_global_set);

		ids = getResources().getStringArray(R.array.module_ids);
		moduleList = (ListView) findViewById(R.id.lvModules);
		moduleList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		moduleList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,
				getResources().getStringArray(R.array.module_labels)));
		String stored = ((AppContext) getApplication()).readSetting("ModuleIds");
		List<String> checked = Arrays.asList(stored == null ? new String[0] : stored.split(","));
		for (int i = 0; i < ids.length; i++) {
			moduleList.setItemChecked(i, checked.contains(ids[i]));
		}

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.btnServerArea).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GlobalSetActivity.this, SettingsActivity.class));
			}
		});
		findViewById(R.id.btnAppSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GlobalSetActivity.this, AppSetingsActivity.class));
			}
		});
	}

	private void save() {
		List<String> selected = new ArrayList<String>();
		for (int i = 0; i < ids.length; i++) {
			if (moduleList.isItemChecked(i)) {
				selected.add(ids[i]);
			}
		}
		((AppContext) getApplication()).saveSetting("ModuleIds", TextUtils.join(",", selected));
		setResult(RESULT_OK);
		// The start screen has already finished, so the main screen is started from here; when it
		// opened this screen, it is brought back instead of started twice.
		if (getIntent().getBooleanExtra("toMain", false)) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		finish();
	}
}
