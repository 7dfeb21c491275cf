/*
 * Runs a dashcam-style screen: a camera preview on a SurfaceView, a recorder that writes 720p MP4
 * segments into a year/month/day folder under the SukeFile "/xche" path, an optional map overlay,
 * and a label refreshed with the speed. onCreate opens the camera and builds the folder path,
 * surface callbacks attach and start the preview, and the record button or a SRV_CODE_VEDIO
 * message hands the camera to the shared MediaRecorder. When a segment reaches its maximum length,
 * onInfo starts the next one. The camera must be unlocked before the recorder is prepared and
 * locked again after it is reset.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.MyLocationStyle;
import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.app.Util;
import com.ralleno.plugin.util.SukeFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Serves as its own surface callback, so surfaceCreated and surfaceChanged drive the preview, and
 * as the recorder info listener, so onInfo drives the segment rollover.
 */
public class VedioActivity extends Activity implements SurfaceHolder.Callback,
		MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
	public static final String TAG = VedioActivity.class.getSimpleName();

	private TjxApp app;
	private Util util = new Util();

	private ImageButton btnAction;
	private ImageButton btnCollect;
	private ImageButton btnMap;
	private TextView tvLocation;
	private EditText etCollect;
	private SurfaceView svVedio;

	private Camera camera;
	/**
	 * Set by the record button, not by the handler path; onDestroy reads it to decide whether
	 * stop() must be called before release.
	 */
	private boolean recording = false;
	private boolean collecting = false;
	private boolean locating = false;

	/**
	 * One recorder instance is reused for every segment: each session ends with reset() and is
	 * reconfigured by initRecorder, and it is released only in onDestroy.
	 */
	private MediaRecorder mediaRecorder = new MediaRecorder();

	private ReflashRunnable taskRefresh = new ReflashRunnable();

	private String dirYear;
	private String dirMonth;
	private String dirDay;
	private String SDPath;
	/**
	 * Filled in onCreate as the SD path followed by /year/month/day, and read by initRecorder and
	 * onInfo as the output folder.
	 */
	private String dirVedio;
	// ======== Amap ============
	public AMapLocationClient mLocationClient = null;
	public AMapLocationClientOption mLocationOption = null;
	// =========== Map Var=========
	private TextureMapView mapView;
	private AMap aMap;
	private MyLocationStyle myLocationStyle;
	private UiSettings mUiSettings;

	private VedioHandler handler = new VedioHandler();

	/**
	 * Expects the camera to be unlocked already; callers call prepare() and start() afterwards.
	 * The sources are set before setProfile because the profile also sets the output format and
	 * encoders, which must come after the sources.
	 */
	private void initRecorder() throws IllegalStateException, IOException {
		// Names the file after util.getDateline(); any existing file of that name is deleted first
		// so the segment starts from empty.
		String fileName = String.valueOf(util.getDateline()) + ".mp4";
		File output = new File(dirVedio, fileName);
		if (output.exists()) {
			output.delete();
		}
		mediaRecorder.setCamera(camera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);// 设置音频源
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		CamcorderProfile cpHigh = CamcorderProfile
				.get(CamcorderProfile.QUALITY_720P);
		mediaRecorder.setProfile(cpHigh);
		mediaRecorder.setOutputFile(output.getAbsolutePath());
		mediaRecorder.setPreviewDisplay(svVedio.getHolder().getSurface());// 设置预览效果
		// 每段录像最长5分钟，单位毫秒
		mediaRecorder.setMaxDuration(30 * 10 * 1000);
	}

	/**
	 * Each click toggles the collecting flag and the visibility of the input field, and shows a
	 * toast for the new state.
	 */
	public void onEyeClick(View v) {
		if (!collecting) {
			etCollect.setVisibility(View.VISIBLE);
			collecting = true;
			Toast.makeText(this, "启动识别", Toast.LENGTH_LONG).show();
		} else {
			etCollect.setVisibility(View.GONE);
			collecting = false;
			Toast.makeText(this, "关闭识别", Toast.LENGTH_LONG).show();
		}
	}

	public void onBackClick(View v) {
		this.finish();
	}

	/**
	 * Only toggles the map view's visibility; the map is initialised once, in surfaceCreated.
	 */
	public void onPlaceClick(View v) {
		if (!locating) {
			locating = true;

			mapView.setVisibility(View.VISIBLE);
		} else {
			locating = false;
			mapView.setVisibility(View.GONE);
		}
	}

	/**
	 * Stopping calls stop and reset, then lock so the app owns the camera again. Starting stops
	 * the preview and unlocks the camera so the recorder can use it. If anything throws, the flag,
	 * the recorder and the camera lock are rolled back so the next click starts cleanly.
	 */
	public void onRecordClick(View v) {// 摄像按钮 让摄像开始或停止
		if (recording) {
			recording = false;
			mediaRecorder.stop();
			mediaRecorder.reset(); // 重置录像机
			camera.lock();
			btnAction.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_action_play));
			Toast.makeText(this, "停止行车记录仪", Toast.LENGTH_LONG).show();
		} else {
			try {
				recording = true;
				camera.stopPreview();
				camera.unlock();
				mediaRecorder.setOnInfoListener(this);
				initRecorder();
				mediaRecorder.prepare(); // 准备
				mediaRecorder.start(); // 开始录像
				btnAction.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_action_stop));
				Toast.makeText(this, "启动行车记录仪", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage());
				recording = false;
				mediaRecorder.reset();
				camera.lock();
			}
		}
	}

	/**
	 * 初始化AMap对象
	 */
	private void initMap() {
		// Reuses the existing AMap, so calling this again (each surfaceCreated) only reapplies the
		// style and UI settings.
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		myLocationStyle = new MyLocationStyle();// 初始化定位蓝点样式类
		myLocationStyle.interval(Constants.DELAY_MILLIS_LOCATION);// 设置连续定位模式下的定位间隔
		myLocationStyle.myLocationType(2);
		aMap.setMyLocationStyle(myLocationStyle);// 设置定位蓝点的Style
		aMap.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
		aMap.setTrafficEnabled(true);// 设置显示实时路况图层，aMap是地图控制器对象。
		// Zoom level 16 is applied once here; the map does not change zoom elsewhere.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		mUiSettings = aMap.getUiSettings();// 实例化UiSettings类对象
		mUiSettings.setZoomControlsEnabled(false); // 隐藏放大缩小按钮
		mUiSettings.setMyLocationButtonEnabled(false);// 不显示定位按钮
		mUiSettings.setCompassEnabled(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 设置常亮状态

		setContentView(R.layout.activity_vedio);

		app = (TjxApp) getApplication();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);// 激活主菜单按纽，并显示一个向左的小箭头
		actionBar.setDisplayShowHomeEnabled(false);// 隐藏主菜单按纽左边的小图标

		btnAction = (ImageButton) findViewById(R.id.btnAction);
		btnCollect = (ImageButton) findViewById(R.id.btnCollect);
		tvLocation = (TextView) findViewById(R.id.tvLocation);
		etCollect = (EditText) findViewById(R.id.etCollection);
		svVedio = (SurfaceView) findViewById(R.id.svVedio);

		SurfaceHolder holder = svVedio.getHolder();
		holder.addCallback(this);

		camera = Camera.open();

		// ============ Timer Task ==========

		handler.post(taskRefresh);

		// ============= Map Obj ===========
		mapView = (TextureMapView) findViewById(R.id.map);
		// The map view gets each lifecycle call that the activity receives (create, resume, pause,
		// destroy, save state).
		mapView.onCreate(savedInstanceState);// 此方法必须重写

		// =============== Check Memory ===========
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		// This block only shows and prints the storage paths; the recording folder is built below
		// from SukeFile.
		if (sdCardExist) {
			File sdDir = null;
			File dataDir = null;
			File rootDir = null;
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
			dataDir = Environment.getDataDirectory();
			rootDir = Environment.getRootDirectory();
			Toast.makeText(this, sdDir.toString(), Toast.LENGTH_LONG).show();
			System.out.println("getExternalStorageDirectory(): "
					+ sdDir.toString());
			System.out.println("getDataDirectory(): " + dataDir.toString());
			System.out.println("getRootDirectory(): " + rootDir.toString());
		}

		SukeFile sFile = new SukeFile("/xche");
		SDPath = sFile.getSDPath();
		dirVedio = sFile.getSDPath();

		// ========== Year dir ==========
		dirVedio += "/" + util.getYear();
		if (!sFile.isFileExist(SDPath + dirVedio)) {
			sFile.createDir(dirVedio);
		}
		dirVedio += "/" + util.getMonth();
		if (!sFile.isFileExist(SDPath + dirVedio)) {
			sFile.createDir(dirVedio);
		}
		dirVedio += "/" + util.getDay();
		if (!sFile.isFileExist(dirVedio)) {
			sFile.createDir(dirVedio);
		}
		// /============ End ==========
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vedio, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// The preview is restarted by surfaceChanged when the surface comes back.
		camera.stopPreview();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		// The recorder is stopped only while a segment is running, and it is released before the
		// camera that it was using.
		mapView.onDestroy();
		handler.removeCallbacks(taskRefresh);
		if (recording) {
			mediaRecorder.stop();
		}
		mediaRecorder.release();
		camera.release();
		camera = null;
		super.onDestroy();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The preview surface is attached here, but the preview itself starts in
			// surfaceChanged, after the size is known.
			camera.setPreviewDisplay(svVedio.getHolder());
			initMap();
		} catch (Exception e) {
			Log.e("", e.getLocalizedMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Uses the first entry of the supported preview sizes and sets it as the preview size.
		// Then the preview starts again; this also restarts it after onPause stopped it.
		Camera.Parameters params = camera.getParameters();
		List<Camera.Size> list = params.getSupportedPreviewSizes();
		// Takes the first supported size with no ranking, so the chosen resolution depends on the
		// order the device reports; an empty list would throw here.
		Camera.Size size = list.get(0);
		params.setPreviewSize(size.width, size.height);
		camera.setParameters(params);
		camera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// 达到最大录像时间后开始新一段录像
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			String fileName = String.valueOf(util.getDateline()) + ".mp4";
			File output = new File(dirVedio, fileName);
			if (output.exists()) {
				output.delete();
			}
			try {
				mr.stop();
				mr.reset();
				camera.lock();
				camera.unlock();
				initRecorder();
				mediaRecorder.prepare(); // 准备
				mediaRecorder.start(); // 开始录像
			} catch (IllegalStateException e) {
				if (e.getLocalizedMessage() != null) {
					Log.e("OnInfor", e.getLocalizedMessage());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
	}

	/************************************************************************************/
	private class ReflashRunnable implements Runnable {
		@Override
		public void run() {
			AMapLocation loc = app.getLocation();
			if (loc != null) {
				// For example, a reported 10 m/s gives 10 × 3.6 = 36.0, shown as "36.0".
				double speed = loc.getSpeed() * 3.6;// m/s to Km/h
				String dir = "未知";

				tvLocation.setText(String.format("当前车速: %.1f 公里/小时，方向: %s", speed, dir));
			}
			// Rescheduling happens even when no location is available, so the label resumes on its
			// own once app.getLocation() returns one; onDestroy removes the callback to end the
			// loop.
			handler.postDelayed(this, 2 * 1000);// 设置下次执行self的时间间隔
		}
	}

	private class VedioHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Message SRV_CODE_VEDIO starts a recording. The camera is unlocked first so the recorder can
			// use it.
			if (msg.what == Constants.SRV_CODE_VEDIO) {
				try {
					camera.unlock();
					mediaRecorder.setOnInfoListener(VedioActivity.this);
					initRecorder();
					mediaRecorder.prepare();
					mediaRecorder.start();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				super.handleMessage(msg);
			}
		}
	}
}
