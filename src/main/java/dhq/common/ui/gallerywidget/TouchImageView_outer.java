/*
 * Shows a remote image in a ZoomImageView with a second image view drawn over it, a circular
 * progress bar, a transfer-speed label and a button for switching to preview mode. setUrl starts
 * two Universal Image Loader requests. The first sends the full URL to the zoom view, with
 * listeners that drive progress, speed text and visibility. The second sends a copy of the URL,
 * with its size query value set to "th", to the overlay view. The "ViewFileBase" shared
 * preferences link calls and runs: its "ifGeneralMode" flag (default true) decides whether the
 * button and overlay show, and it also stores the last mobile-data reminder time. Events reach the
 * supplied Handler as message codes 108, 109 and 200.
 */
package dhq.common.ui.gallerywidget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import dhq.common.api.APIFileDetail;
import dhq.common.data.FuncResult;
import dhq.common.data.ObjItem;
import dhq.common.ui.IconTextView;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;
import dhq.common.util.numprogress.CircleProgressBar;

import java.io.File;
import java.math.BigDecimal;

public class TouchImageView_outer extends FrameLayout {
    /**
     * Drawable id resolved by name through LocalResource each time an instance is created.
     */
    protected int noUrlid = LocalResource.getInstance().GetDrawableID("no_photo");

    //########变量定义
    String titleNow = "";

    /**
     * Milliseconds of the last network-type check in onProgressUpdate; starting at 0 makes the
     * first progress callback run that check.
     */
    private long lastCheckTime = 0;//上一次检查网络的时间
    /**
     * Progress callbacks counted since the speed was last computed; the speed is recomputed on
     * every tenth callback, then this resets to 0.
     */
    private int speedCaculateTimes = 0;
    /**
     * Together with speedCaculateStartSize this marks the start of the current measuring window:
     * speed = (current bytes - start bytes) / elapsed seconds.
     */
    private long speedCaculateStartTime;//速度计算统计开始时间
    private long speedCaculateStartSize;//速度计算显示开始字节量
    /**
     * Last formatted speed text, kept between windows so the label keeps showing it until the next
     * recompute succeeds.
     */
    String speedStr = "";


    protected Context mContext;
    //########变量定义
    protected String stringtitle;
    //########组件
    protected ZoomImageView mImageView;
    protected ImageView loadingImageView;

    protected IconTextView deletebt;
    public IconTextView downBt;
    public IconTextView shareBt;

    protected TextView issueCheckTV;
    protected CircleProgressBar progress;
    protected TextView speedCheckTV;


    private LinearLayout top;
    private LinearLayout bottom;
    protected LinearLayout deletebtll;
    protected TextView deletebttxt;

    protected LinearLayout sharebtll;
    protected TextView sharebttxt;
    protected LinearLayout downbtll;
    protected TextView downbttxt;

    private FrameLayout backGroud;
    private Handler handler;
    /**
     * Set only by the eight-argument constructor and false otherwise; it decides whether the speed
     * label, button and overlay may show while loading, and whether message 200 is sent on
     * completion.
     */
    private boolean isServer;

    //#################构造函数
    public TouchImageView_outer(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public TouchImageView_outer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public TouchImageView_outer(Context context, IconTextView downBt, IconTextView shareBt, LinearLayout top, LinearLayout bottom, FrameLayout backGroud, Handler handler, boolean isServer) {
        super(context);
        this.mContext = context;
        this.downBt = downBt;
        this.shareBt = shareBt;
        this.top = top;
        this.bottom = bottom;
        // findViewById is called on bottom, so this constructor needs a non-null bottom bar that
        // contains these ids.
        this.sharebtll = (LinearLayout) bottom.findViewById(LocalResource.getInstance().GetIDID("viewfile2_sharetoll"));
        this.sharebttxt = (TextView) bottom.findViewById(LocalResource.getInstance().GetIDID("viewfile2_sharetotxt"));
        this.downbtll = (LinearLayout) bottom.findViewById(LocalResource.getInstance().GetIDID("filedownupll"));
        this.downbttxt = (TextView) bottom.findViewById(LocalResource.getInstance().GetIDID("filedownuptxt"));
        this.backGroud = backGroud;
        this.handler = handler;
        this.isServer = isServer;
        // init runs last because it reads top, bottom and backGroud, which must already be
        // assigned.
        init();
    }

    //#################get set util
    public ZoomImageView getmImageView() {
        return mImageView;
    }

    public void setmImageView(ZoomImageView mImageView) {
        this.mImageView = mImageView;
    }

    public ZoomImageView getImageView() {
        return mImageView;
    }

    //####################基础方法
    protected void init() {
        mImageView = new ZoomImageView(mContext);
        loadingImageView = new ImageView(mContext);
        // With the one- and two-argument constructors, top, bottom and backGroud are null here and
        // are passed as null.
        mImageView.setZoomImageViewSupperIcon(top, bottom, backGroud);
        progress = new CircleProgressBar(mContext, null);
        speedCheckTV = new TextView(mContext);
        issueCheckTV = new TextView(mContext);
        LinearLayout layout = new LinearLayout(mContext);
        //###########设置组件布局属性
        FrameLayout.LayoutParams vParam = new FrameLayout.LayoutParams(1000, 1000);
        vParam.gravity = Gravity.CENTER;
        setLayoutParams(vParam);
        FrameLayout.LayoutParams vImgParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(vImgParam);

        //###########子控件增加到布局
        addView(mImageView);
        // Uses the same params as the zoom view and is added after it, so this overlay covers the
        // zoom view until a listener hides it.
        loadingImageView.setLayoutParams(vImgParam);
        addView(loadingImageView);
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams vSecondParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        vSecondParam.gravity = Gravity.CENTER;
        layout.setLayoutParams(vSecondParam);

        LinearLayout.LayoutParams vProParm = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        vProParm.gravity = Gravity.CENTER;
        progress.setLayoutParams(vProParm);

        progress.setEnabled(true);

        layout.addView(progress);

        LinearLayout.LayoutParams vProParm2 = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        vProParm2.gravity = Gravity.CENTER;
        vProParm2.topMargin = 30;
        vProParm2.leftMargin = 30;
        vProParm2.rightMargin = 30;
        speedCheckTV.setLayoutParams(vProParm2);
        speedCheckTV.setText("Downloading...");
        speedCheckTV.setTextColor(Color.parseColor("#ff009688"));

        layout.addView(speedCheckTV);
        vProParm2.topMargin = 50;
        issueCheckTV.setLayoutParams(vProParm2);
        issueCheckTV.setText("Change to Preview mode");
        issueCheckTV.setTextColor(Color.parseColor("#ff009688"));
        issueCheckTV.setBackgroundResource(LocalResource.getInstance().GetDrawableID("shape_bg2"));
        issueCheckTV.setPadding(20, 25, 20, 25);
        issueCheckTV.setClickable(true);
        // A missing "ifGeneralMode" key counts as true, so until the preference is written as
        // false the preview button starts hidden.
        if (mContext.getSharedPreferences("ViewFileBase", Context.MODE_PRIVATE).getBoolean("ifGeneralMode", true)) {
            issueCheckTV.setVisibility(View.GONE);
        } else {
            issueCheckTV.setVisibility(View.VISIBLE);
        }
        layout.addView(issueCheckTV);

        addView(layout);
        // The null checks let this click work with the short constructors. The view only restores
        // the white background and bars, resets the label and hides the button. The switch itself
        // is left to whoever handles message 108.
        issueCheckTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (backGroud != null) backGroud.setBackgroundResource(android.R.color.white);
                if (top != null) top.setVisibility(View.VISIBLE);
                if (bottom != null) bottom.setVisibility(View.VISIBLE);
                speedCheckTV.setText("Downloading...");
                issueCheckTV.setVisibility(View.GONE);
                Message msg = Message.obtain();
                msg.what = 108;
                if (handler != null) handler.sendMessage(msg);
            }
        });

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }


    /**
     * url goes to the zoom view with the listeners below; title is stored in titleNow and sent
     * with message 200. Both requests share the same display options.
     */
    public void setUrl(String url, final String title, DisplayImageOptions thumbDisplayOptions) {
        titleNow = title;
        ImageLoader.getInstance().displayImage(url, mImageView, thumbDisplayOptions, new SimpleImageLoadingListener() {
            // Opens a new speed window for this load. The button and overlay show only when
            // "ifGeneralMode" is false. When isServer is false, the speed label, button and
            // overlay are all hidden, which leaves only the progress bar.
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progress.setVisibility(View.VISIBLE);
                speedCheckTV.setVisibility(View.VISIBLE);
                if (!mContext.getSharedPreferences("ViewFileBase", Context.MODE_PRIVATE).getBoolean("ifGeneralMode", true)) {
                    issueCheckTV.setVisibility(View.VISIBLE);
                    loadingImageView.setVisibility(View.VISIBLE);
                } else {
                    issueCheckTV.setVisibility(View.GONE);
                    loadingImageView.setVisibility(View.GONE);
                }
                speedCaculateTimes = 0;
                speedCaculateStartTime = System.currentTimeMillis();
                speedCaculateStartSize = 0;
                if (!isServer) {
                    speedCheckTV.setVisibility(View.GONE);
                    issueCheckTV.setVisibility(View.GONE);
                    loadingImageView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // IO errors pick a network-error string when InternetState equals "00", ignoring
                // case, and "download_failed" otherwise; the other failure types use fixed English
                // text.
                String message = null;
                switch (failReason.getType()) {
                    case IO_ERROR:
                        if (ApplicationBase.getInstance().InternetState.equalsIgnoreCase("00"))
                            message = LocalResource.getInstance().GetString("API_Descr_NetworkError");
                        else
                            message = LocalResource.getInstance().GetString("download_failed");
                        break;
                    case DECODING_ERROR:
                        message = "Image can't be decoded";
                        break;
                    case NETWORK_DENIED:
                        message = "Downloads are denied";
                        break;
                    case OUT_OF_MEMORY:
                        message = "Out Of Memory error";
                        break;
                    case UNKNOWN:
                        message = "Unknown error";
                        break;
                }
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

                // After a failure every loading indicator is hidden; the zoom view keeps whatever
                // ImageLoader shows for a failure under the given options.
                progress.setVisibility(View.GONE);
                speedCheckTV.setVisibility(View.GONE);
                issueCheckTV.setVisibility(View.GONE);
                loadingImageView.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progress.setVisibility(View.GONE);
                speedCheckTV.setVisibility(View.GONE);
                issueCheckTV.setVisibility(View.GONE);
                loadingImageView.setVisibility(View.GONE);
                // Resets the counters so a later load on this view starts with an empty speed
                // window.
                speedCaculateTimes = 0;
                speedCaculateStartSize = 0;
                // For server loads the handler is used without a null check, so isServer true
                // requires a non-null Handler. The message carries the title passed to setUrl.
                if (isServer) {
                    Message msg = Message.obtain();
                    msg.what = 200;
                    msg.obj = title;
                    handler.sendMessage(msg);
                }
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                // Integer percentage, e.g. current 512 of total 2048 gives 512*100/2048 = 25.
                progress.setProgress((int) (current * 100 / total));
                speedCaculateTimes++;
                if (speedCaculateTimes >= 10) {
                    double speed = 0;
                    double speedRound = 0;
                    // Worked case: on the tenth callback, 204800 bytes beyond the window start
                    // over 2000 ms gives 204800 / 2.0 = 102400 B/s, which is shown below as "100.0
                    // KB/s".
                    double bytesDiff = current - speedCaculateStartSize;
                    double timeDiff = System.currentTimeMillis() - speedCaculateStartTime;
                    // If no time has passed, the result is infinite or NaN. The BigDecimal
                    // constructor then throws NumberFormatException, which is caught, so ifSuccess
                    // turns false and the label keeps its old text.
                    speed = (float) (bytesDiff) / (timeDiff / 1000f);//速度Byte/S
                    boolean ifSuccess = true;
                    try {
                        BigDecimal b = new BigDecimal(speed);
                        speedRound = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ifSuccess = false;
                    }
                    if (ifSuccess) {
                        // From 1024 B/s the text is in KB/s, and if the rounded KB value reaches
                        // 1024 it switches to MB/s; e.g. 2097152 B/s gives 2048 KB, then 2.0 MB/s.
                        if (speedRound >= 1024) {
                            speedStr = new BigDecimal(speedRound / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + " KB/s";
                            if (new BigDecimal(speedRound / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() >= 1024) {
                                speedStr = new BigDecimal(speedRound / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + " MB/s";
                            }
                        } else {
                            speedStr = speedRound + " Byte/s";
                        }
                        // Both branches set the same text. The button can be clicked only when
                        // "ifGeneralMode" is false; otherwise it is made unclickable and hidden.
                        if (!mContext.getSharedPreferences("ViewFileBase", Context.MODE_PRIVATE).getBoolean("ifGeneralMode", true)) {
                            speedCheckTV.setText(speedStr);
                            issueCheckTV.setClickable(true);
                        } else {
                            speedCheckTV.setText(speedStr);
                            issueCheckTV.setClickable(false);
                            if (mContext.getSharedPreferences("ViewFileBase", Context.MODE_PRIVATE).getBoolean("ifGeneralMode", true)) {
                                issueCheckTV.setVisibility(View.GONE);
                            } else {
                                issueCheckTV.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Each recompute starts a new window from this callback's byte count and time,
                    // even when formatting failed.
                    speedCaculateTimes = 0;
                    speedCaculateStartTime = System.currentTimeMillis();
                    speedCaculateStartSize = current;
                }

                // The network type is checked at most once every 10 seconds. When InternetState is
                // "01", message 109 goes out at most once an hour, and the time is stored in
                // preferences so the limit holds across app runs.
                if (System.currentTimeMillis() - lastCheckTime > 10 * 1000) {
                    if (ApplicationBase.getInstance().InternetState.equalsIgnoreCase("01")) {//手机数据，进行提醒一小时一次
                        SharedPreferences preference = mContext.getSharedPreferences("ViewFileBase", Context.MODE_PRIVATE);
                        long lastCheckNetTypeTime = preference.getLong("lastCheckNetTypeTime", 0);
                        //lastCheckNetTypeTime＝0的时候可以认为是第一次打开
                        if (System.currentTimeMillis() - lastCheckNetTypeTime > 60 * 60 * 1000) {
                            Message msg = Message.obtain();
                            msg.what = 109;
                            if (handler != null) handler.sendMessage(msg);
                            SharedPreferences.Editor editor = preference.edit();
                            editor.putLong("lastCheckNetTypeTime", System.currentTimeMillis());//保存时间
                            // commit writes the preference synchronously before the next check can
                            // read it.
                            editor.commit();
                        }
                    }
                    lastCheckTime = System.currentTimeMillis();
                }
            }
        }
        );
        // The overlay image comes from the same URL with every size value replaced by "th"; if
        // there is no size parameter, the URL is used unchanged.
        String thumbnailUrl = replaceAccessTokenReg(url, "size", "th");
        ImageLoader.getInstance().displayImage(thumbnailUrl, loadingImageView, thumbDisplayOptions);

    }

    /**
     * Replaces each "pattern=value" match, where the value runs up to the next '&' or the end,
     * e.g. ("a?size=full&x=1", "size", "th") gives "a?size=th&x=1". pattern is read as a regex and
     * replace as a replacement string, so regex or '$' characters in them are interpreted.
     */
    public static String replaceAccessTokenReg(String content, String pattern, String replace) {
        return content.replaceAll("(" + pattern + "=[^&]*)", pattern + "=" + replace);
    }


    /**
     * The dialog cannot be cancelled by back or outside touches; its single confirm button only
     * dismisses it.
     */
    public void popupCheckTypeDialog(SharedPreferences preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(LocalResource.getInstance().GetDrawableID("icon"));
        builder.setTitle(LocalResource.getInstance().GetStringID("use_mobile_data_title"));
        builder.setMessage(LocalResource.getInstance().GetString("use_mobile_data"));
        builder.setCancelable(false);
        builder.setNegativeButton(LocalResource.getInstance().GetStringID("button_confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        mImageView.setScaleType(scaleType);
    }

    public void clearPartFile(String mTargetPath) {
        // A null path does nothing; otherwise an existing file is deleted and the delete result is
        // ignored.
        if (mTargetPath == null) {
            return;
        } else {
            File file = new File(mTargetPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }


    /**
     * The first StringUtil test that matches, in this order, picks the drawable id; image names
     * map to "no_photo", and names that match none of the tests fall to the same unknown icon as
     * valid names.
     */
    protected int showOtherImage(String name) {
        int Id;
        if (StringUtil.IsAudio(name)) {
            Id = LocalResource.getInstance().GetDrawableID("icon_large_music");
        } else if (StringUtil.IsMovie(name)) {
            Id = LocalResource.getInstance().GetDrawableID("icon_large_video");
        } else if (StringUtil.IsImage(name)) {
            Id = LocalResource.getInstance().GetDrawableID("no_photo");
        } else if (StringUtil.IsTextFile(name)) {
            Id = LocalResource.getInstance().GetDrawableID("icon_large_editable");
        } else if (StringUtil.IsApkFile(name)) {
            Id = LocalResource.getInstance().GetDrawableID("icon_large_apk");
        } else if (StringUtil.IsDoc(name)) {
            Id = LocalResource.getInstance().GetDrawableID("icon_large_word");
        } else if (StringUtil.IsExe(name)) {
            Id = LocalResource.getInstance().GetDrawableID("icon_large_exe");
        } else if (StringUtil.IsHtml(name)) {
            Id = LocalResource.getInstance().GetDrawableID("icon_large_html");
        } else if (StringUtil.IsPdf(name)) {
            Id = LocalResource.getInstance().GetDrawableID("icon_large_pdf");
        } else if (StringUtil.IsPpt(name)) {
            Id = LocalResource.getInstance().GetDrawableID("icon_large_ppt");
        } else if (StringUtil.IsXls(name)) {
            Id = LocalResource.getInstance().GetDrawableID("icon_large_xls");
        } else if (StringUtil.IsZip(name)) {
            Id = LocalResource.getInstance().GetDrawableID("icon_large_zip");
        } else if (StringUtil.IsFolder(name)) {
            Id = LocalResource.getInstance().GetDrawableID("icon_large_folder");
        } else if (StringUtil.IsValidName(name)) {
            Id = LocalResource.getInstance().GetDrawableID("icon_large_unknown");
        } else {
            Id = LocalResource.getInstance().GetDrawableID("icon_large_unknown");
        }

        return Id;
    }

    //###############基础方法

    public FuncResult<ObjItem> GetFileDetail(String fileId) {
        // Builds an APIFileDetail for the id and returns the FuncResult from StartRequest
        // unchanged.
        APIFileDetail photo = new APIFileDetail(fileId);
        return photo.StartRequest();

    }

}
