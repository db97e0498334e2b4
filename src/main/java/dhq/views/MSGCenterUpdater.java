/*
 * Implements IMSGUpdater by writing capture and upload status into text views owned by
 * CamActivity: a summary line with resolution, capture rate and upload counts, two message lines,
 * and a numeric badge. setNumStatusView must be called first; until then the view-updating methods
 * return early because their views are null. View changes are posted through runOnUiThread, so
 * they run on the UI thread whichever thread calls in. Each posted run reads the shared static
 * counters in CoreParams, UploadFTPPhotoTask and UploadFTPVideoTask at the moment it executes.
 */
package dhq.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import dhq.Iface.IMSGUpdater;
import dhq.cloudcamera.CamActivity;
import dhq.common.ui.IconTextView2;
import dhq.common.util.LocalResource;
import dhq.common.util.NetworkUtil;
import dhq.common.util.StringUtil;
import dhq.common.util.TextUtils;
import dhq.data.CoreParams;
import dhq.service.UploadFTPPhotoTask;
import dhq.service.UploadFTPVideoTask;
import dhq.ui.AppBase;
import dhq.util.PhotoSettings;

public class MSGCenterUpdater implements IMSGUpdater {
	private final String TAG = "MSGCenterUpdater";

	private final CamActivity mActivity;
	private final PhotoSettings mSettings;

	TextView mTextView;
	TextView mMotionTextView, mMotionTextView2;
	TextView liveViewNum, liveViewNum2;
	/**
	 * NormalColor is opaque white; AlertColor (red) marks an upload backlog or network trouble,
	 * and CoolColor (light green) marks the normal state.
	 */
	private final int NormalColor = Color.argb(255, 255, 255, 255);
	private final int AlertColor = Color.argb(255, 221, 0, 0);
	private final int CoolColor = Color.argb(255, 170, 255, 150);

	public MSGCenterUpdater(Context context) {
		// The context must be a CamActivity, because any other Context throws ClassCastException
		// here.
		mActivity = (CamActivity) context;
		mSettings = new PhotoSettings(AppBase.getAppBaseInstance());
	}

	public void setNumStatusView(TextView mTextView, TextView mMotionTextView, TextView mMotionTextView2, IconTextView2 liveViewNum,
								 TextView liveViewNum2) {
		this.mTextView = mTextView;
		this.mMotionTextView = mMotionTextView;
		this.mMotionTextView2 = mMotionTextView2;
		this.liveViewNum = liveViewNum;
		this.liveViewNum2 = liveViewNum2;
	}

	@Override
	public void UpdateText() {
		if (mTextView == null)
			return;

		// Mode 0 takes this branch only when librarySupport is false; mode 0 with library support,
		// and any model_select other than 1, fall through to the final video branch.
		if (mSettings.model_select == 0 && !mSettings.librarySupport) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// More than three queued uploads turns the summary red: 4 queued gives
					// AlertColor, 3 gives CoolColor.
					if (CoreParams.gUploadingCount > 3) {
						mTextView.setTextColor(AlertColor);
					} else {
						mTextView.setTextColor(CoolColor);
					}
					// In this branch the rate text is fixed and the resolution shown is the video
					// size, although the count is of uploaded photos.
					String msg = mSettings.mSelectVideoW + "X" + mSettings.mSelectVideoH + ", 1 image / s"
							+ LocalResource.getInstance().GetString("images_uploaded") + " " + UploadFTPPhotoTask.uploadedCount
							+ LocalResource.getInstance().GetString("queued_part") + " " + CoreParams.gUploadingCount;
					mTextView.setText(msg);

				}

			});
		} else if (mSettings.model_select == 1) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (CoreParams.gUploadingCount > 3)
						mTextView.setTextColor(AlertColor);
					else
						mTextView.setTextColor(CoolColor);
					int mRecordDuration = mSettings.mSelect_FrequencyII;
					// An interval under 100 ms is replaced by mRefreshDurationII and saved to
					// preferences as mSelect_FrequencyII; this also keeps the division below away
					// from zero.
					if (mRecordDuration < 100) {
						mRecordDuration = mSettings.mRefreshDurationII;
						mSettings.SavePreferSettings("mSelect_FrequencyII", mSettings.mRefreshDurationII);
					}
					String form = " image(s) /s";
					// Interval 500 ms gives 2 per second, so "2 image(s) /s"; 1000 ms is not above
					// 1, so it shows "1 image /1s"; 120000 ms is 120 s, so "1 image /2min(s)";
					// 7200000 ms is 7200 s, so "1 image /2hour".
					Double tmp = StringUtil.StrToDouble(1000.0 / (double) mRecordDuration);
					if (tmp > 1) {
						form = StringUtil.StrToInt(tmp) + form;
					} else {
						tmp = StringUtil.StrToDouble((double) mRecordDuration / 1000.0);
						if (tmp >= 60 && tmp < 3600) {
							form = StringUtil.StrToInt(tmp / 60) + "";
							form = "1 image /" + form + "min(s)";
						} else {
							if (tmp >= 3600) {
								form = StringUtil.StrToInt(tmp / 3600) + "";
								form = "1 image /" + form + "hour";
							} else {
								form = StringUtil.StrToInt(tmp) + "";
								form = "1 image /" + form + "s";
							}
						}

					}

					String msg = mSettings.mSelectImageW + "X" + mSettings.mSelectImageH + ", " + form
							+ LocalResource.getInstance().GetString("images_uploaded") + " " + UploadFTPPhotoTask.uploadedCount
							+ LocalResource.getInstance().GetString("queued_part") + " " + CoreParams.gUploadingCount;
					mTextView.setText(msg);

				}

			});

		} else {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (CoreParams.gUploadingCount > 3)
						mTextView.setTextColor(AlertColor);
					else
						mTextView.setTextColor(CoolColor);
					int mRecordDuration = mSettings.mSelect_Frequency;
					// Only the exact value 1 counts as unset here; it is replaced by
					// mRefreshDuration and saved back as mSelect_Frequency.
					if (mRecordDuration == 1) {
						mRecordDuration = mSettings.mRefreshDuration;
						mSettings.SavePreferSettings("mSelect_Frequency", mSettings.mRefreshDuration);
					}
					String form = "";
					// Interval 40 ms gives "25 fps"; 1000 ms gives 1, which passes the >= test, so
					// "1 fps"; 2000 ms gives 0.5, so "1 frame /2s". Both fps branches build the
					// same text.
					Double tmp = StringUtil.StrToDouble(1000.0 / (double) mRecordDuration);
					if (tmp >= 1) {
						int fps = StringUtil.StrToInt(tmp);
						if (fps == 1)
							form = fps + " fps";
						else
							form = fps + " fps";
					} else {
						tmp = StringUtil.StrToDouble((double) mRecordDuration / 1000.0);
						form = "1 frame /" + StringUtil.StrToInt(tmp) + "s";
					}
					String msg = mSettings.mSelectVideoW + "X" + mSettings.mSelectVideoH + ", " + form
							+ LocalResource.getInstance().GetString("videos_uploaded") + " " + UploadFTPVideoTask.uploadedCount
							+ LocalResource.getInstance().GetString("queued_part") + " " + CoreParams.gUploadingCount;
					mTextView.setText(msg);
					// When CoreParams.playButtonStateWithNoUILock() is false, the motion line is
					// also sent the tap-to-start prompt on each summary refresh.
					if (!CoreParams.playButtonStateWithNoUILock())
						Toast(LocalResource.getInstance().GetString("Tap_red_start"), 0);
				}

			});
		}

	}

	@Override
	public void Toast(final String msg, int len) {
		if (mMotionTextView == null)
			return;

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMotionTextView.setTextColor(NormalColor);

				// The record_in text always replaces the line. Other messages are refused while
				// the line shows the maximum-storage or tap-to-start notice, or while it shows
				// "retried times" and the new message is a recording message, so those notices
				// stay until record_in is posted.
				if (msg.equalsIgnoreCase(LocalResource.getInstance().GetString("record_in")))
					mMotionTextView.setText(msg);
				else if (!mMotionTextView.getText().toString().contains(LocalResource.getInstance().GetString("reached_maximum_storage"))
						&& !mMotionTextView.getText().toString().contains(LocalResource.getInstance().GetString("Tap_red_start"))
						&& !(mMotionTextView.getText().toString().contains("retried times")
						&& (msg.contains("Recording")||msg.contains(LocalResource.getInstance().GetString("Recording_text")))))
					mMotionTextView.setText(msg);
			}
		});

	}

	@Override
	public void Toast2(final String msg, int len, final int color) {
		// An empty message is ignored before anything is posted.
		if (mMotionTextView2 != null && !TextUtils.isEmpty(msg)) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Messages starting with the FTP success prefix skip the network checks. Any
					// other message is dropped in favour of a no-internet notice when
					// CoreParams.WithInternetIssue is set or the connectivity check fails.
					if (!msg.startsWith(LocalResource.getInstance().GetString("cameraprev_ftp_succtip_firstPart"))) {
						if (CoreParams.WithInternetIssue) {
							mMotionTextView2.setTextColor(AlertColor);
							if (CoreParams.WithInternetIssue)
								mMotionTextView2.setText(LocalResource.getInstance().GetString("no_internet_issue"));
							return;
						}

						//see if there is no internet
						if (!NetworkUtil.isInternetAvailable(AppBase.getAppBaseInstance())) {
							mMotionTextView2.setTextColor(AlertColor);
							mMotionTextView2.setText(LocalResource.getInstance().GetString("no_internet"));
							return;
						}
					}

					// A color argument of 1 selects AlertColor; any other value selects CoolColor.
					if (color == 1)
						mMotionTextView2.setTextColor(AlertColor);
					else
						mMotionTextView2.setTextColor(CoolColor);

					// The same sticky rule as Toast applies here, except that the tap-to-start
					// notice does not block new text.
					if (!mMotionTextView2.getText().toString().contains(LocalResource.getInstance().GetString("reached_maximum_storage"))
							&& !(mMotionTextView2.getText().toString().contains("retried times")
							&& (msg.contains("Recording")||msg.contains(LocalResource.getInstance().GetString("Recording_text")))))
						mMotionTextView2.setText(msg);

				}
			});
		}
	}

	@Override
	public void Toast3(final String msg, int len, int mountID) {
		if (liveViewNum == null || liveViewNum2 == null)
			return;

		// Parsing happens on the calling thread. A non-numeric msg leaves tmp at 0 after the stack
		// trace prints, so "3" shows the badge with 3, while "0", "-2" or "abc" hides both views.
		int tmp = 0;
		try {
			tmp = Integer.parseInt(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		final int finalNum = tmp;

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (finalNum > 0) {
					liveViewNum.setVisibility(View.VISIBLE);
					liveViewNum2.setBackgroundResource(LocalResource.getInstance().GetDrawableID("textview_style2"));
					liveViewNum2.setVisibility(View.VISIBLE);
					liveViewNum2.setText(msg);

					// Raising liveViewNum last leaves it above liveViewNum2 when the two share a
					// parent.
					liveViewNum2.bringToFront();
					liveViewNum.bringToFront();
				} else {
					liveViewNum.setVisibility(View.INVISIBLE);
					liveViewNum2.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	public void ToastError(final String msg) {
		if (mMotionTextView2 == null)
			return;

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An error always uses AlertColor, and the network notices take precedence over
				// the error text itself.
				if (CoreParams.WithInternetIssue) {
					mMotionTextView2.setTextColor(AlertColor);
					if (CoreParams.WithInternetIssue)
						mMotionTextView2.setText(LocalResource.getInstance().GetString("no_internet_issue"));
				} else {
					if (!NetworkUtil.isInternetAvailable(AppBase.getAppBaseInstance())) {
						mMotionTextView2.setTextColor(AlertColor);
						mMotionTextView2.setText(LocalResource.getInstance().GetString("no_internet"));
					} else {
						mMotionTextView2.setTextColor(AlertColor);
						mMotionTextView2.setText(msg);
					}
				}
			}
		});
	}

	@Override
	public void online() {
		// offline picks its message only from playButtonStateWithNoUILock(), so online() and
		// offline(...) post the same text for the same button state.
		offline(false);
	}

	@Override
	public void offline(boolean mMotion) {
		if (CoreParams.playButtonStateWithNoUILock()) {
			Toast(LocalResource.getInstance().GetString("record_in"), 0);
		} else
			Toast(LocalResource.getInstance().GetString("Tap_red_start"), 0);
	}

	@Override
	public void JobFinished() {

	}

	@Override
	public void SetPreview(final Bitmap bitmap) {

	}

}
