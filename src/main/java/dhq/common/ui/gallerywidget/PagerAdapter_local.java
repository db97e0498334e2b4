package dhq.common.ui.gallerywidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import dhq.common.ui.IconTextView;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import java.util.List;

public class PagerAdapter_local extends BasePagerAdapter {

	private final LinearLayout top;
	private final Handler handler;

			public PagerAdapter_local(Context context,
					List<String> resources, TextView title,
					TextView position, Button openBt, Button editBt,
					IconTextView downbtp, IconTextView sharebtLinearpara,
					LinearLayout bar_top, LinearLayout theuibottompara,final FrameLayout backGrounpara,
					Handler handlerPara) {
				super(context, resources, false);

				this.title = title;
				this.position = position;
				this.openBt = openBt;
				this.editBt = editBt;
				this.downbt = downbtp;
				this.sharebt = sharebtLinearpara;
				this.top = bar_top;
				this.bottom = theuibottompara;
				// These share and download subviews are found by resource name inside the bottom
				// bar; findViewById returns null if the layout lacks them.
				this.sharebtll=(LinearLayout) theuibottompara.findViewById(LocalResource.getInstance().GetIDID("viewfile2_sharetoll"));
				this.sharebttxt=(TextView) theuibottompara.findViewById(LocalResource.getInstance().GetIDID("viewfile2_sharetotxt"));
				this.downbtll=(LinearLayout) theuibottompara.findViewById(LocalResource.getInstance().GetIDID("filedownupll"));
				this.downbttxt=(TextView) theuibottompara.findViewById(LocalResource.getInstance().GetIDID("filedownuptxt"));
				this.backGround=backGrounpara;
				this.handler = handlerPara;
				// The base class's mode view is hidden and dropped; this adapter does not use it.
				if (null != showModeView) {
					showModeView.setVisibility(View.GONE);
				}
				showModeView = null;
			}

	private final FrameLayout backGround;
	/**
	 * Bitmaps are neither memory- nor disk-cached, follow EXIF orientation, and pass through
	 * ResizeBmpBeforeDisplay before display.
	 */
	private final DisplayImageOptions 
	  options = new DisplayImageOptions.Builder()
	.cacheInMemory(false).cacheOnDisk(false).considerExifParams(true)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.postProcessor(new ResizeBmpBeforeDisplay())
	.resetViewBeforeLoading(false)
			.build();
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		String item = mResources.get(position);
		try {
			// "&filepath=" is 10 characters, so "x&filepath=/sdcard/a.jpg" yields "/sdcard/a.jpg";
			// without the marker, indexOf gives -1 and the substring starts at index 9.
			String path = item.substring(item.indexOf("&filepath=") + 10,
					item.length());
			String id_str = StringUtil.getParamValue(item, "&objID=");
			if (handler != null) {
				Message msg = handler.obtainMessage();
				// The message has what 111, arg1 1 or 0 for selection, obj the ID, and arg2 the
				// position; an objID that is not a long leaves arg1 and obj at their defaults, but
				// the message is still sent.
				msg.what = 111;
				try {
					long id = Long.parseLong(id_str);
					msg.arg1 = (listSelected.contains(id)) ? 1 : 0;
					msg.obj = id;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				msg.arg2 = position;
				handler.sendMessage(msg);
			}
			showOpenButton(openBt, path);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TouchImageView_server_local view = new TouchImageView_server_local(
						mContext,
						downbt,
						sharebt,
						top,
						bottom,
						backGround,
						handler, false);
				view.setTag(String.valueOf(position));
				String item = mResources.get(position);
				String title="";
				try {
					title = (item.substring(item.indexOf("&filepath=") + 10,
							item.length()));
					showOpenButton(openBt, title);
					// Everything from "&objID=" onward is cut; without an objID, only the
					// "&filepath=" part is removed.
					if (item.contains("&objID=")) {
						item = item.substring(0, item.indexOf("&objID="));
					} else {
						item = item.replace("&filepath=" + title, "");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// The title and counter are set only when page 0 is created, using
				// mCurrentPosition, for example "a.jpg (1/5)".
				if (position == 0) {
					this.title.setText(title + " (" + (mCurrentPosition + 1) + "/"
							+ mResources.size() + ")");
				}
				if(!item.startsWith("drawable://")) {
					item ="file://"+ item;
				}
				// Without "&path=", indexOf gives -1, and the substring starts at index 5.
				String path = item.substring(item.indexOf("&path=") + 6,
						item.length());
				view.setPath(path);
				Log.e("check_path", path);
				view.setUrl(item, title,options);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				// The page goes in at index 0, and the returned view is the key passed back to
				// destroyItem.
				container.addView(view, 0);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object objectPara) {
				if (objectPara != null) {
					// Cancelling the pending display keeps a late-finishing load from being
					// applied to a removed page's image view.
					ImageLoader.getInstance().cancelDisplayTask(
							((TouchImageView_server_local) objectPara).getImageView());
				}
				super.destroyItem(container, position, objectPara);
			}
		}
