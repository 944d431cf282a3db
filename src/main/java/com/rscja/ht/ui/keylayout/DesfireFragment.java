/*
 * Walks the user through a DESFire card on one screen. The Start button polls the reader, and a
 * confirmed card's ID appears in a result card. Tapping that card asks for a key to authenticate
 * at application 000000; on success the application grid replaces it. Picking an application asks
 * for that application's key and key number; on success the file list replaces the grid. Each
 * stage clears container before adding its view, and readCard also serves as the reset path from
 * any stage.
 */
package com.rscja.ht.ui.keylayout;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ab.task.AbTask;
import com.ab.task.AbTaskItem;
import com.ab.task.AbTaskListener;
import com.rscja.utility.HexUtils;
import com.rscja.deviceapi.entity.SimpleRFIDEntity;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.A14443Activity;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.util.StringUtils;
import com.rscja.ht.view.AppView;
import com.rscja.ht.view.DesfireFileView;
import com.rscja.ht.view.ResultCardView;

public class DesfireFragment extends BaseFragment {
	/**
	 * Set in onActivityCreated. Every DESFire command here goes through its rfidReader, and dialog
	 * outcomes are reported to it through setDialogShowing.
	 */
	private A14443Activity activity;
	private LayoutInflater inflater;
	/**
	 * Holds one child at a time, because showCardView, showAppList and showFileList each call
	 * removeAllViews before adding their own view.
	 */
	private FrameLayout container;
	private ResultCardView cardView;
	private AppView appListView;
	private DesfireFileView fileListView;
	/**
	 * currentCard and cardFound hold the result of the latest poll and are written only in the
	 * task's update callback.
	 */
	private SimpleRFIDEntity currentCard = null;
	private Button startButton;
	private boolean cardFound = false;

	private void bindViews() {
        // getView() is used here, so this must run after onCreateView has returned;
        // onActivityCreated meets that condition.
        container = (FrameLayout)getView().findViewById(R.id.llContainer);
        startButton = (Button) getView().findViewById(R.id.btn_Start);
        
        startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				readCard();
			}
		});
        
	}

	private void showCardView() {
		// A new ResultCardView is built on every call, so text and listeners from an earlier poll
		// are not carried over.
		cardView = new ResultCardView(activity, null);
		container.removeAllViews();
		container.addView(cardView);
		cardView.getIbCard().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Builder builder = new Builder(activity);
				builder.setTitle(R.string.desfire_title_pwd);
				final View pwdDialogView = LayoutInflater.from(activity).inflate(R.layout.desfire_dialog_pwd, null);
				builder.setView(pwdDialogView);
				builder.setIcon(R.drawable.webtext);
				builder.setNegativeButton(R.string.cancel, new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancel passes true to setDialogShowing, as a successful authentication
						// does, while each validation or reader failure below passes false.
						activity.setDialogShowing(dialog, true);
					}
				});
				
				builder.setPositiveButton(R.string.ok, new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						EditText pwdEditText = (EditText) pwdDialogView.findViewById(R.id.etKey);
						Spinner spMode = (Spinner) pwdDialogView.findViewById(R.id.spMode);
						String pwd = pwdEditText.getText().toString();
						if (StringUtils.isEmpty(pwd)) {
							UIHelper.showToast(activity, R.string.desfire_ms_pwd_not_null);
							pwdEditText.requestFocus();
							activity.setDialogShowing(dialog, false);
							return;
						} else if (!HexUtils.isHexNumber(pwd)) {
							UIHelper.showToast(activity, R.string.desfire_msg_pwd_not_hex);
							pwdEditText.requestFocus();
							activity.setDialogShowing(dialog, false);
							return;
						} else {
							// Application 000000 is selected before authenticating with key number
							// 0; if selection fails, the key is never tried.
							if (!activity.rfidReader.DESFire_SelApp("000000")) {
							    UIHelper.showToast(activity, R.string.desfire_title_sel_app_fail);
								activity.setDialogShowing(dialog, false);
								return;
							}
							// The key is made exactly 32 hex digits long. Longer input keeps its
							// last 32 characters; shorter input is padded on the left with zeros,
							// e.g. "A1B2" gets 28 zeros in front. lenght holds the original
							// length, so after truncation the padding loop does not run.
							int lenght = pwd.length();
							if (lenght > 32) {
								pwd = pwd.substring(lenght - 32, lenght);
							}
							
							if (lenght < 32) {
								for (int i = lenght; i < 32; i++) {
									pwd = "0" + pwd;
								}
							}
						}
						// Spinner position 0 calls DESFire_selCpy(1), and every other position
						// calls DESFire_selCpy(2).
						if (spMode.getSelectedItemPosition() == 0) {
							activity.rfidReader.DESFire_selCpy(1);
						} else {
							activity.rfidReader.DESFire_selCpy(2);
						}
						
						if (!activity.rfidReader.DESFire_Auth(0, pwd)) {
							UIHelper.showToast(activity, R.string.desfire_msg_pwd_vail_fail);
							activity.setDialogShowing(dialog, false);
							return;
						}
						activity.setDialogShowing(dialog, true);
						// Reached only after both the selection and the authentication succeed.
						showAppList();
					}
				});
				Dialog dialog = builder.create();
				dialog.show();				
			}
		});
	}

	private void showAppList() {
		appListView = new AppView(activity, null);
		appListView.loadApps();
		container.removeAllViews();
		container.addView(appListView);
		appListView.getGvApps().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				Builder builder = new Builder(activity);
				builder.setTitle(R.string.desfire_title_pwd);
				// The AID comes from the clicked grid cell's tvTitle text, captured at click time
				// for use in the dialog callback.
				final View titleView = view.findViewById(R.id.tvTitle);
				final View pwdDialogView = LayoutInflater.from(activity).inflate(R.layout.desfire_app_dialog_pwd, null);
				builder.setView(pwdDialogView);
				builder.setIcon(R.drawable.webtext);
				builder.setNegativeButton(R.string.cancel, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.setDialogShowing(dialog, true);
					}
				});

				builder.setPositiveButton(R.string.ok, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						EditText pwdEditText = (EditText) pwdDialogView.findViewById(R.id.etKey);
						Spinner spPwdNum = (Spinner) pwdDialogView.findViewById(R.id.spPwdNum);
						String pwd = pwdEditText.getText().toString();
						if (StringUtils.isEmpty(pwd)) {
							UIHelper.showToast(activity, R.string.desfire_ms_pwd_not_null);
							pwdEditText.requestFocus();
							activity.setDialogShowing(dialog, false);
							return;
						} else if (!HexUtils.isHexNumber(pwd)) {
							UIHelper.showToast(activity, R.string.desfire_msg_pwd_not_hex);
							pwdEditText.requestFocus();
							activity.setDialogShowing(dialog, false);
							return;
						} else {
							// Same 32-digit normalisation as the card dialog: truncate to the last
							// 32 characters or left-pad with zeros.
							int lenght = pwd.length();
							if (lenght > 32) {
								pwd = pwd.substring(lenght - 32, lenght);
							}

							if (lenght < 32) {
								for (int i = lenght; i < 32; i++) {
									pwd = "0" + pwd;
								}
							}
						}
						
						// A cell without tvTitle cannot supply an AID; this path passes true to
						// setDialogShowing, not false.
						if (titleView == null) {
							UIHelper.showToast(activity, R.string.desfire_title_sel_app_fail);
							activity.setDialogShowing(dialog, true);
							return;
						}
						
						String aid = ((TextView) titleView).getText().toString();
						// The key number is the spinner position, so the first entry authenticates
						// with key 0.
						int pwdNum = spPwdNum.getSelectedItemPosition();

						// The AID must be selected before DESFire_Auth; a failure at either step
						// stops the flow before the file list is shown.
						if (!activity.rfidReader.DESFire_SelApp(aid)) {
							UIHelper.showToast(activity, R.string.desfire_title_sel_app_fail);
							activity.setDialogShowing(dialog, false);
							return;
						}

						if (!activity.rfidReader.DESFire_Auth(pwdNum, pwd)) {
							UIHelper.showToast(activity, R.string.desfire_msg_pwd_vail_fail);
							activity.setDialogShowing(dialog, false);
							return;
						}
						activity.setDialogShowing(dialog, true);
						showFileList();
					}
				});
				Dialog dialog = builder.create();
				dialog.show();
			}
		});
	}
	
	private void showFileList() {
		// Rebuilt after each successful application authentication, and filled by reloadFiles
		// before it is attached.
		fileListView = new DesfireFileView(activity, null);
		fileListView.reloadFiles();
		container.removeAllViews();
		container.addView(fileListView);
	}

	@Override
	public void resetState() {
		// A reset always returns to a fresh card poll and discards whichever list view was
		// showing.
		readCard();
	}

	public void readCard() {
		showCardView();
		// The result text is cleared and the card hidden until a DESFire card is confirmed, so a
		// failed poll leaves nothing visible.
		cardView.getTv_Result().setText("");
		cardView.setVisibility(View.GONE);
		AbTask task = new AbTask();
		cardFound = false;
		AbTaskItem item = new AbTaskItem();
		item.setListener(new AbTaskListener() {
			// card and found belong to this listener, which is created anew on each readCard call,
			// so found starts false on every poll.
			private SimpleRFIDEntity card;
			private boolean found;
			@Override
			public void get() {
				super.get();
				// get() queries the reader; update() then copies card and found into the
				// fragment's fields and updates the view.
				card = activity.rfidReader.request();
				// A card counts as found only if its type is exactly "Mifare_DESFire" and
				// DESFire_RatsAndPss succeeds. Otherwise found stays false.
				if (card == null || !card.getType().equals("Mifare_DESFire")) {
				    found = false;
				} else if (activity.rfidReader.DESFire_RatsAndPss()){
					found = true;
				}
			}
			@Override
			public void update() {
				super.update();
				currentCard = card;
				cardFound = found;
				// A miss, including a card of another type, only plays the error sound, and the
				// card view stays hidden.
				if (!cardFound) {
					AppContext.playSound(SoundUtils.SERROR);
				} else {
					// 显示卡片信息
					cardView.setVisibility(View.VISIBLE);
					// 加载动画
					Animation anim = AnimationUtils.loadAnimation(activity, R.anim.dialog_enter);
					cardView.setAnimation(anim);
					// currentCard is non-null here, because found becomes true only for a non-null
					// card.
					cardView.getTv_Result().setText(currentCard.getId());
					AppContext.playSound(SoundUtils.BARCODE_BEEP);
				}
			}
		});
		task.execute(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstatnceState) {
		
		super.onActivityCreated(savedInstatnceState);
		
		// The cast requires the host to be an A14443Activity, since rfidReader is reached through
		// this reference.
		activity = (A14443Activity) getActivity();
		
		inflater = LayoutInflater.from(activity);
		
		Log.i("DESFireFragment", "onActivityCreated() ");
		
		bindViews();
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_desfire,
				container,  false);
		return view;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.i("DESFireFragment", "onContextItemSelected()" + item.getItemId());
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.action_app_del:
			// info.id is narrowed to int. The app case uses appListView, assigned only in
			// showAppList; the file cases use fileListView, assigned only in showFileList.
			appListView.deleteApp((int) info.id);
			break;
		case R.id.action_file_del:
			fileListView.confirmDelete((int) info.id);
			break;
		case R.id.action_file_properties:
			fileListView.showFileProperties((int) info.id);
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
}
