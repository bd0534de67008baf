/*
 * Shares image or video bytes with another app. A share code selects a target package. The bytes
 * are written to a timestamped file in a share folder on external storage, and an ACTION_SEND
 * intent carrying that file's URI and a message is started from the held activity. When no package
 * maps to the code, the package is not installed, the file write fails or no activity accepts the
 * intent, a dialog offers to open the package's store page instead. One static instance is kept
 * and its activity is replaced on each getInstance call, so getInstance must first run with a
 * non-null activity.
 */
package com.common.android.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Share {
	private final static String TAG = "Share";
	private static Share instance = null;
	/**
	 * Serves as the package manager source, the launcher of intents, the UI-thread target and the
	 * dialog context.
	 */
	private Activity mActivity = null;
	
	/**
	 * getShareAppsPkg maps codes 1, 2, 3 and 5 to a package and maps 4 and 6 to null. Shares with
	 * 4 or 6 therefore never launch and always fall through to the download dialog.
	 */
	public static final int SHARE_APP_CODE_INSTAGRAM = 1;
	public static final int SHARE_APP_CODE_FACEBOOK = 2;
	public static final int SHARE_APP_CODE_TWITTER = 3;
	public static final int SHARE_APP_CODE_EMAIL = 4;
	public static final int SHARE_APP_CODE_PINTEREST = 5;
	public static final int SHARE_APP_CODE_MESSAGES = 6;
	
	private Share(Activity activity) {
		// Only the first getInstance call reaches this constructor, so only a null activity on
		// that call throws.
		if (activity == null || !(activity instanceof Activity))
			throw new IllegalArgumentException("Share initalization needs activity.");
		mActivity = activity;
	}
	
	/**
	 * Lazily creates one shared instance. Each later call hands it the caller's activity, so a
	 * destroyed activity is not kept.
	 */
	public static Share getInstance(Activity activity) {
		if (instance == null)
			instance = new Share(activity);
		else if (activity != null)
			instance.mActivity = activity;
		return instance;
	}

	public void shareImageTo(final int appCode, byte[] data, String msg, String subject) {
		// The dialog appears whenever the share did not start. That includes a failed file write,
		// not only a missing app.
		if (!startImageShareActivity(appCode, data, msg, subject))
			showSetupClientDlg(appCode);
	}

	public void shareVideoTo(final int appCode, byte[] data, String msg, String subject) {
		if (!startVideoShareActivity(appCode, data, msg, subject))
			showSetupClientDlg(appCode);
	}

	private final static String GP_STORE_INSTAGRAM = "";
	private final static String GP_STORE_FACEBOOK = "";
	private final static String GP_STORE_TWITTER = "";
	private final static String GP_STORE_EMAIL = "";
	private final static String GP_STORE_PINTEREST = "";
	private final static String GP_STORE_MESSAGES = "";
	private final static String AMZ_STORE_INSTAGRAM = "";
	private final static String AMZ_STORE_FACEBOOK = "";
	private final static String AMZ_STORE_TWITTER = "";
	private final static String AMZ_STORE_EMAIL = "";
	private final static String AMZ_STORE_PINTEREST = "";
	private final static String AMZ_STORE_MESSAGES = "";
	/**
	 * Returns null for codes 4 and 6 and for any code outside 1 to 6. Callers treat null as having
	 * no share target.
	 */
	private String getShareAppsPkg(int appCode) {
		String pkg = null;
		switch (appCode) {
		case SHARE_APP_CODE_FACEBOOK :
			pkg = "com.facebook.katana";
			break;
			
		case SHARE_APP_CODE_TWITTER :
			pkg = "com.twitter.android";
			break;
			
		case SHARE_APP_CODE_PINTEREST :
			pkg = "com.pinterest";
			break;
				
		case SHARE_APP_CODE_INSTAGRAM :
			pkg = "com.instagram.android";
			break;
		
		case SHARE_APP_CODE_EMAIL :
			break;
		case SHARE_APP_CODE_MESSAGES :
			break;
			
		}
		return pkg;
	}

	private boolean startVideoShareActivity(int appCode,
			byte[] data, String msg, String subject) {
		boolean started = false;
		
		final String pkg = getShareAppsPkg(appCode);
		if (pkg != null) {
			// The launch intent is null when the package is not installed. The method then returns
			// false and the caller shows the prompt; else the file is sent to the app.
			if (mActivity.getPackageManager().getLaunchIntentForPackage(pkg) != null) {
				Intent videoShareIntent = new Intent(Intent.ACTION_SEND);
				videoShareIntent.setType("video/*");
				
				// The payload is written to external storage before launching. The returned file
				// is null when the write failed.
				File videoFile = createShareFile("/share", "mp4", data);
				if (videoFile != null) {
					videoShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
					videoShareIntent.putExtra(Intent.EXTRA_TEXT, msg);
					if (appCode == SHARE_APP_CODE_EMAIL)
						videoShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					// Limits intent resolution to the target package, so only its activities can
					// receive the send. The lookup repeats the one above and yields the same
					// package.
					videoShareIntent.setPackage(getShareAppsPkg(appCode));
					try {
						// Images and video both use request code 161, so the activity's result
						// handler cannot tell them apart by code.
						mActivity.startActivityForResult(videoShareIntent, 161);
						started = true;
					}catch (ActivityNotFoundException e) {
						Log.e(TAG, "Activtiy not found, appCode = " + appCode);
					}
				}
			}
		}
		
		return started;
	}

	private boolean startImageShareActivity(int appCode,
			byte[] data, String msg, String subject) {
		boolean started = false;
		
		final String pkg = getShareAppsPkg(appCode);
		if (pkg != null) {
			if (mActivity.getPackageManager().getLaunchIntentForPackage(pkg) != null) {
				Intent photoShareIntent = new Intent(Intent.ACTION_SEND);
				photoShareIntent.setType("image/*");
				
				File imageFile = createShareFile("/share", "jpg", data);
				if (imageFile != null) {
					photoShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
					photoShareIntent.putExtra(Intent.EXTRA_TEXT, msg);
					if (appCode == SHARE_APP_CODE_EMAIL)
						photoShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					photoShareIntent.setPackage(getShareAppsPkg(appCode));
					try {
						mActivity.startActivityForResult(photoShareIntent, 161);
						started = true;
					}catch (ActivityNotFoundException e) {
						Log.e(TAG, "Activtiy not found, appCode = " + appCode);
					}
				}
			}
		}
		
		return started;
	}
	
	private void showSetupClientDlg(final int appCode) {
		// Dialogs must be shown on the UI thread. Posting here lets the share methods be called
		// from any thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(mActivity)
					.setMessage("No Client App detected. Go to download now?")
					.setPositiveButton("Yes, Get it", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The store link is built from the same package lookup; the codes that
							// map to null have no store page, so nothing is opened for them.
							if (getShareAppsPkg(appCode) == null)
								return;
							Uri uri = Uri.parse("market://details?id=" + getShareAppsPkg(appCode));
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							try {
								mActivity.startActivity(it);
							}catch (ActivityNotFoundException e) {
							}
						}
					})
					.setNegativeButton("No, thanks", null)
					.show();
			}
		});
	}

	/**
	 * Returns null when the file can't be written. Exceptions are printed, not thrown.
	 */
	private File createShareFile(String subDir, String fileExt, byte[] data) {
		File f = null;
		BufferedOutputStream out = null;
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard.getAbsolutePath() + subDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// Names are the local time to the second plus the extension. Two writes with the same
			// extension within one second get the same path, and the second write truncates the
			// first.
			SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
			String dateStr = s.format(new Date());
			String filename = dateStr + "." + fileExt;
			f = new File(dir, filename);

			FileOutputStream fos = new FileOutputStream(f);
			out = new BufferedOutputStream(fos);
			// A null data array throws here and is caught, which yields a null file.
			out.write(data);
		}catch (Exception e) {
			e.printStackTrace();
			// Failures in reaching the directory, opening the stream or writing end here. A file
			// already created is left on disk but is not shared.
			f = null;
		} finally {
			// Flushing before close pushes buffered bytes to disk. The stream is closed even when
			// the flush fails, and the file is then not shared.
			if (out != null) {
				try {
					try {
						out.flush();
					} finally {
						out.close();
					}
				} catch (Exception e) {
					f = null;
				}
			}
		}
		
		return f;
	}
}
