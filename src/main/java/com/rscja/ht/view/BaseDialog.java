/*
 * Wraps an Android Dialog with shared setup and sizing. The constructor builds the dialog, picks a
 * style by soft-input mode, sets the cancel rules and forwards key events; show or showAt then
 * positions and sizes the window each time. Subclasses must assign contentView and place it in the
 * dialog before showAt runs, because the sizing listeners are attached to it. Unless fixed sizes
 * are set, width is raised to at least half the screen and height capped at 95 percent, once the
 * content has next been laid out.
 */
package com.rscja.ht.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;

import com.rscja.ht.R;
import com.rscja.ht.util.DisplayUtils;

public class BaseDialog {

	protected Context context;
	protected Dialog dialog;
	private KeyHandler keyHandler;
	protected boolean cancelable;
	protected boolean canceledOnTouchOutside;
	// 软键盘模式
	protected boolean softInputMode;

	protected LayoutParams params;
	protected View contentView;
	protected Window window;

	/**
	 * Pixel limits; fixedWidth and fixedHeight start at 0, meaning no fixed size, and only showAt
	 * reads these four fields.
	 */
	protected int minWidth;
	protected int fixedWidth;
	protected int maxHeight;
	protected int fixedHeight;

	public BaseDialog(Context context, boolean cancelable) {
		this(context, cancelable, false);
	}

	public BaseDialog(Context context, boolean cancelable, boolean softInputMode) {
		super();
		this.context = context;
		this.cancelable = cancelable;
		this.canceledOnTouchOutside = true;
		// 弹出软键盘的模式
		this.softInputMode = softInputMode;
		initDialog();
	}

	/**
	 * Example: on a 1080 by 1920 screen, minWidth becomes 540 and maxHeight 1824, the float
	 * products truncated to int.
	 */
	private void initDialog() {
		// 弹出的Dialog的最小宽度
		minWidth = (int) (DisplayUtils.getScreenWidth(context) * 0.5f);
		// 弹出的Dialog的最大高度
		maxHeight = (int) (DisplayUtils.getScreenHeight(context) * 0.95f);
		// 初始化Dialog
		if (softInputMode) {
			dialog = new Dialog(context, R.style.UsualLib_ShowSoftInputModeDialogStyle);
		} else {
			dialog = new Dialog(context, R.style.UsualLib_NormalDialogStyle);
		}
		// 设置点击外面是否取消
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		// 设置是否可以取消
		dialog.setCancelable(cancelable);
		// 按键处理
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Key events go to keyHandler when one is set; returning false lets the dialog's
				// default handling, such as cancel on back, run.
				if (BaseDialog.this.keyHandler != null) {
					return BaseDialog.this.keyHandler.onKey2(dialog, keyCode, event);
				}
				return false;
			}
		});

		window = dialog.getWindow();
		// 设置初始的背景，并获取窗口属性
		window.setBackgroundDrawableResource(R.drawable.usuallib_bg_normal_dialog);
		params = window.getAttributes();
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T findView(View contentView, int id) {
		return (T) contentView.findViewById(id);
	}

	/**
	 * 显示对话框
	 */
	public void show() {
		showAt(1, 0);
	}

	/**
	 * 显示对话框，showMode：0 为默认位置，1 为底部，2 为顶部
	 */
	protected void showAt(int showMode, int y) {
		// showMode 0 only sets a wrap-content width and leaves animation, gravity and background
		// as they were; 1 and 2 take full width at the bottom or top with a matching animation;
		// any other value passes -1 for both animation and gravity.
		int animResId;
		int gravity;
		if (showMode == 0) {
			params.width = LayoutParams.WRAP_CONTENT;
		} else {
			if (showMode == 1) {
				animResId = R.style.UsualLib_ActionSheetDialogAnim;
				gravity = Gravity.BOTTOM;
			} else if (showMode == 2) {
				animResId = R.style.UsualLib_TopDialogAnim;
				gravity = Gravity.TOP;
			} else {
				animResId = -1;
				gravity = -1;
			}
			// 宽度小于屏幕宽度时使用白色背景
			if (fixedWidth < DisplayUtils.getScreenWidth(context)) {
				// Since fixedWidth defaults to 0, this white background replaces the initial one
				// unless a fixed width at least as wide as the screen was set.
				window.setBackgroundDrawableResource(R.color.white);
			}
			// 设置动画
			window.setWindowAnimations(animResId);
			// 设置显示位置
			window.setGravity(gravity);
			// 设置显示位置
			params.y = y;
			// 宽度全屏
			params.width = LayoutParams.MATCH_PARENT;
		}
		// 高度自适应
		params.height = LayoutParams.WRAP_CONTENT;

		// 设置顶层容器的宽度
		if (fixedWidth > 0) {
			// A fixed width overrides both width choices above; otherwise the listener sizes the
			// window after the content's next layout.
			params.width = fixedWidth;
		} else {
			contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					int width = contentView.getWidth();
					// Example: with minWidth 540, content laid out at 400 widens the window and
					// the content to 540, while content at 700 keeps 700 but still gets explicit
					// layout params.
					if (width < minWidth) {
						// 当宽度小于minWidth时，设置为minWidth的宽度
						width = minWidth;
						params.width = minWidth;
						window.setAttributes(params);
					}
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
					v.setLayoutParams(layoutParams);
					// Removing itself makes this check run only once per showAt call.
					contentView.removeOnLayoutChangeListener(this);
				}
			});
		}

		// 设置顶层容器的高度
		if (fixedHeight > 0) {
			// 如果外层容器指定了固定高度，则设定容器的高度为这个固定高度
			params.height = fixedHeight;
		} else {
			// 如果当前容器不是固定高度
			contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7,
						int arg8) {
					int height = contentView.getHeight();
					// Only too-tall content is clamped, keeping the width already set on v and
					// falling back to wrap-content when v has no layout params.
					if (height > maxHeight) {
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
								v.getLayoutParams() != null ? v.getLayoutParams().width : LayoutParams.WRAP_CONTENT,
								maxHeight);
						v.setLayoutParams(layoutParams);
						params.height = maxHeight;
						window.setAttributes(params);
					}
					contentView.removeOnLayoutChangeListener(this);
				}
			});
		}
		// Applies width and height now; the listeners may write params again after layout.
		window.setAttributes(params);
		// Calling showAt on a visible dialog dismisses it and shows it again rather than leaving
		// it open.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog.show();
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			// The keyboard is hidden through the focused view before dismissing; the call does
			// nothing when the dialog is null or not showing.
			DisplayUtils.hideKeyboard(context, dialog.getCurrentFocus());
			dialog.dismiss();
		}
	}

	public interface KeyHandler {

		public boolean onKey2(DialogInterface dialog, int keyCode, KeyEvent event);

	}

}
