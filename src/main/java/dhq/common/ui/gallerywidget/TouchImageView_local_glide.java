/*
 * A FrameLayout that stacks a ZoomImageView under a centred "Opening..." label, loads a bitmap
 * through Glide from the string given as setUrl's first argument, and hides the label once that
 * bitmap is ready. The seven-argument constructor stores the caller's buttons, bars, background
 * and Handler, and looks up four child views inside the bottom bar. The other constructors leave
 * those fields null. Every constructor then calls init, which hands top, bottom and background to
 * the zoom view and builds the layout. GetFileDetail returns the result of a file-detail request
 * for an id.
 */
package dhq.common.ui.gallerywidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import dhq.common.api.APIFileDetail;
import dhq.common.data.FuncResult;
import dhq.common.data.ObjItem;
import dhq.common.ui.IconTextView;
import dhq.common.util.LocalResource;

public class TouchImageView_local_glide  extends FrameLayout {
    protected Context mContext;

    protected TextView speedCheckTV;

    //########组件
    protected ZoomImageView mImageView;

    public IconTextView downBt;
    public IconTextView shareBt;

    private LinearLayout top;
    private LinearLayout bottom;
    protected LinearLayout sharebtll;
    protected TextView sharebttxt;
    protected LinearLayout downbtll;
    protected TextView downbttxt;
    private FrameLayout backGroud;
    private Handler handler;

    //#################构造函数

    public TouchImageView_local_glide(Context context, IconTextView downBt, IconTextView shareBt, LinearLayout top, LinearLayout bottom, FrameLayout backGroud, Handler handler) {
        super(context);
        this.mContext = context;
        this.downBt = downBt;
        this.shareBt = shareBt;
        this.top = top;
        this.bottom = bottom;
        // findViewById is called on bottom, so a null bottom bar throws here, and the four ids
        // must exist inside that bar or the fields stay null.
        this.sharebtll = (LinearLayout) bottom.findViewById(LocalResource.getInstance().GetIDID("viewfile2_sharetoll"));
        this.sharebttxt = (TextView) bottom.findViewById(LocalResource.getInstance().GetIDID("viewfile2_sharetotxt"));
        this.downbtll = (LinearLayout) bottom.findViewById(LocalResource.getInstance().GetIDID("filedownupll"));
        this.downbttxt = (TextView) bottom.findViewById(LocalResource.getInstance().GetIDID("filedownuptxt"));
        this.backGroud = backGroud;
        this.handler = handler;
        // init must come after the assignments above, because it passes top, bottom and backGroud
        // to the new zoom view.
        init();
    }

    public TouchImageView_local_glide(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public TouchImageView_local_glide(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    protected void init() {
        mImageView = new ZoomImageView(mContext);
        // With the one- and two-argument constructors, top, bottom and backGroud are still null at
        // this point, and they are passed as null.
        mImageView.setZoomImageViewSupperIcon(top, bottom, backGroud);
        speedCheckTV = new TextView(mContext);
        LinearLayout layout = new LinearLayout(mContext);
        //###########设置组件布局属性
        FrameLayout.LayoutParams vParam = new FrameLayout.LayoutParams(1000, 1000);
        vParam.gravity = Gravity.CENTER;
        setLayoutParams(vParam);
        FrameLayout.LayoutParams vImgParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(vImgParam);

        //###########子控件增加到布局
        addView(mImageView);
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams vSecondParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        vSecondParam.gravity = Gravity.CENTER;
        layout.setLayoutParams(vSecondParam);

        LinearLayout.LayoutParams vProParm = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        vProParm.gravity = Gravity.CENTER;
        // Keeps the label 30 pixels clear of the top and sides of its wrapping LinearLayout.
        vProParm.topMargin = 30;
        vProParm.leftMargin = 30;
        vProParm.rightMargin = 30;
        speedCheckTV.setLayoutParams(vProParm);
        speedCheckTV.setText("Opening...");
        speedCheckTV.setTextColor(Color.parseColor("#ff009688"));

        layout.addView(speedCheckTV);
        // The label layout is added after the image, so it is drawn over the zoom view, centred.
        addView(layout);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Glide loads the title argument as its source string, and BitmapImageViewTarget puts the
     * decoded bitmap into the zoom view.
     */
    public void setUrl(String title, String thumbnailUrl, DisplayImageOptions thumbDisplayOptions) {

        Glide.with(mContext)
                .asBitmap()
                .load(title)
                .into(new BitmapImageViewTarget(mImageView) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        // The super call sets the bitmap on the image view. The label is hidden
                        // only here, so if loading fails "Opening..." stays on screen.
                        super.onResourceReady(bitmap, transition);
                        speedCheckTV.setVisibility(View.GONE);
                    }
                });
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        mImageView.setScaleType(scaleType);
    }

    //###############基础方法

    public FuncResult<ObjItem> GetFileDetail(String fileId) {
        // Builds an APIFileDetail for the id and returns the FuncResult that StartRequest
        // produces, so the caller gets whatever that request yields.
        APIFileDetail photo =new APIFileDetail(fileId);
        return photo.StartRequest();

    }

}
