/*
 * Picks icon resources for items by folder path or file extension, and loads item images from the
 * local cache or through a download, as Drawables or scaled Bitmaps. GetImageBitmapFromWeb
 * downloads through ApiUtil, shrinks the file with GetImageThumbnail, and uses GetObjIcon's icon
 * when the download or decode gives nothing. The thumbnail routine reads the picture's bounds
 * first and then decodes with a sample size, retrying up to five times after running out of
 * memory. The last two helpers give a shown dialog the app's colour and size a list view to the
 * full height of its rows.
 */
package dhq.common.util;

import dhq.common.data.FuncResult;
import dhq.common.data.ObjItem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;

public class UIUtil
{		
	/**
	 * Returns a drawable resource ID for obj: size 0 picks the "icon_small_" name and any other
	 * value the "icon_large_" one. ObjType 0 is treated as a folder and matched by exact path; any
	 * other type is matched by extension or by the StringUtil type tests, and the first branch
	 * that matches wins.
	 */
	public static int GetObjIcon(ObjItem obj, int size) 
	{   
		int imgID;
		if (obj.ObjType == 0) 
		{
			// Paths are compared exactly and case-sensitively with backslash separators, so
			// "\\drivehqdata" gets the plain folder icon.
			if (obj.ObjPath.equals("\\DriveHQData") || obj.ObjPath.equals("\\ApplicationData"))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_dhqdata") : LocalResource.getInstance().GetDrawableID("icon_large_dhqdata");
	        }
	        else if (obj.ObjPath.equals("\\My Documents\\My Encrypted Data"))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_encryptfolder") : LocalResource.getInstance().GetDrawableID("icon_large_encryptfolder");
	        }
	        else if (obj.ObjPath.equals("\\Recycle Bin"))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_trash") : LocalResource.getInstance().GetDrawableID("icon_large_trash");
	        }
	        else
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_folder") : LocalResource.getInstance().GetDrawableID("icon_large_folder");
	        }
		} 
		else 
		{
			String ext = "";
			// The extension keeps its leading dot and is lower-cased, for example "Report.TXT"
			// gives ".txt". Because pos must be greater than 0, a name that starts with a dot,
			// such as ".profile", counts as having no extension.
			int pos = obj.ObjName.lastIndexOf(".");
	        if (pos > 0) ext = obj.ObjName.substring(pos).toLowerCase();
	        // A name with no extension gets the unknown icon before any type test runs.
	        if (ext.equalsIgnoreCase(""))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_unknown") : LocalResource.getInstance().GetDrawableID("icon_large_unknown");
	        } 
	        else if (ext.endsWith(".txt"))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_txt") : LocalResource.getInstance().GetDrawableID("icon_large_txt");
	        }
	        else if (ext.endsWith(".txt"))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_html") : LocalResource.getInstance().GetDrawableID("icon_large_html");
	        }
	        else if (StringUtil.IsTextFile(obj.ObjName))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_editable") : LocalResource.getInstance().GetDrawableID("icon_large_editable");
	        }
	        else if (ext.endsWith(".exe"))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_exe") : LocalResource.getInstance().GetDrawableID("icon_large_exe");
	        }
	        else if (StringUtil.IsImage(obj.ObjName))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_image") : LocalResource.getInstance().GetDrawableID("icon_large_image");
	        }
	        else if (ext.endsWith(".jpg"))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_image") : LocalResource.getInstance().GetDrawableID("icon_large_image");
	        }
	        else if (ext.endsWith(".png"))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_image") : LocalResource.getInstance().GetDrawableID("icon_large_image");
	        }
	        else if (ext.endsWith(".pdf"))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_pdf") : LocalResource.getInstance().GetDrawableID("icon_large_pdf");
	        }
	        else if (ext.endsWith(".swf"))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_swf") : LocalResource.getInstance().GetDrawableID("icon_large_swf");
	        }
	        else if (ext.endsWith(".apk"))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_apk") : LocalResource.getInstance().GetDrawableID("icon_large_apk");
	        }
	        else if (ext.endsWith(".doc") || ext.endsWith(".docx"))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_word") : LocalResource.getInstance().GetDrawableID("icon_large_word");
	        }
	        else if (ext.endsWith(".xls") || ext.endsWith(".xlsx"))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_xls") : LocalResource.getInstance().GetDrawableID("icon_large_xls");
	        }
	        else if (ext.endsWith(".ppt") || ext.endsWith(".pptx"))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_ppt") : LocalResource.getInstance().GetDrawableID("icon_large_ppt");
	        }
	        else if (ext.endsWith(".zip") || ext.endsWith(".rar"))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_zip") : LocalResource.getInstance().GetDrawableID("icon_large_zip");
	        }
	        else if (StringUtil.IsAudio(obj.ObjName))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_music") : LocalResource.getInstance().GetDrawableID("icon_large_music");
	        }
	        else if (StringUtil.IsMovie(obj.ObjName))
	        {
	        	imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_video") : LocalResource.getInstance().GetDrawableID("icon_large_video");
	        }
			else
			{
				imgID = size==0 ? LocalResource.getInstance().GetDrawableID("icon_small_unknown") : LocalResource.getInstance().GetDrawableID("icon_large_unknown");
			}
		}
		return imgID;
	} 
	
	/**
	 * Returns the cached image only when the cached file still matches objItem, and otherwise
	 * returns null; it never downloads.
	 */
	public static Drawable GetDrawableFromLocalCache(ObjItem objItem, String size, int w, int h)
	{
    	Drawable da = null;
    	try
    	{
	    	// An empty path from GetCachedFilePath means there is no cache entry for this path and
	    	// size.
	    	String cachedFilePath = FileSystemUtil.GetCachedFilePath(objItem.ObjPath, size);
	    	if (!cachedFilePath.equalsIgnoreCase(""))
	    	{
    			File file = new File(cachedFilePath);
	    		// The file must exist, be non-empty and share the item's modify time to the
	    		// second. Both times are divided by 1000, so 1700000000123 and 1700000000999 both
	    		// give 1700000000 and match. The byte length is compared with ObjSize only when
	    		// size is the empty string.
	    		if (file.exists() && file.isFile() && (size.equalsIgnoreCase("") ? (file.length() == objItem.ObjSize ): true) && ((file.lastModified() / 1000)== (objItem.ModifyTime.getTime() / 1000)) && file.length() > 0)
	    		{
	    			da = Drawable.createFromPath(cachedFilePath);
	    		}
	    	}
    	}
   		catch (OutOfMemoryError e)
   		{
   			// After running out of memory, a garbage collection is requested and null is returned;
   			// other exceptions are logged and also give null.
   			System.gc();
   			Log.e("StringUtil", "Error getting bitmap", e);
   		}
		catch (Exception e)
		{
			Log.e("StringUtil", "Error getting bitmap", e);
		}
    	return da;		
	}
	
	public static Drawable GetDrawableFromWeb(ObjItem objItem, String size, int w, int h)
	{
    	Drawable da = null;
    	try
    	{
    		// On success, ObjValue is used as the path of the downloaded local file.
    		FuncResult<String> fRet = ApplicationBase.getInstance().ApiUtil.DownloadFileWithCache(objItem, size, null);
	    	if (fRet.Result)
	    	{
	    		da = Drawable.createFromPath(fRet.ObjValue);
	    	}
    	}
   		catch (OutOfMemoryError e)
   		{
   			System.gc();
   			Log.e("StringUtil", "Error getting bitmap", e);
   		}
		catch (Exception e)
		{
			Log.e("StringUtil", "Error getting bitmap", e);
		}
    	return da;		
	}
	
	/**
	 * Unlike the Drawable loaders, this uses the item's type icon when the download or the decode
	 * fails: large for size "pv", small otherwise. It returns null only when an error is caught.
	 */
	public static Bitmap GetImageBitmapFromWeb(ObjItem objItem, String size, int w, int h)
	{
    	Bitmap bm = null;
    	try
    	{
	    	FuncResult<String> fRet = ApplicationBase.getInstance().ApiUtil.DownloadFileWithCache(objItem, size, null);
	    	if (!fRet.Result)
	    	{
	    		bm = BitmapFactory.decodeResource(ApplicationBase.getInstance().getResources(), GetObjIcon(objItem, ("pv".equals(size) ? 1 : 0)));
	    	}
	    	else
	    	{
	    		// The arguments go in (h, w) order to match GetImageThumbnail's signature.
	    		bm = GetImageThumbnail(fRet.ObjValue, h, w);	
	    		if (bm == null)
	    		{
	    			bm = BitmapFactory.decodeResource(ApplicationBase.getInstance().getResources(), GetObjIcon(objItem, ("pv".equals(size) ? 1 : 0)));
	    		}
	    	}
    	}
   		catch (OutOfMemoryError e)
   		{
   			System.gc();
   			Log.e("StringUtil", "Error getting bitmap", e);
   		}
		catch (Exception e)
		{
			Log.e("StringUtil", "Error getting bitmap", e);
		}
    	return bm;
	}	
	
	public static Bitmap GetImageThumbnail(String filePath, int h, int w) 
	{
		// Starts the out-of-memory retry count at zero.
		return GetImageThumbnail(filePath, h, w, 0);
	}

	/**
	 * Decodes filePath shrunk to fit roughly within h by w. Returns null when the file isn't a
	 * decodable image or once five retries after running out of memory have failed.
	 */
	public static Bitmap GetImageThumbnail(String filePath, int h, int w, int tryCount) 
	{
		Bitmap bm = null;
		// The original call and four retries each try a decode; the fifth retry returns null at
		// once.
		if (tryCount >= 5) return bm;
		
		try
		{			
			BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
			// 这里设置inJustDecodeBounds属性为true
			bitmapFactoryOptions.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outHeight and outWidth are filled in and
			// decodeFile returns null, so no pixel memory is used in this pass.
			bm = BitmapFactory.decodeFile(filePath, bitmapFactoryOptions);
			int picHeight = 0, picWidth = 0;
			// Dimensions of -1 mean the file could not be read as an image, and null is returned.
			if (bitmapFactoryOptions.outHeight != -1 && bitmapFactoryOptions.outWidth != -1)
			{
				int prevHeight = h, prevWidth = w;
				picHeight = bitmapFactoryOptions.outHeight;
				picWidth = bitmapFactoryOptions.outWidth;
	
				double multHeight = 1.0;
				double multWidth = 1.0;
	
				// Each ratio is rounded up. For a 3000x4000 picture with h 600 and w 800, both
				// ratios are ceil(5.0) = 5. For 1000x1300 into 600x800 they are ceil(1.67) = 2 and
				// ceil(1.63) = 2.
				multHeight = Math.ceil((double) (picHeight / (double) prevHeight));
				multWidth = Math.ceil((double) (picWidth / (double) prevWidth));
	
				// 如果超出指定大小，则进行比例压缩
				if (multHeight > 1 || multWidth > 1)
				{
					// The larger ratio becomes the sample size so that both dimensions shrink at
					// least that far.
					if (multHeight > multWidth) 
					{
						bitmapFactoryOptions.inSampleSize = (int) multHeight;
					} 
					else
					{
						bitmapFactoryOptions.inSampleSize = (int) multWidth;
					}
				}
				else if (picHeight > prevHeight || picWidth > prevWidth)
				{
					double mult = Math.min(multWidth, multHeight);
					int newHeight = StringUtil.StrToInt(picHeight * mult);
					int newWidth = StringUtil.StrToInt(picWidth * mult);
					bm = BitmapFactory.decodeFile(filePath);
					return Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
				}
			}
			else
			{
				return null;
			}
	
			// 这里一定要将其设置回false，因为之前我们将其设置成了true
			bitmapFactoryOptions.inJustDecodeBounds = false;
			// When the picture already fits, inSampleSize keeps its default, so the image is
			// decoded at full size and never scaled up.
			bm = BitmapFactory.decodeFile(filePath, bitmapFactoryOptions);
		}
   		catch (OutOfMemoryError e)
   		{
   			System.gc();
   			Log.e("StringUtil", "Error getting bitmap: Retried:" + tryCount, e);
   			tryCount++;
   			// The retry decodes the same file with the count raised by one, and its result, which
   			// may be null, is returned.
   			bm = GetImageThumbnail(filePath, h, w, tryCount);
   		}
		catch(Exception ex)
		{
			// Other exceptions leave bm as the result of the last decode, which is null after the
			// bounds-only pass.
			ex.printStackTrace();
		}
		return bm;
	}

    /** The app's blue, as the status bar uses it. */
    private static final int DIALOG_ACCENT = android.graphics.Color.parseColor("#3a69b3");

    /**
     * Gives a preference dialog the app's look: buttons and the title divider in the app's blue.
     * Call it after the dialog is shown (before that it has no buttons).
     */
    public static void setCustomDialogStyle(android.app.AlertDialog dialog, android.content.Context context) {
        // A null dialog is ignored.
        if (dialog == null)
            return;
        int[] buttons = {android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE, android.content.DialogInterface.BUTTON_NEUTRAL};
        for (int which : buttons) {
            // getButton gives null for a button the dialog doesn't have, so only existing buttons
            // are recoloured.
            android.widget.Button button = dialog.getButton(which);
            if (button != null)
                button.setTextColor(DIALOG_ACCENT);
        }
        // The framework's title divider is looked up by name at run time. getIdentifier returns 0
        // when the platform has no such ID, and the divider is then left alone.
        int dividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
        android.view.View divider = dividerId == 0 ? null : dialog.findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(DIALOG_ACCENT);
    }

    /** Sets a list view's height to that of all its rows, for a list inside a scrolling page. */
    public static void setListViewHeightBasedOnChildren(android.widget.ListView listView) {
        android.widget.ListAdapter adapter = listView.getAdapter();
        // A list with no adapter keeps its current height.
        if (adapter == null)
            return;
        // Rows are measured at most as wide as the list is now. Before the list is laid out,
        // getWidth() is 0 and rows would be measured at zero width.
        int widthSpec = android.view.View.MeasureSpec.makeMeasureSpec(listView.getWidth(), android.view.View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every row is built fresh with no recycled view, so the cost grows with
            // adapter.getCount().
            android.view.View item = adapter.getView(i, null, listView);
            // An UNSPECIFIED height spec lets each row report its full natural height.
            item.measure(widthSpec, android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
        // A list that has no LayoutParams yet gets new MATCH_PARENT by WRAP_CONTENT params, so
        // that the height can be set.
        if (params == null)
            params = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // For example, 3 rows of 48 px with a 2 px divider and 8 px padding top and bottom give
        // 144 + 2*2 + 16 = 164. n rows have n-1 dividers, and max(0, ...) leaves an empty list
        // with only its padding.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
