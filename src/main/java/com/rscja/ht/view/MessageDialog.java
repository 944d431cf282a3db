/*
 * Builds a two-button message dialog on top of BaseDialog. The constructor lets BaseDialog create
 * the window, then takes the given content view or inflates a default layout, finds the title,
 * message, divider and button views, and sets that view as the dialog's content. Chainable setters
 * change text, style, alignment and which buttons show, keeping the button corner backgrounds and
 * the dividers consistent. OK and cancel clicks go through one shared listener to caller
 * callbacks, and a dismiss listener forwards to the dismiss callback.
 */
package com.rscja.ht.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.ColorRes;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rscja.ht.R;

/**
 * Message dialog with title, message, OK and cancel. Its layout is inflated during construction,
 * unless the caller gives a content view holding the same views.
 */
public class MessageDialog extends BaseDialog {

	private CancelCallback cancelCallback;
	private ConfirmCallback confirmCallback;
	private DismissCallback dismissCallback;

	private TextView cancelButton;
	private TextView okButton;
	private TextView messageView;
	private TextView titleView;
	private ViewGroup messageLayout;
	private View titleDivider;

	/**
	 * 这几个个按钮的点击方式共用一个OnClickListener即可
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// OK only runs the confirm callback and never dismisses, so that callback decides
			// whether to close; cancel dismisses only when no cancel callback is set.
			if (view.getId() == R.id.btn_ok) {
				// 点击确定的时候，如果存在指定了确定的回调，则调用这个回调
				if (confirmCallback != null) {
					confirmCallback.onConfirm(dialog, contentView);
				}
			} else if (view.getId() == R.id.btn_cancel) {
				// 点击取消的时候，如果存在指定了取消的回调，则调用这个回调；否则直接dismiss()
				if (cancelCallback != null) {
					cancelCallback.onCancel(dialog);
				} else {
					dismiss();
				}
			}
		}
	};

	/**
	 * 初始化dialog
	 * 
	 * @param context
	 *            上下文
	 */
	public MessageDialog(Context context) {
		this(context, true);
	}

	public MessageDialog(Context context, boolean cancelable) {
		this(context, cancelable, null);
	}

	public MessageDialog(Context context, boolean cancelable, View contentView) {
		// BaseDialog's private initDialog runs inside super; the private initDialog here is a
		// separate method, not an override, and runs after contentView is stored, by which time
		// field initializers such as the shared click listener have run.
		super(context, cancelable);
		this.contentView = contentView;
		initDialog();
	}

	/**
	 * A color resource of 0 keeps the current color and a size of 0 or less keeps the current
	 * size; sizes are in sp, so 16 means 16 sp.
	 */
	private void applyTextStyle(TextView textView, @ColorRes int colorResId, float size) {
		if (colorResId != 0) {
			textView.setTextColor(context.getResources().getColor(colorResId));
		}
		if (size > 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
	}

	private void initDialog() {
		if (contentView == null) {
			// A caller-given view must hold the same button ids, since the buttons are used here
			// without null checks.
			contentView = View.inflate(context, R.layout.usuallib_normal_dialog_layout, null);
		}
		messageLayout = (ViewGroup) findView(contentView, R.id.messageLayout);
		titleView = (TextView) findView(contentView, R.id.tv_title);
		messageView = (TextView) findView(contentView, R.id.tv_msg);
		titleDivider = findView(contentView, R.id.title_line_heng);
		cancelButton = (TextView) findView(contentView, R.id.btn_cancel);
		cancelButton.setOnClickListener(buttonClickListener);
		okButton = (TextView) findView(contentView, R.id.btn_ok);
		okButton.setOnClickListener(buttonClickListener);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal, whether from a button, dismiss() or a cancel.
				if (dismissCallback != null) {
					dismissCallback.onDismissed();
				}
			}
		});
		dialog.setContentView(contentView);
	}

	/**
	 * 更新两个按钮的分界线的显示
	 */
	private void updateDividers() {
		// The horizontal line hides only when both buttons are gone, the vertical line when either
		// is: with OK hidden and cancel shown, the horizontal line stays and the vertical one
		// hides.
		View line_heng = findView(contentView, R.id.line_heng);
		if (line_heng != null) {
			if (okButton.getVisibility() == View.GONE && cancelButton.getVisibility() == View.GONE) {
				line_heng.setVisibility(View.GONE);
			} else {
				line_heng.setVisibility(View.VISIBLE);
			}
		}

		View line_shu = findView(contentView, R.id.line_shu);
		if (line_shu != null) {
			if (okButton.getVisibility() == View.GONE || cancelButton.getVisibility() == View.GONE) {
				line_shu.setVisibility(View.GONE);
			} else {
				line_shu.setVisibility(View.VISIBLE);
			}
		}
	}

	public MessageDialog setTitle(CharSequence title) {
		// 0 and -1 are the keep-current values for applyTextStyle.
		return setTitleStyle(title, 0, -1);
	}

	public MessageDialog setTitleStyle(CharSequence title, @ColorRes int colorResId, float size) {
		if (titleView != null) {
			titleView.setText(title);
			applyTextStyle(titleView, colorResId, size);
		}
		return this;
	}

	public MessageDialog setMessageAligned(CharSequence message, @ColorRes int colorResId, float size, int gravity) {
		if (messageView != null) {
			messageView.setText(message);
			applyTextStyle(messageView, colorResId, size);
			// -1 leaves alignment unchanged; any other gravity goes to both the text and
			// messageLayout, whose layout params must be LinearLayout params for the cast to
			// succeed.
			if (gravity != -1) {
				messageView.setGravity(gravity);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageLayout.getLayoutParams();
				if (layoutParams != null) {
					layoutParams.gravity = gravity;
					messageLayout.setLayoutParams(layoutParams);
				}
			}
		}
		return this;
	}

	public MessageDialog setCancelHidden(boolean hidden) {
		// Hiding cancel gives OK the background rounded at both bottom corners, and showing it
		// restores the bottom-right one; nothing changes unless both buttons were found.
		if (okButton != null && cancelButton != null) {
			if (hidden) {
				cancelButton.setVisibility(View.GONE);
				okButton.setBackgroundResource(R.drawable.selecter_bottomall_coner_fe_f0);
			} else {
				cancelButton.setVisibility(View.VISIBLE);
				okButton.setBackgroundResource(R.drawable.selecter_bottomright_coner_fe_f0);
			}
			updateDividers();
		}
		return this;
	}

	public MessageDialog setMessage(CharSequence message) {
		return setMessageStyle(message, 0, -1);
	}

	public MessageDialog setMessageStyle(CharSequence message, @ColorRes int colorResId, float size) {
		return setMessageAligned(message, colorResId, size, -1);
	}

	public MessageDialog setOkHidden(boolean hidden) {
		// Mirrors setCancelHidden with the roles swapped, cancel taking the bottom-left background
		// while both show.
		if (okButton != null && cancelButton != null) {
			if (hidden) {
				okButton.setVisibility(View.GONE);
				cancelButton.setBackgroundResource(R.drawable.selecter_bottomall_coner_fe_f0);
			} else {
				okButton.setVisibility(View.VISIBLE);
				cancelButton.setBackgroundResource(R.drawable.selecter_bottomleft_coner_fe_f0);
			}
			updateDividers();
		}
		return this;
	}

	public MessageDialog setCancelCallback(CancelCallback cancelCallback) {
		// Setting a cancel callback turns off the automatic dismiss on cancel.
		this.cancelCallback = cancelCallback;
		return this;
	}

	public MessageDialog setConfirmCallback(ConfirmCallback confirmCallback) {
		this.confirmCallback = confirmCallback;
		return this;
	}

	public MessageDialog setDismissCallback(DismissCallback dismissCallback) {
		this.dismissCallback = dismissCallback;
		return this;
	}

	public interface CancelCallback {
		public void onCancel(Dialog dialog);
	}

	public interface ConfirmCallback {
		/**
		 * 
		 * @param dialog
		 *            dialog对象
		 * @param contentView
		 *            含dialog内容的View
		 */
		public void onConfirm(Dialog dialog, View contentView);
	}

	public interface DismissCallback {
		public void onDismissed();
	}

}
