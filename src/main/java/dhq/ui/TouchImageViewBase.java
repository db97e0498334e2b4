/*
 * Full-screen viewer that shows one image and steps to its neighbours in the same folder. onCreate
 * chooses the local-file API or the shared apiUtil from the item's DataSource, counts the image
 * files in the parent folder and finds the item's index there. TouchImageView reports swipes
 * through nextImgNotify, which keeps the index inside the range 0 to image count and fetches the
 * neighbour with GetFileByIndex. LoadImg decodes the thumbnail on a background thread and swaps it
 * in on the UI thread, and isLoading blocks further navigation until then. A tap toggles the
 * footer toolbar.
 */
package dhq.ui;

import dhq.common.api.APILocalFileUtil;
import dhq.common.api.IFileAPI;
import dhq.common.data.DataSourceType;
import dhq.common.data.FuncResult;
import dhq.common.data.ObjItem;
import dhq.common.ui.INextImgNotify;
import dhq.common.ui.TouchImageView;
import dhq.common.util.FileSystemUtil;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;

public class TouchImageViewBase extends MobileActivityBase {
	private ObjItem item = null;
	private ViewFileBase.SendMessageToUI mUIHandler = null;	
	private IFileAPI fileAPI = null;
	TouchImageView tiv = null;
	
	String path="";
	int index = 0;
	/**
	 * Set true by LoadImg and cleared on the UI thread once the bitmap is shown; GotoNextImage
	 * ignores swipes while it is true.
	 */
	private boolean isLoading = false;
	private ImageView ivImgLoading = null;
	AbsoluteLayout layout = null;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		setContentView(LocalResource.getInstance().GetLayoutID("touchimage"));
				
		ObjItem item = (ObjItem)getIntent().getSerializableExtra("objItem");
				
		if (item.DataSource  == DataSourceType.LocalStorage)
		{
			fileAPI = new APILocalFileUtil();
		}
		else{
			fileAPI = apiUtil;
		}	
		
		path = item.ObjPath;
		// Root paths ("\\" or "\\\\") are kept as they are. Any other path is replaced by its
		// parent folder, and an empty parent falls back to the root "\\".
		if(!path.equals("\\") && !path.equals("\\\\"))
		{
			path = FileSystemUtil.GetParentsFolder(item.ObjPath);
			if(path.equals(""))
			{
				path = "\\";
			}
		}
			
		 tiv = (TouchImageView) findViewById(LocalResource.getInstance().GetIDID("imgTouchImg"));
		 tiv.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
		 	
		// If listing the parent folder fails, none of the listeners are attached and no image is
		// loaded.
		FuncResult<List<ObjItem>> fRetTotal = fileAPI.GetFileFolderList(0,item.ShareID,FileSystemUtil.GetParentsFolder(item.ObjPath),false);
		if (fRetTotal.Result)
		{
			layout = (AbsoluteLayout)findViewById(LocalResource.getInstance().GetIDID("touchimg_footer_container")); 
			
			int total = 0;
			int size = fRetTotal.ObjValue.size();
			// Only names that StringUtil.IsImage accepts are counted, and this count sets the
			// upper bound for swiping.
			for(int i=0;i<size;i++)
			{
				ObjItem oi = fRetTotal.ObjValue.get(i);
				if(StringUtil.IsImage(oi.ObjName))
				{
					total++;
				}
			}
			
			FuncResult<Integer> fRet = fileAPI.GetIndexOfFiles(item.ObjPath,path,true);
			this.index = fRet.ObjValue;
			
			final int totalImg = total;
			final Context activity = this;
			
			tiv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					if(layout.getVisibility() == View.VISIBLE)
					{
						layout.setVisibility(View.GONE);
					}
					else
					{
						WindowManager wm = (WindowManager)activity.getSystemService("window");
					    Display display = wm.getDefaultDisplay();
					    AbsoluteLayout.LayoutParams absLayoutParams = (AbsoluteLayout.LayoutParams)TouchImageViewBase.this.layout.getLayoutParams();
					    int hh = TouchImageViewBase.this.layout.getHeight();
					    // getHeight returns 0 before the footer has been laid out, so 82 is used
					    // instead.
					    if(hh == 0) hh = 82;
					    
					    // Places the footer 60 pixels above the bottom of the screen, allowing for
					    // its own height; for example, an 800-pixel display with an 82-pixel
					    // footer gives y = 658.
					    int h = display.getHeight() - hh - 60;
					    absLayoutParams.y = h;
					    TouchImageViewBase.this.layout.setLayoutParams(absLayoutParams);
					    
					    layout.setVisibility(View.VISIBLE);
					}
				}
			});
			
			tiv.nextImgNotify = new INextImgNotify(){
				@Override
				public void GotoNextImage(int direction) {
					if(isLoading) return;
					// Example: with 5 images, index 4 and direction +1, 4 + 1 >= 5 gives the
					// last-image toast; index 0 with direction -1 gives the first-image toast.
					if(index + direction < 0)
					{
						Toast.makeText(activity,LocalResource.getInstance().GetString("viewfile_touchimg_firstimg"), Toast.LENGTH_SHORT).show();
					}
					else if (index + direction >= totalImg)
					{
						Toast.makeText(activity,LocalResource.getInstance().GetString("viewfile_touchimg_lastimg"), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Log.i("touchimg",direction+"");
						FuncResult<ObjItem> fRet = fileAPI.GetFileByIndex(path,index + direction,true);
						if (fRet.Result && fRet.ObjValue != null)
						{
							LoadImg(fRet.ObjValue);
							// The index only moves after the fetch succeeds, so a failed lookup
							// leaves the current position unchanged.
							index += direction; 
						}
					}					
				}
				
			};
			
			ivImgLoading = (ImageView)findViewById(LocalResource.getInstance().GetIDID("imgTouchImgloading"));
			LoadImg(item);
			
	        LinearLayout layoutCancel = (LinearLayout) findViewById( LocalResource.getInstance().GetIDID("toolbar_cancel"));
	        layoutCancel.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					Close(); 
				}
	        });
		}
	}
	
	private void Close()
	{
		finish();
	}
	
	private void LoadImg(final ObjItem item)
	{
		// The spinner replaces the image and isLoading is raised before the background work
		// starts, so swipes are ignored during decoding.
		ivImgLoading.setVisibility(View.VISIBLE);
		tiv.setVisibility(View.GONE);
		isLoading = true;
		AsyncRun("",new Runnable(){
			@Override
			public void run() {
				// Decoded off the UI thread through AsyncRun; the 800 and 480 are passed to
				// GetThumbnail as its size arguments.
				final Bitmap thumbnail = item.GetThumbnail("",800,480);
					
				// The views can only be updated on the UI thread, so the result is posted through
				// myUIHandler.
				myUIHandler.post(new Runnable() {
		            public void run() {			            		
		            	tiv.setImageBitmap(thumbnail);
		            	tiv.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
		            	isLoading = false;
		            	ivImgLoading.setVisibility(View.GONE);
		            	tiv.setVisibility(View.VISIBLE);
		            }
		        });
			}
		});
	}	
}
