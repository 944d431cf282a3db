/*
 * A FrameLayout that must be hosted by A14443Activity, showing a grid of DESFire application IDs
 * and buttons that call the activity's rfidReader to read card info, edit key settings, add an
 * application and format the card. loadApps reads the ID list through an AbTask into appNames,
 * then setApps rebuilds appItems and notifies the grid adapter. deleteApp and getApps read that
 * same appNames array, so a grid position maps to the list from the last load. A successful add,
 * format or delete calls loadApps again. Dialog buttons report to activity.setDialogShowing,
 * passing false after an input check fails and true otherwise.
 */
package com.rscja.ht.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.ab.task.AbTask;
import com.ab.task.AbTaskItem;
import com.ab.task.AbTaskListener;
import com.rscja.utility.HexUtils;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.adapter.AppGridAdapter;
import com.rscja.ht.model.ModuleEntry;
import com.rscja.ht.ui.A14443Activity;
import com.rscja.ht.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AppView extends FrameLayout {

	/**
	 * Host activity. init casts the context to it, so inflating this view from any other context
	 * throws ClassCastException. Its rfidReader field performs every card operation in this view.
	 */
	private A14443Activity activity;

	private GridView appGrid;
	/**
	 * Passed to the adapter at construction. setApps clears and refills this same instance rather
	 * than replacing it, then notifies the adapter.
	 */
	private List<ModuleEntry> appItems = new ArrayList<ModuleEntry>();
	private AppGridAdapter appAdapter;

	/**
	 * Result of the last DESFire_GetApps call. It is null before the first load, while a load is
	 * running (loadApps resets it first), and after a failed read.
	 */
	private String[] appNames = null;

	private Button btnVersion, btnChangePwd, btnProperties, btnFormat, btnApp;

	public AppView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr) {
		activity = (A14443Activity) context;
		// Inflating with this view as root attaches view_app's children directly, so the
		// findViewById calls below search that inflated content.
		LayoutInflater.from(context).inflate(R.layout.view_app, this);
		appGrid = (GridView) findViewById(R.id.gvApps);

		btnVersion = (Button) findViewById(R.id.btnVersion);
		btnChangePwd = (Button) findViewById(R.id.btnChangePwd);
		btnProperties = (Button) findViewById(R.id.btnProperties);
		btnFormat = (Button) findViewById(R.id.btnFormat);
		btnApp = (Button) findViewById(R.id.btnApp);

		appAdapter = new AppGridAdapter(activity, appItems, R.layout.desfire_grid_item);

		appGrid.setAdapter(appAdapter);
		// Long-pressing a grid item builds its menu from R.menu.desfire_apps; this listener only
		// inflates the menu.
		appGrid.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View arg1, ContextMenu.ContextMenuInfo arg2) {
				Log.i("AppView", "onCreateContextMenu()");
				MenuInflater inflater = new MenuInflater(activity);
		        inflater.inflate(R.menu.desfire_apps, menu);
			}});
		
		btnVersion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A null result means the read failed. Otherwise each returned string becomes one
				// line of the dialog message.
				String[] ver=activity.rfidReader.DESFire_GetPiccInfo();
				if(ver==null){
					UIHelper.showToast(activity,  R.string.desfire_msg_get_info_fail);
					return;
				}
				String s="";
				for(String v:ver){
					s+=v+"\n";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.desfire_title_get_version);
				builder.setMessage(s);
				final AlertDialog d=builder.create();
				d.show();
			}
		});
		
		
		btnProperties.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// keySettings[0] holds the key settings value, and its bits 3 to 0 set the four
				// check boxes in order. For example, 0x0B (binary 1011) checks cbPwdProChg,
				// cbOperPwd and cbPwdChg and leaves cbAddDelPwd clear.
				final int[] keySettings=activity.rfidReader.DESFire_GetKeySetting();
				if(keySettings==null){
					UIHelper.showToast(activity,  R.string.desfire_msg_get_info_fail);
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.desfire_title_properties);
				View dialogView = LayoutInflater.from(activity).inflate(R.layout.desfire_dialog_card_property, null);
				builder.setView(dialogView);
				builder.setIcon(R.drawable.webtext);
				final CheckBox cbPwdProChg = (CheckBox) dialogView.findViewById(R.id.cbPwdProChg);
				final CheckBox cbAddDelPwd = (CheckBox) dialogView.findViewById(R.id.cbAddDelPwd);
				final CheckBox cbOperPwd = (CheckBox) dialogView.findViewById(R.id.cbOperPwd);
				final CheckBox cbPwdChg = (CheckBox) dialogView.findViewById(R.id.cbPwdChg);
				if(activity.rfidReader.getIntegerSomeBit(keySettings[0], 3)==1){
					cbPwdProChg.setChecked(true);
				}else{
					cbPwdProChg.setChecked(false);
				}
				if(activity.rfidReader.getIntegerSomeBit(keySettings[0], 2)==1){
					cbAddDelPwd.setChecked(true);
				}else{
					cbAddDelPwd.setChecked(false);
				}
				if(activity.rfidReader.getIntegerSomeBit(keySettings[0], 1)==1){
					cbOperPwd.setChecked(true);
				}else{
					cbOperPwd.setChecked(false);
				}
				
				if(activity.rfidReader.getIntegerSomeBit(keySettings[0], 0)==1){
					cbPwdChg.setChecked(true);
				}else{
					cbPwdChg.setChecked(false);
				}
				builder.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
					// 取消
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.setDialogShowing(dialog, true);
					}
				});
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						// Rebuilds the value as a binary string: a leading "0", then bits 3 to 0
						// from the check boxes. For example, boxes on, off, on, on give "01011",
						// which parses in base 2 to 11 (0x0B). Bits above 3 of the value read
						// earlier are not carried over, so they are written as 0.
						String temp="0";
						if(cbPwdProChg.isChecked()){
							temp+="1";
						}else{
							temp+="0";
						}
						if(cbAddDelPwd.isChecked()){
							temp+="1";
						}else{
							temp+="0";
						}
						if(cbOperPwd.isChecked()){
							temp+="1";
						}else{
							temp+="0";
						}
						if(cbPwdChg.isChecked()){
							temp+="1";
						}else{
							temp+="0";
						}
						int code =Integer.parseInt(temp,2);
						if(activity.rfidReader.DESFire_ChangeKeySetting(code)){
							UIHelper.showToast(activity, R.string.desfire_msg_operator_succ);
						}else{
							UIHelper.showToast(activity, R.string.desfire_msg_operator_fail);
						}
						activity.setDialogShowing(dialog, true);
					}
				});
				AlertDialog d = builder.create();
				d.show();
			}
		});
		
		btnApp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.desfire_title_add_app);
				View dialogView = LayoutInflater.from(activity).inflate(R.layout.desfire_dialog_add_app, null);
				builder.setView(dialogView);
				builder.setIcon(R.drawable.webtext);
				final EditText etAppId = (EditText) dialogView.findViewById(R.id.etAppId);
				final EditText etFileNum = (EditText) dialogView.findViewById(R.id.etFileNum);
				final EditText etCommSetting = (EditText) dialogView.findViewById(R.id.etCommSetting);
				builder.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
					// 取消
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.setDialogShowing(dialog, true);
					}
				});
				builder.setPositiveButton(R.string.desfire_title_create, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						String sAppId=etAppId.getText().toString().trim();
						String sFileNum=etFileNum.getText().toString().trim();
						String sCommSetting=etCommSetting.getText().toString().trim();
						
						// All three fields are hex text. The app ID must be exactly 6 digits (3
						// bytes); the file number and the comm setting must be exactly 2 digits
						// each. Every length check runs before any hex check, and the first
						// failing field gets focus. For example, "F0010" fails at the ID length.
						int MAXLEN=6;
						if(sAppId.length()!=MAXLEN){
							UIHelper.showToast(activity,R.string.desfire_msg_id_must_len_3);
							etAppId.requestFocus();
							activity.setDialogShowing(dialog, false);
							return;
						}
						// MAXLEN is reused as 2 for both the file number and the comm setting
						// checks.
						MAXLEN=2;
						if(sFileNum.length()!=MAXLEN){
							UIHelper.showToast(activity,R.string.desfire_msg_file_num_must_len_1);
							etFileNum.requestFocus();
							activity.setDialogShowing(dialog, false);
							return;
						}
						
						if(sCommSetting.length()!=MAXLEN){
							UIHelper.showToast(activity,R.string.desfire_msg_comm_setting_must_len_1);
							etCommSetting.requestFocus();
							activity.setDialogShowing(dialog, false);
							return;
						}

						if(!HexUtils.isHexNumber(sAppId)){
							UIHelper.showToast(activity,R.string.desfire_msg_pwd_not_hex);
							etAppId.requestFocus();
							activity.setDialogShowing(dialog, false);
							return;
						}
						if(!HexUtils.isHexNumber(sFileNum)){
							UIHelper.showToast(activity,R.string.desfire_msg_pwd_not_hex);
							etFileNum.requestFocus();
							activity.setDialogShowing(dialog,false);
							return;
						}
						if(!HexUtils.isHexNumber(sCommSetting)){
							UIHelper.showToast(activity,R.string.desfire_msg_pwd_not_hex);
							etCommSetting.requestFocus();
							activity.setDialogShowing(dialog,false);
							return;
						}
						
						// The app ID goes to the reader as the hex string itself. The comm setting
						// and the file number are parsed from hex, so "0E" becomes 14, and the
						// comm setting is passed before the file number. On success the grid is
						// reloaded.
						if(activity.rfidReader.DESFire_AddApp(sAppId,Integer.parseInt(sCommSetting,16),Integer.parseInt(sFileNum, 16))){
							loadApps();
							activity.setDialogShowing(dialog, true);
							activity.setDialogShowing(dialog, true);
						}else{
							UIHelper.showToast(activity, R.string.desfire_msg_operator_fail);
						}
						
					}
				});
				AlertDialog d = builder.create();
				d.show();
			}
		});
		
		// Formatting asks for confirmation first. Only a successful format reloads the grid.
		btnFormat.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.desfire_title_dialog_tips);
				builder.setMessage(R.string.desfire_title_dialog_tips_msg);
				builder.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
					// 取消
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// 确定
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						// Starts from the failure message and switches to success only when
						// DESFire_FormatCard returns true.
						int  r=R.string.desfire_msg_operator_fail;
						if(activity.rfidReader.DESFire_FormatCard()){
							loadApps();
							r=R.string.desfire_msg_operator_succ;
						}
						UIHelper.showToast(activity,r);
					}
				});
				AlertDialog d = builder.create();
				d.show();
			}
		});
	}

	/**
	 * get() performs the card read and update() applies its result. appNames is cleared before the
	 * task runs, so a failed read shows as null instead of leaving the previous list, and getApps
	 * returns null until the read completes.
	 */
	public void loadApps() {
		appNames = null;
		AbTask mAbTask = new AbTask();
		// 设置参数
		AbTaskItem item = new AbTaskItem();
		item.setListener(new AbTaskListener() {

			@Override
			public void get() {
				super.get();
				appNames = activity.rfidReader.DESFire_GetApps();
			}

			@Override
			public void update() {
				super.update();
				// On a failed read the grid keeps its previous tiles but appNames stays null, so
				// deleteApp returns without action until a later load succeeds.
				if (appNames == null) {
					UIHelper.showToast(activity, R.string.desfire_msg_get_apps_fail);
					return;
				}
				setApps(appNames);
			}
		});
		mAbTask.execute(item);
	}


	/**
	 * index is a grid position into the array from getApps. The AID is looked up only when OK is
	 * pressed, so it uses appNames as it is at that moment. A null list or an empty entry ends the
	 * action without any message.
	 */
	public  void deleteApp(final int index){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.desfire_title_dialog_tips);
		builder.setMessage(R.string.desfire_title_dialog_tips_msg);
		
		builder.setNegativeButton(R.string.cancel,new AlertDialog.OnClickListener(){
			//取消
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			//确定
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				String[] apps=getApps();
				if(apps==null){
					return;
				}
				String aid=apps[index];
				if(StringUtils.isEmpty((CharSequence) aid)){
					return;
				}
				
				if(activity.rfidReader.DESFire_DelApp(aid)){
					loadApps();
				}else{
					UIHelper.showToast(activity, R.string.desfire_msg_operator_fail);
				}
			}});
		AlertDialog d=builder.create();
		d.show();
	}

	public String[] getApps() {
		return appNames;
	}

	public GridView getGvApps(){
		return appGrid;
	}
	
	/**
	 * A null or empty array leaves the grid empty. Each ID becomes one ModuleEntry with a folder
	 * icon, an empty string and false, so {"000001","F00001"} gives two tiles in the same order.
	 */
	public void setApps(String[] apps) {
		appItems.clear();
		if (apps != null && apps.length > 0) {
			Log.i("AppView", "apps.length=" + apps.length);
			for (int i = 0; i < apps.length; ++i) {
				ModuleEntry entry = new ModuleEntry(apps[i], R.drawable.folder, "", false);
				appItems.add(entry);
			}
		}
		appAdapter.notifyDataSetChanged();
	}

}
