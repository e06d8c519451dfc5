/*
 * Shows the front camera's live preview in a SurfaceView so the screen works as a mirror. The
 * surface callbacks drive the camera: creation opens the first front-facing camera and attaches
 * the holder. A size change rotates the display, picks a preview size and resizes the view to its
 * aspect ratio, then starts the preview. Destruction stops and releases the camera, and onDestroy
 * also releases it if the surface was not destroyed first.
 */
package jp.mideren.sinchan2.fragment;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.List;

import jp.mideren.sinchan2.NativeAppActivity;
import jp.mideren.sinchan2.R;
import jp.mideren.sinchan2.util.Logger;

public class NativeMirrorFragment extends Fragment {

	private SurfaceView mSurfaceMirror;
	private SurfaceHolder mSurfaceHolder;
	NativeAppActivity mNativeAppActivity;
	private List<Camera.Size> mSupportedPreviewSizes;
	/**
	 * Opened and released only inside the surface callbacks and onDestroy, and null whenever no
	 * surface exists.
	 */
	private Camera mCamera = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.e("in Native Mirror Fragment onCreateView");
		mNativeAppActivity = (NativeAppActivity)getActivity();
		View view = inflater.inflate(R.layout.native_mirror_fragment, container, false);

		mCamera = null;

		mSurfaceMirror = (SurfaceView)view.findViewById(R.id.surfaceMirror);
		mSurfaceHolder = mSurfaceMirror.getHolder();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Before Honeycomb a camera preview needs a push-buffers surface type.
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		mSurfaceHolder.addCallback(new SurfaceHolder.Callback()
		{
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				if (mCamera != null) {
					// The preview is stopped before release, and mCamera is nulled so a later
					// surfaceCreated opens a new camera.
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
				}
			}

			public void surfaceCreated(SurfaceHolder holder) {
				Logger.e("Native Mirror Fragment in surfaceCreated.");
				if (NativeMirrorFragment.this.setCameraObj() == true) {
					try {
						mCamera.setPreviewDisplay(mSurfaceHolder);
					} catch (Exception exception) {
						Logger.e("Native Mirror Fragment surfaceCreated error!");
						exception.printStackTrace();
					}
				}
			}


			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				if (mCamera != null) {
					// The preview must be stopped before the orientation and preview size can
					// change.
					mCamera.stopPreview();

					mCamera.setDisplayOrientation(90);		// カメラの取り付け向きで、プレビューがひっくり返るので合わせる
					
					Camera.Parameters params = mCamera.getParameters();

					/** Use a preview size that is closest to the width and height of view */
					int prevWidth = width;
					int prevHeight = height;
					int tmpWidth = 0;
					mSupportedPreviewSizes = params.getSupportedPreviewSizes();
					// After the 90 degree turn, the view width matches a size's height and the
					// view height matches its width. The loop keeps the fitting size with the
					// largest height. For example, with a 720x1280 view and sizes 1920x1080,
					// 1280x720 and 640x480, it keeps 1280x720.
					for (Size currSize : mSupportedPreviewSizes) {
						if((width >= currSize.height) &&
						   (height >= currSize.width) &&
						   (tmpWidth < currSize.height)) {
							tmpWidth = currSize.height;
							prevWidth = currSize.height;
							prevHeight = currSize.width;
						}
					}
					// Arguments are swapped back to the camera's own width and height order.
					params.setPreviewSize(prevHeight, prevWidth);

					/** take the smaller of the view / preview scale factors */
					float wScale = (float)width / (float)prevWidth;
					float hScale = (float)height / (float)prevHeight;
					// For example, an 800x1280 view with a 720x1280 preview gives wScale ≈ 1.11
					// and hScale = 1.0. Taking 1.0 makes the view 720x1280.
					if (!(wScale < hScale)) {
						wScale = hScale;
					}

					ViewGroup.LayoutParams layoutParams = mSurfaceMirror.getLayoutParams();
					/** Scale the SurfaceView keeping the aspect ratio of the preview */
					layoutParams.width  = (int)((float)prevWidth  * wScale);
					layoutParams.height = (int)((float)prevHeight * wScale);
					mSurfaceMirror.setLayoutParams(layoutParams);

					mCamera.setParameters(params);
					mCamera.startPreview();
				}
			}
		});

		return view;
	}

	/**
	 * Opens the first front-facing camera and returns true. If that open throws, the search stops,
	 * a toast is shown and it returns false. Devices without a front camera also get the toast.
	 */
	private boolean setCameraObj()
	{
		boolean result = true;

		if (mCamera == null) {
			CameraInfo info = new CameraInfo();

			for (int id = 0; id < Camera.getNumberOfCameras(); id++) {

				Camera.getCameraInfo(id, info);
				if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
					try {
						mCamera = Camera.open(id);
						return result;
					}
					catch(Exception e) {
						Logger.i("NativeMirrorFragment setCameraObj Camera not open....");
						break;
					}
				}
			}
		}

		Toast.makeText(mNativeAppActivity, mNativeAppActivity.getString(R.string.TEXT_MIRROR_NONE), Toast.LENGTH_SHORT).show();
		return false;
	}

	@Override
	public void onResume()
	{
		// The camera lifecycle here is tied to the surface callbacks, not to resume and pause.
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

}
