/*
 * Scans QR codes with the back camera shown in a SurfaceView. It uses the same surface-driven
 * camera setup as the mirror screen. While scanning, a daemon Timer posts to mHandler on each
 * tick, which runs autofocus. After a successful focus, one preview frame is grabbed, its centre
 * square is cropped and the crop is decoded with ZXing. A decoded text stops the timer, opens a
 * result dialog and is appended to the saved history, and closing the dialog schedules a new
 * timer. mNowExecQrRepeat keeps more than one timer from running at once.
 */
package jp.mideren.sinchan2.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.mideren.sinchan2.NativeAppActivity;
import jp.mideren.sinchan2.R;
import jp.mideren.sinchan2.common.Common;
import jp.mideren.sinchan2.util.Logger;

public class NativeQRcodeFragment extends Fragment {
	private SurfaceView mSurfaceQrcode;
	private SurfaceHolder mSurfaceHolder;
	NativeAppActivity mNativeAppActivity;
	private List<Camera.Size> mSupportedPreviewSizes;
	/**
	 * Null whenever scanning is stopped. A cancelled Timer cannot schedule again, so each restart
	 * creates a new one.
	 */
	private Timer mQrReadTimer;
	private Camera mCamera = null;
	private QrReaderTimerTask mQrReaderTimerTask;
	/**
	 * A Handler made with no arguments binds to the looper of the thread that builds the fragment.
	 * Timer ticks are passed through it so camera calls leave the timer thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * True from when a timer is scheduled until a decode succeeds, the history button is pressed
	 * or onPause runs.
	 */
	private boolean mNowExecQrRepeat = false;
	private ImageButton mImgBtnToQrHistory;
	private AlertDialog mResultDialog;

	private SurfaceHolder.Callback setCallback = new SurfaceHolder.Callback() {
		public void surfaceDestroyed(SurfaceHolder holder) {
			Logger.i("SurfaceHolder.Callback surfaceDestroyed!");
			if (mCamera != null ) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			Logger.i("SurfaceHolder.Callback surfaceCreated!");
			if (NativeQRcodeFragment.this.setCameraObj() == true) {
				try {
					mCamera.setPreviewDisplay(mSurfaceHolder);
				} catch (Exception exception) {
					Logger.e("Native QRcode Fragment surfaceCreated error!");
					exception.printStackTrace();
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Logger.i("SurfaceHolder.Callback surfaceChanged!");
			if (mCamera != null) {
				mCamera.stopPreview();

				mCamera.setDisplayOrientation(90);		// カメラの取り付け向きで、プレビューがひっくり返るので合わせる
				
				Camera.Parameters params = mCamera.getParameters();

				/** Use a preview size that is closest to the width and height of view */
				int prevWidth = width;
				int prevHeight = height;
				int tmpWidth = 0;
				mSupportedPreviewSizes = params.getSupportedPreviewSizes();
				// Same size choice as the mirror screen: the fitting size with the largest height
				// wins, compared against the rotated view.
				for (Size currSize : mSupportedPreviewSizes) {
					if((width >= currSize.height) &&
					   (height >= currSize.width) &&
					   (tmpWidth < currSize.height)) {
						tmpWidth = currSize.height;
						prevWidth = currSize.height;
						prevHeight = currSize.width;
					}
				}
				params.setPreviewSize(prevHeight, prevWidth);

				/** take the smaller of the view / preview scale factors */
				float wScale = (float)width / (float)prevWidth;
				float hScale = (float)height / (float)prevHeight;
				if (!(wScale < hScale)) {
					wScale = hScale;
				}

				ViewGroup.LayoutParams layoutParams = mSurfaceQrcode.getLayoutParams();
				/** Scale the SurfaceView keeping the aspect ratio of the preview */
				layoutParams.width  = (int)((float)prevWidth  * wScale);
				layoutParams.height = (int)((float)prevHeight * wScale);
				mSurfaceQrcode.setLayoutParams(layoutParams);

				mCamera.setParameters(params);
				mCamera.startPreview();
			}
		}
	};

	public class QrReaderTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			Logger.i("QrReaderTimerTaskExec");
			// run() executes on the Timer's background thread, so the actual read is posted to
			// mHandler.
			mHandler.post(new Runnable()
			{
				public void run()
				{
					startQrRead();
				}
			});
		}
	}


	private OnClickListener setOnQrViewClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

			// A tap on the preview restarts scanning after it stopped, and has no effect while a
			// timer is already running.
			execQrcodeReadRepeat();
		}
	};

	private void startQrRead()
	{
		if (mCamera != null) {
			// Cancels any focus still in progress from the previous tick so the new autoFocus call
			// starts fresh.
			mCamera.cancelAutoFocus();
			mCamera.autoFocus(autoFocusCallback);
		}
	}

	private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Only frames taken after a successful focus are decoded. A failed focus waits for the
			// next timer tick.
			if (success) {
				// The one-shot callback delivers just the next frame, so each tick decodes at most
				// one frame.
				camera.setOneShotPreviewCallback(setPreviewCallback);
			}
		}
	};


	private Camera.PreviewCallback setPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// These are the camera's own preview dimensions. setDisplayOrientation does not rotate
			// the frame bytes, so the crop uses these unrotated sizes.
			int previewWidth = mCamera.getParameters().getPreviewSize().width;
			int previewHeight = mCamera.getParameters().getPreviewSize().height;
			Rect qrRect = getQRguideRect(previewWidth, previewHeight);

			// The crop rectangle must lie inside previewWidth by previewHeight, or the luminance
			// source rejects it when it is built.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
					data,
					previewWidth,
					previewHeight,
					qrRect.left, qrRect.top,
					qrRect.width(), qrRect.height(),
					false
					);

			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			Reader reader = new QRCodeReader();
			try {
				// decode throws when no QR code is found in the crop. The catch shows the tutorial
				// toast, and the timer keeps running for another try.
				String text = reader.decode(bitmap).getText();
				// Stopping the timer first means no further frames are scanned while the result
				// dialog is open.
				mQrReadTimer.cancel();
				mQrReadTimer = null;
				mNowExecQrRepeat = false;
				showQrReadResultDialog(text);
				saveQrcodeHistory(text);
			} catch (Exception e) {
				Toast.makeText(mNativeAppActivity, getString(R.string.TEXT_QRCODE_READ_TUTORIAL), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Opens the first back-facing camera. If that open throws, the search stops, and any failure
	 * shows a toast and returns false.
	 */
	private boolean setCameraObj()
	{
		boolean result = false;

		if (mCamera == null) {
			CameraInfo info = new CameraInfo();

			for (int id = 0; id < Camera.getNumberOfCameras(); id++) {

				Camera.getCameraInfo(id, info);
				if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
					try {
						mCamera = Camera.open(id);
						result = true;
						break;
					}
					catch(Exception e) {
						Logger.i("NativeQrcodeFragment setCameraObj Camera not open....");
						break;
					}
				}
			}
		}

		if (result == false) {
			Toast.makeText(mNativeAppActivity, mNativeAppActivity.getString(R.string.TEXT_QRCODE_CAMERA_NONE), Toast.LENGTH_SHORT).show();
		}

		return result;
	}





	/**
	 * Builds a square of side 2 × qr_guide_line_length around the frame centre. For example, a
	 * 1280x720 frame with a 200 px guide gives centre (640,360) and rect (440,160)-(840,560),
	 * 400x400. The guide length must be at most half the smaller frame side, or the rect runs past
	 * the frame.
	 */
	private Rect getQRguideRect(int imgWidth, int imgHeight)
	{
		Rect rect = new Rect();

		int center_x = imgWidth / 2;
		int center_y = imgHeight / 2;
		// Gives a pixel length from resources, which is then used directly as a distance in
		// preview-frame pixels.
		int guideWidthPx = getResources().getDimensionPixelSize(R.dimen.qr_guide_line_length);
		int start_x = center_x - guideWidthPx;
		int start_y = center_y - guideWidthPx;
		int end_x = start_x + (guideWidthPx * 2);
		int end_y = start_y + (guideWidthPx * 2);
		rect.set(start_x, start_y, end_x, end_y);
		
		return rect;
	}
	private void showQrReadResultDialog(String message)
	{
		LayoutInflater inflater = (LayoutInflater)mNativeAppActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.qrcode_result_dialog, null);		// カスタマイズ用のレイアウトを読み込む

		TextView resultString = (TextView)layout.findViewById(R.id.textQrReadResult);
		resultString.setText(message);
		AlertDialog.Builder builder = new AlertDialog.Builder(mNativeAppActivity);

		builder.setView(layout);
		builder.setNegativeButton(R.string.BUTTON_QRCODE_RESULT_CLOSE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				execQrcodeReadRepeat();
			}
		});

		// Because the dialog cannot be cancelled, its close button is the only way out, and that
		// button restarts scanning.
		builder.setCancelable(false);	// 戻るキーで範囲外を押しても表示しないようにする
		mResultDialog = builder.create();
		mResultDialog.show();
	}

	private void execQrcodeReadRepeat() {
		Logger.i("execQrcoderead Repeat!!");

		if(mNowExecQrRepeat == false) {
			Logger.i("execQrcoderead Repeat GO!!");

			// Passing true makes the Timer a daemon thread. The first tick comes after
			// QRCODE_READ_FIRST_PERIOD, and later ticks repeat every QRCODE_READ_PERIOD.
			mQrReadTimer = new Timer(true);
			mQrReaderTimerTask = new QrReaderTimerTask();
			mQrReadTimer.schedule(mQrReaderTimerTask, Common.QRCODE_READ_FIRST_PERIOD, Common.QRCODE_READ_PERIOD);
			mNowExecQrRepeat = true;
		}
	}

	/**
	 * Appends the text to the stored list and drops the oldest entry when the list goes over the
	 * limit. With a limit of 10 and 10 stored entries, adding one makes 11, and removing index 0
	 * brings it back to 10. Duplicate texts are kept.
	 */
	public void saveQrcodeHistory(String readStr) {
		ArrayList<String> arrayHistries = Common.getPreferenceQrcodeHistories(mNativeAppActivity);
		arrayHistries.add(readStr);
		if (arrayHistries.size() > Common.QRCODE_MAX_HISTORY_COUNT) {
			arrayHistries.remove(0);
		}
		Common.setPreferenceQrcodeHistories(mNativeAppActivity, arrayHistries);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.e("in Native Qrcode Fragment onCreateView");
		mNativeAppActivity = (NativeAppActivity)getActivity();
		View view = inflater.inflate(R.layout.native_qrcode_fragment, container, false);

		mCamera = null;

		mSurfaceQrcode = (SurfaceView)view.findViewById(R.id.surfaceQrcode);
		mSurfaceQrcode.setOnClickListener(setOnQrViewClickListener);
		mSurfaceHolder = mSurfaceQrcode.getHolder();
		mSurfaceHolder.addCallback(setCallback);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		mImgBtnToQrHistory = (ImageButton)view.findViewById(R.id.imageButtonToQrHistory);
		mImgBtnToQrHistory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mQrReaderTimerTask != null) {
					// Stops the scan timer before switching screens so no further ticks fire.
					mQrReadTimer.cancel();
					mQrReadTimer = null;
					mNowExecQrRepeat = false;
				}
				mNativeAppActivity.changeFragment("native_qrhistory_fragment");
			}
		});
		
		return view;
	}


	@Override
	public void onResume()
	{
		Logger.i("NativeQRcodeFragment onResume!");
		super.onResume();
		// While the result dialog is still showing, scanning is not restarted here. Closing the
		// dialog restarts it instead.
		if (!((mResultDialog != null) && (mResultDialog.isShowing()))) {
			execQrcodeReadRepeat();
		}
	}

	@Override
	public void onDestroy()
	{
		Logger.i("NativeQRcodeFragment onDestroy!");
		// Releases the camera when the surface was not destroyed first.
		if(mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
		}
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		Logger.i("NativeQRcodeFragment onPause!");
		// The timer and its task are cancelled and the flag cleared so the next onResume can
		// schedule a new timer.
		if (mQrReadTimer != null) {
			mQrReadTimer.cancel();
			mQrReadTimer = null;
			if (mQrReaderTimerTask != null) {
				mQrReaderTimerTask.cancel();
				mQrReaderTimerTask = null;
			}
			mNowExecQrRepeat = false;
		}
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		Logger.i("NativeQRcodeFragment onStop!");
		super.onStop();
	}
}
