/*
 * Backs a ViewPager that shows server images with zoom, one TouchImageView_server_local page per
 * entry in the resource list. Each entry is a URL carrying '&objID=' and '&path=' parameters, plus
 * a '&filepath=' part that is read to the end of the string. instantiateItem strips the file path,
 * reads the path, and loads the URL with disk-cached options. setPrimaryItem reports the current
 * page's object id, selection state and index to the caller's handler, then remembers the current
 * view. destroyItem cancels a pending load before the page goes.
 */
package dhq.common.ui.gallerywidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import dhq.common.ui.IconTextView;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import java.util.List;

public class PagerAdapter_server extends BasePagerAdapter {

    private final DisplayImageOptions options;

    private final Handler handler;
    private final FrameLayout backGround;

    public PagerAdapter_server(Context context, List<String> resources, TextView title, TextView position, Button openBt, Button editBt, IconTextView downbt, IconTextView openbt, IconTextView sharebt,
                               ProgressBar gallery_preview_pb, LinearLayout top, LinearLayout bottom, FrameLayout backGround, Handler handler, IconTextView showModeView) {
        super(context, resources, true);

        this.title = title;
        this.position = position;
        this.openBt = openBt;
        this.editBt = editBt;
        this.downbt = downbt;
        this.openbt = openbt;
        this.sharebt = sharebt;
        this.top = top;
        this.bottom = bottom;

        sharebtll = (LinearLayout) bottom.findViewById(LocalResource.getInstance().GetIDID("viewfile2_sharetoll"));
        sharebttxt = (TextView) bottom.findViewById(LocalResource.getInstance().GetIDID("viewfile2_sharetotxt"));

        // Unlike the local adapters, this one also wires the open button's container and label
        // from the bottom bar.
        openbtll = (LinearLayout) bottom.findViewById(LocalResource.getInstance().GetIDID("viewfile2_fileopenll"));
        openbttxt = (TextView) bottom.findViewById(LocalResource.getInstance().GetIDID("viewfile2_fileopenlltxt"));

        downbtll = (LinearLayout) bottom.findViewById(LocalResource.getInstance().GetIDID("filedownupll"));
        downbttxt = (TextView) bottom.findViewById(LocalResource.getInstance().GetIDID("filedownuptxt"));

        this.backGround = backGround;
        this.handler = handler;
        this.showModeView = showModeView;
        // Images are cached on disk but not in memory, so a revisited page can be decoded from the
        // disk cache instead of being fetched again.
        options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).considerExifParams(true
        ).bitmapConfig(Bitmap.Config.RGB_565).
                postProcessor(new ResizeBmpBeforeDisplay()).resetViewBeforeLoading(false).build();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        String src = mResources.get(position);
        try {
            String filepath = src.substring(src.indexOf("&filepath=") + 10, src.length());
            String server_app_obj_id = StringUtil.getParamValue(src, "&objID=");
            // Message 111 carries the object id in obj, 1 or 0 in arg1 for whether listSelected
            // contains it, and the page index in arg2. If objID is not a number, obj and arg1 are
            // left unset, but the message is still sent.
            Message msg = handler.obtainMessage();
            msg.what = 111;
            try {
                long id = Long.parseLong(server_app_obj_id);
                msg.arg1 = listSelected.contains(id) ? 1 : 0;
                msg.obj = id;
            } catch (Exception e) {
                e.printStackTrace();
            }
            msg.arg2 = position;
            handler.sendMessage(msg);
            showOpenButton(openBt, filepath);
            // This assignment comes last, so any earlier failure leaves currentTouchIV pointing at
            // the previously current page.
            currentTouchIV = (TouchImageView_server_local) object;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int index) {
        TouchImageView_server_local imageView = new TouchImageView_server_local(mContext, downbt, sharebt,
                top, bottom, backGround, handler, true);
        imageView.setTag("" + index);
        String src = mResources.get(index);
        try {
            String filepath = src.substring(src.indexOf("&filepath=") + 10, src.length());
            showOpenButton(openBt, filepath);
            // The file path is stripped before '&path=' is read, so the path stops at the end of
            // the URL proper: 'u?objID=7&path=/p/a.jpg&filepath=/s/a.jpg' gives filepath
            // '/s/a.jpg' and path '/p/a.jpg'.
            String url = src.replace("&filepath=" + filepath, "");
            String path = url.substring(url.indexOf("&path=") + 6, url.length());
            imageView.setPath(path);
            Log.e("check_path", path);
            imageView.setUrl(url, filepath, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 第一页显示在title
        if (index == 0) {
            // Only while page 0 is built do both the counter label and the title get ' (n/m)'; for
            // example, mCurrentPosition 0 with four entries gives ' (1/4)'.
            position.setText(" (" + (mCurrentPosition + 1) + "/" + mResources.size() + ")");
            String a = " (" + (mCurrentPosition + 1) + "/" + mResources.size() + ")";
            // Appends the counter to the title text, replacing a counter already at its end.
            a = title.getText().toString().replaceFirst(" \\(\\d+/\\d+\\)$", "") + a;
            title.setText(a);
        }

        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(imageView, 0);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        TouchImageView_server_local temp = (TouchImageView_server_local) object;

        if(object != null)
        {
            // Cancelling the display task on the page's inner image view keeps a load that
            // finishes after removal from being delivered to it.
            ImageLoader.getInstance().cancelDisplayTask(temp.getImageView());
        }

        super.destroyItem(container, position, object);
    }

}
