/*
 * Shows proximity and light readings, plus throttled gyroscope readings on the CWJ600 model, and
 * drives the notification LED. Sensors are registered in onResume and unregistered in onPause, so
 * readings arrive only while the screen is visible. Both LED buttons post the same notification
 * id, 8888. The Oper button shows the checked colour once, and the Auto button toggles a
 * SensorController that cycles red, green and blue every second. onDestroy stops that loop and
 * cancels the notification, so no colour is left lit.
 */
package com.rscja.ht.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rscja.ht.AppContext;
import com.rscja.ht.UIHelper;
import com.rscja.ht.R;

public class LightAndPSensorActivity extends BaseActivity  implements SensorEventListener{
	/**
	 * Event timestamp in nanoseconds of the last gyroscope sample that was shown; 0 means none
	 * yet, so the first sample is only recorded.
	 */
	private long lastGyroTimestamp;
	private SensorManager sensorManager;
	private Sensor proximitySensor, lightSensor,gyroscopeSensor;// 近程传感器、光线传感器对象、陀螺仪
	RadioGroup rgbGroup;
	RadioButton redButton,greenButton,blueButton;
	Button operButton, autoButton;
	private TextView psensorText, lightText;
	@ViewInject(R.id.tvGyroscope_x)
	private TextView gyroscopeXText;
	@ViewInject(R.id.tvGyroscope_y)
	private TextView gyroscopeYText;
	@ViewInject(R.id.tvGyroscope_z)
	private TextView gyroscopeZText;
	@ViewInject(R.id.tvCompass)
	private TextView compassText;
	@ViewInject(R.id.iv_compass)
	private ImageView compassImage;
	/**
	 * End angle of the previous compass animation, so the next one starts where the last stopped
	 * instead of jumping back to 0.
	 */
	float lastRotation = 0.0f;

	private NotificationManager notificationManager;
	SensorController controller;

	/**
	 * Wall-clock time of the last gyroscope display; it keeps the gyroscope text to at most one
	 * update per 1500 ms.
	 */
	long lastRefreshTime;
	long currentTime;


	private LinearLayout gyroTitleLayout;
	private LinearLayout gyroLayout;

	/**
	 * Rotates about the view centre to the negated heading, turning the image against it; e.g.
	 * degrees 90 after lastRotation 0 animates 0 to -90 over 100 ms, then stores -90.
	 */
	private RotateAnimation createRotateAnimation(float degrees) {
		RotateAnimation rotateAnimation = new RotateAnimation(lastRotation, -degrees,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setDuration(100);
		lastRotation = -degrees;
		return rotateAnimation;
	}

	private void showLedNotification(int color) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// Cancelling first means each call replaces the previous colour rather than stacking a
		// second notification.
		notificationManager.cancel(8888);

		// The pending intent wraps an empty Intent; it only gives the builder a content intent to
		// attach.
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				0x3E8, new Intent(),
				Intent.FLAG_ACTIVITY_NEW_TASK);

		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.getNotification();

		notification.ledARGB = color;
		notification.ledOnMS = 1; // 闪光时间
		// A zero off time with a nonzero on time asks for the LED to stay lit rather than blink.
		notification.ledOffMS = 0;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notificationManager.notify(8888, notification);
	}

	private void initViews() {
		rgbGroup = (RadioGroup) findViewById(R.id.rgRGB);
		redButton = (RadioButton) findViewById(R.id.rbR);
		greenButton = (RadioButton) findViewById(R.id.rbG);
		blueButton = (RadioButton) findViewById(R.id.rbB);
		operButton = (Button) findViewById(R.id.btnOper);
		autoButton = (Button) findViewById(R.id.btnAuto);
		psensorText = ((TextView) findViewById(R.id.tvPSensor));
		lightText = ((TextView) findViewById(R.id.tvLightSensor));

		// Only this model turns the gyroscope rows visible; on others the layout's own visibility
		// is left as is.
		if (AppContext.getModel().equals("CWJ600")) {
			gyroTitleLayout = (LinearLayout) findViewById(R.id.llGyrTitle);
			gyroLayout = (LinearLayout) findViewById(R.id.llGyr);

			gyroLayout.setVisibility(View.VISIBLE);
			gyroTitleLayout.setVisibility(View.VISIBLE);
		}

		operButton.setOnClickListener(new OperClickListener(this));
		autoButton.setOnClickListener(new AutoClickListener(this));
	}

	/**
	 * Package-private so the nested listeners can call it; does nothing if no notification has
	 * been posted yet.
	 */
	final void cancelNotification() {
		if (notificationManager != null) {
			notificationManager.cancel(8888);
		}
	}


	private void initSensors(){
		// 获得传感器服务
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// 得到近程传感器
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// 得到光线传感器
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

		// On other models gyroscopeSensor stays null, and onResume repeats this check so it is
		// never registered.
		if (AppContext.getModel().equals("CWJ600")) {
			gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int value) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before setContentView so the layout is inflated for landscape.
		if (AppContext.getModel().equals("CWJ600")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		setContentView(R.layout.activity_light_and_psensor);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Fills the @ViewInject fields that onSensorChanged writes to; it runs here, before
		// onResume registers any sensor.
		ViewUtils.inject(this);
		initViews();  
		initSensors();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.light_and_psensor, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the handler loop, which would otherwise keep reposting notifications after the
		// activity is gone.
		if (this.controller != null) {
			this.controller.release();
		}
		cancelNotification();

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
			case R.id.action_keytest:
				UIHelper.startKeyTest(this);
				break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPause() {
		Log.d("LightAndPSensorActivity", "onPause() 1111");
		/**
		 * A.取消注册本Activity<BR>
		 * B.本Activity不可见时取消注册
		 * */
		sensorManager.unregisterListener(this);// 该Activity所用到的传感器取消注册
		Log.d("LightAndPSensorActivity", "onPause() 2222");
		super.onPause();
		Log.d("LightAndPSensorActivity", "onPause() 3333");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 该Activity实现了SensorEventListener接口
		// 所以这里可以注册该Activity
		/**
		 * A.注册本Activity<BR>
		 * B.本Activity可见时注册
		 * */
		sensorManager.registerListener(this, proximitySensor,
				SensorManager.SENSOR_DELAY_UI);// 注册近程传感器 参数三:感应速率
		sensorManager.registerListener(this, lightSensor,
				SensorManager.SENSOR_DELAY_UI);// 注册光线传感器 参数三:感应速率
		// Same model check as initSensors, so the null gyroscope of other models is never passed
		// in.
		if (AppContext.getModel().equals("CWJ600")) {
			sensorManager.registerListener(this, gyroscopeSensor,
					SensorManager.SENSOR_DELAY_UI);// 陀螺仪
		}

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_GYROSCOPE:
			currentTime = System.currentTimeMillis();
			if (currentTime - lastRefreshTime >= 1500) {
				lastRefreshTime  = currentTime;

				// Because lastGyroTimestamp only changes inside the throttle, dt spans the gap
				// between displayed samples. E.g. a rate of 0.2 rad/s and timestamps 1.5e9 ns
				// apart show 0.3.
				if (lastGyroTimestamp != 0){
					// elapsed time since the last reading, in seconds
					final float dt = (event.timestamp - lastGyroTimestamp) * 1e-9f;
					float axisX = event.values[0] * dt;
					float axisY = event.values[1] * dt;
					float axisZ = dt * event.values[2];
					gyroscopeXText.setText((axisX + ""));
					gyroscopeYText.setText((axisY + ""));
					gyroscopeZText.setText((axisZ + ""));
				}

				lastGyroTimestamp = event.timestamp;
			}
			break;
		// values[0], the azimuth, is shown as Z and drives the compass rotation; values[2] is
		// shown as X and values[1] as Y.
		case Sensor.TYPE_ORIENTATION:
			int x = (int) event.values[0];
			StringBuilder sb = new StringBuilder();
			sb.append("X：");
			sb.append((int) event.values[2]);
			sb.append("\nY：");
			sb.append((int) event.values[1]);
			sb.append("\nZ：");
			sb.append(x);
			sb.append("\n");
			compassText.setText(sb.toString());

			compassImage.startAnimation(createRotateAnimation(x));
			break;
		case Sensor.TYPE_LIGHT:
			// setText resets the label to its title before the reading is appended, so the text
			// does not grow with each event.
			lightText.setText(R.string.lp_title_lightsensor);
			lightText.append((event.values[0] + ""));
			break;
		case Sensor.TYPE_PROXIMITY:
			psensorText.setText(R.string.lp_title_psensor);
			psensorText.append((event.values[0] + ""));
			break;
		default:
			break;
		}
	}

	/** The checked colour of the RGB group, or 0 when none is checked. */
	private int checkedColor() {
		int id = rgbGroup.getCheckedRadioButtonId();
		// getCheckedRadioButtonId returns -1 when nothing is checked, which matches no id and
		// yields 0. The three colours are nonzero, so 0 can mean "none".
		return id == R.id.rbR ? Color.RED : id == R.id.rbG ? Color.GREEN : id == R.id.rbB ? Color.BLUE : 0;
	}

	/** Lights the LED in the checked colour. */
	static class OperClickListener implements View.OnClickListener {
		private final LightAndPSensorActivity activity;

		OperClickListener(LightAndPSensorActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			int color = activity.checkedColor();
			// With no radio button checked, the click does nothing.
			if (color != 0) {
				activity.showLedNotification(color);
			}
		}
	}

	/** Starts or stops cycling the LED through red, green and blue. */
	static class AutoClickListener implements View.OnClickListener {
		private final LightAndPSensorActivity activity;

		AutoClickListener(LightAndPSensorActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// A null controller means the cycle is off, so each click flips between starting a new
			// cycle and stopping the current one.
			if (activity.controller == null) {
				activity.controller = new SensorController(activity);
			} else {
				activity.controller.release();
				activity.controller = null;
				// Cancelling removes whichever colour the cycle showed last.
				activity.cancelNotification();
			}
		}
	}

	/** Shows the next LED colour every second until released. */
	static class SensorController implements Runnable {
		private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
		private final LightAndPSensorActivity activity;
		/**
		 * Created on the thread that builds the controller, the UI thread in the click handler, so
		 * run() executes there too.
		 */
		private final Handler handler = new Handler();
		/**
		 * Taken modulo 3: 0 red, 1 green, 2 blue, 3 red again.
		 */
		private int index;

		SensorController(LightAndPSensorActivity activity) {
			this.activity = activity;
			// Posting rather than calling run() shows the first colour on the next turn of the
			// message loop.
			handler.post(this);
		}

		@Override
		public void run() {
			activity.showLedNotification(COLORS[index++ % COLORS.length]);
			// Each run schedules the next one second later; the loop continues until release
			// removes the pending post.
			handler.postDelayed(this, 1000);
		}

		void release() {
			handler.removeCallbacks(this);
		}
	}
}

