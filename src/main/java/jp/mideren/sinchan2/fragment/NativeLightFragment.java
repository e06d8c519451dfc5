/*
 * Turns the device's camera flash on and off as a flashlight. onResume opens camera 0 and starts a
 * preview, and onPause releases it. Each button tap goes through execLightOffOn, which stops the
 * preview, sets the flash mode, restarts the preview and flips mLightOnFlg. The on/off images and
 * buttons are swapped so only the pair for the current state is visible.
 */
package jp.mideren.sinchan2.fragment;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import jp.mideren.sinchan2.NativeAppActivity;
import jp.mideren.sinchan2.R;
import jp.mideren.sinchan2.util.Logger;

public class NativeLightFragment extends Fragment {

	private Button mBtnLightOff;
	private Button mBtnLightOn;
	private ImageView mImageLightBaseOff;
	private ImageView mImageLightBaseOn;
	
	NativeAppActivity mNativeAppActivity;
	/**
	 * Flipped only when a toggle reaches the end of execLightOffOn, so it tracks the flash mode
	 * last applied.
	 */
	private boolean mLightOnFlg = false;
	
	/**
	 * Null until onResume opens a camera, and set back to null in onPause. execLightOffOn treats
	 * null as having no light.
	 */
	private Camera mCamera = null;
	private SurfaceTexture mPreviewTexture = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mNativeAppActivity = (NativeAppActivity)getActivity();
		
		View view = inflater.inflate(R.layout.native_light_fragment, container, false);

		// Cleared so that onResume opens a camera for this new view instead of using an old one.
		mCamera = null;
		
		mBtnLightOff = (Button)view.findViewById(R.id.buttonLightOff);
		// Both buttons get the same action, and only one of them is visible at a time, so a tap
		// always means toggle.
		mBtnLightOff.setOnClickListener(setButtonClick());
		mBtnLightOn = (Button)view.findViewById(R.id.buttonLightOn);
		mBtnLightOn.setOnClickListener(setButtonClick());
		
		mImageLightBaseOn = (ImageView)view.findViewById(R.id.imageLightBaseOn);
		mImageLightBaseOff = (ImageView)view.findViewById(R.id.imageLightBaseOff);
		// The view starts in the off state to match mLightOnFlg = false.
		mImageLightBaseOn.setVisibility(View.GONE);
		mImageLightBaseOff.setVisibility(View.VISIBLE);

		return view;
	}

	private OnClickListener setButtonClick()
	{
		OnClickListener listener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				execLightOffOn();
			}
		};
		return listener;
	}

	/**
	 * Stops the preview, reads the parameters and picks a flash mode from mLightOnFlg. It then
	 * applies the parameters, restarts the preview and flips the flag. A null flash mode means the
	 * camera reports no flash, so the method shows a toast and changes no state.
	 */
	private void execLightOffOn()
	{
		if (mCamera == null) {
			Toast.makeText(mNativeAppActivity, mNativeAppActivity.getString(R.string.TEXT_LIGHT_NONE), Toast.LENGTH_LONG).show();
		} else {
			// Stopped before the parameters change and started again at the end of the method.
			mCamera.stopPreview();

			Parameters cam_param = mCamera.getParameters();
			String flashModeParam = cam_param.getFlashMode();
			if (flashModeParam == null) {
				Toast.makeText(mNativeAppActivity, mNativeAppActivity.getString(R.string.TEXT_LIGHT_NONE), Toast.LENGTH_LONG).show();
			} else {
				if (mLightOnFlg == false) {
					mImageLightBaseOff.setVisibility(View.GONE);
					mImageLightBaseOn.setVisibility(View.VISIBLE);
					mBtnLightOff.setVisibility(View.GONE);
					mBtnLightOn.setVisibility(View.VISIBLE);
					
					try {
						// Above API 10 the supported modes are scanned. Older versions fall back
						// to FLASH_MODE_ON directly.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
							List<String> flashModes = cam_param.getSupportedFlashModes();
							// Each entry that is not torch sets ON, and finding torch sets TORCH
							// and ends the loop. For example, [off, auto, torch] ends as TORCH,
							// and [off, on] ends as ON. A null list throws NullPointerException on
							// size(), which the RuntimeException handler catches.
							for (int i=0; i<flashModes.size(); i++) {
								Logger.e("camera:"+flashModes.get(i));
								if (flashModes.get(i).equals(Parameters.FLASH_MODE_TORCH)) {
									cam_param.setFlashMode(Parameters.FLASH_MODE_TORCH);
									break;
								} else {
									cam_param.setFlashMode(Parameters.FLASH_MODE_ON);
								}
							}
						} else {
							cam_param.setFlashMode(Parameters.FLASH_MODE_ON);
						}
					}
					catch (RuntimeException e) {
						// Returns before setParameters, so the camera's flash mode and mLightOnFlg
						// stay unchanged.
						Toast.makeText(mNativeAppActivity, mNativeAppActivity.getString(R.string.TEXT_LIGHT_NONE), Toast.LENGTH_LONG).show();
						return;
					}
					mCamera.setParameters(cam_param);
					try {
						// A SurfaceTexture with texture name 0 gives the preview a target without
						// any visible view. It is made once and released in onDestroy.
						if (mPreviewTexture == null) {
							mPreviewTexture = new SurfaceTexture(0);
						}
						// Gives the preview a surface before startPreview runs below.
						mCamera.setPreviewTexture(mPreviewTexture);
					}
					catch(Exception e) {
						Toast.makeText(mNativeAppActivity, mNativeAppActivity.getString(R.string.TEXT_LIGHT_NONE), Toast.LENGTH_LONG).show();
						Logger.e("NativeLightFragment Light on missed");
					}
					catch(Throwable e) {}	// 例外を処理しない。
				} else {
					mImageLightBaseOn.setVisibility(View.GONE);
					mImageLightBaseOff.setVisibility(View.VISIBLE);
					mBtnLightOn.setVisibility(View.GONE);
					mBtnLightOff.setVisibility(View.VISIBLE);
					// In the off branch the preview texture is left as it is, and only the flash
					// mode changes.
					cam_param.setFlashMode(Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(cam_param);
				}
				// Runs in both branches, after the new parameters have been applied.
				mCamera.startPreview();
				mLightOnFlg = !mLightOnFlg;
			}
		}
	}

	/**
	 * Opens only camera id 0. It returns true only when that open succeeds on this call, and shows
	 * a short toast otherwise.
	 */
	private boolean setCameraObj() {
		boolean result = false;

		if (mCamera == null) {
			CameraInfo info = new CameraInfo();

			Logger.d("Camera num = "+Camera.getNumberOfCameras());
			// only the first camera is tried
			int id = 0;
			// Guards against devices that report zero cameras, where opening id 0 would fail.
			if (id < Camera.getNumberOfCameras()) {

				Camera.getCameraInfo(id, info);
				try {
					// If the open throws, result stays false and mCamera stays null.
					mCamera = Camera.open(id);
					result = true;
				}
				catch(Exception e) {
					Logger.i("NativeLightFragment setCameraObj Camera not open....");
				}
			}
		}

		if (result == false) {
			Toast.makeText(mNativeAppActivity, mNativeAppActivity.getString(R.string.TEXT_LIGHT_NONE), Toast.LENGTH_SHORT).show();
		}

		return result;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The camera is reopened on every resume because onPause always releases it.
		if (mCamera == null) {
			if (this.setCameraObj() == true) {
				mCamera.startPreview();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (mPreviewTexture != null) {
			// Released here and not in onPause, because the same texture is reused across pause
			// and resume.
			mPreviewTexture.release();
		}
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (mCamera != null) {
			// Releasing lets other code open the camera while this fragment is paused. Nulling
			// mCamera makes the next onResume reopen it.
			mCamera.release();
			mCamera = null;
		}
	}
}
