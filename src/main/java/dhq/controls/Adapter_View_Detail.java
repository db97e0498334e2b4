/*
 * Binds one detail row per ObjItem: an icon or thumbnail, the name, a short modify date, a size or
 * contents summary, and a checkbox that edits the shared selection set. Rows are reused when a
 * convertView is passed, so each field, tag and listener is reset on every call. The first parent
 * seen becomes the container the base class walks for select-all.
 */
package dhq.controls;

import dhq.common.data.DataSourceType;
import dhq.common.data.ObjItem;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;
import dhq.common.util.UIUtil;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class Adapter_View_Detail extends Adapter_FilListBase {
	public Adapter_View_Detail(Context context, int textViewResourceId,
			List<ObjItem> objects) {
		super(context, textViewResourceId, objects);
		// Resource ids for the list view handed to ThumbManager and for the background of checked
		// rows.
		mContainerID = LocalResource.getInstance().GetIDID("fileListLV");
		flater = LayoutInflater.from(getContext());
		selectedDrawableID=LocalResource.getInstance().GetDrawableID("fflist_listbg");
	}
	
	LayoutInflater flater = null;

	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ObjItem objItem = m_Items.get(position);
		LinearLayout detailView;
		if (convertView == null)
		{
			detailView = (LinearLayout) flater.inflate(LocalResource.getInstance().GetLayoutID("view_detail"),
					null);
		}
		else
			detailView = (LinearLayout) convertView;
		
		if(container==null)
			container = (AbsListView)parent;
		
		final View view = detailView;
		
		ImageView iv = (ImageView) detailView.findViewById(LocalResource.getInstance().GetIDID("view_detail_imgIcon"));
		String filename = objItem.ObjName;
		// The tag is reset on each bind, so a recycled row carries the tag of the item it now
		// shows.
		iv.setTag("thimg_"+ objItem.ObjName.hashCode());
		iv.setMinimumHeight(m_height);
		iv.setMinimumWidth(m_width);
		iv.setMaxHeight(m_height);
		iv.setMaxWidth(m_width);
		// Image files show a loading drawable and are then queued for a thumbnail; others get
		// their type icon, and if that lookup throws, the image is left unchanged and a garbage
		// collection is requested.
		if(objItem.ObjType == 1 && StringUtil.IsImage(
				objItem.ObjName))
				iv.setImageResource(LocalResource.getInstance().GetDrawableID("imgloading"));
		else
		{
			try{
				iv.setImageResource(UIUtil.GetObjIcon(objItem, 0));	
			}
			catch (Exception e) {
				System.gc();
			}
			
		}
	
		if(objItem.ObjType == 1
				&& StringUtil.IsImage( filename))
		    SetImageThumbnail(iv,objItem);
		
		TextView tv = (TextView) detailView.findViewById(LocalResource.getInstance().GetIDID("view_detail_fileName"));
		tv.setText(objItem.ObjName);
		
		TextView md = (TextView) detailView.findViewById(LocalResource.getInstance().GetIDID("view_detail_modifytime"));
        DateFormat dateFormat = new DateFormat();
		md.setText(dateFormat.format("MM/dd/yy", StringUtil.UTCToLocalDate(objItem.ModifyTime)));
		
		TextView si = (TextView) detailView.findViewById(LocalResource.getInstance().GetIDID("view_detail_SubItems"));
		// For folders (ObjType 0) the summary is built in parts: cloud folders start with their
		// storage size, then non-zero counts are appended. For example, 3 subfolders and no files
		// on a non-cloud source give " 3 Folders ".
		if(objItem.ObjType == 0){
			
			String descr = "";
			if(objItem.DataSource==DataSourceType.CloudStorage){
				descr=StringUtil.FormatStorage(objItem.ObjSize)+"";
			}					
			if(objItem.SubFoldersCount>0){
				descr+=" "+objItem.SubFoldersCount+" Folders ";
			}			
			if(objItem.SubFilesCount>0){
				descr+=" "+objItem.SubFilesCount+" Files ";
			}	
			si.setText(descr);
			
			// A path like \\name with no backslash after index 2 moves the date into the summary
			// field and blanks the date field. \\name\share keeps the normal layout, because
			// indexOf finds a backslash at index 6.
			if(objItem.ObjPath.startsWith("\\\\")
		    		&& objItem.ObjPath.indexOf("\\",2)<0
		    		){	
		    	si.setText(md.getText());
		    	md.setText("");
		    }
			
		}else{
			si.setText(StringUtil.FormatStorage(objItem.ObjSize));
		}
		
		CheckBox ckbItem = (CheckBox) detailView.findViewById(LocalResource.getInstance().GetIDID("ckbObjID"));
		// Checkbox and background come from the set, never from the recycled view's previous
		// state.
		boolean selectState = listSelected.contains(objItem);
		ckbItem.setChecked(selectState);
		if (!selectState) {
			detailView.setBackgroundDrawable(null);
		} else {
			detailView.setBackgroundResource(selectedDrawableID);
		}
		
		// The "chk" tag lets SetSelectStatus find this checkbox. The listener is replaced on each
		// bind, so clicks act on the current objItem and row.
		ckbItem.setTag("chk");
		ckbItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View buttonView) {
				CheckBox ckedItem = (CheckBox) buttonView;
				if (!ckedItem.isChecked()) {
					listSelected.remove(objItem);
					view.setBackgroundDrawable(null);
				} else {
					listSelected.add(objItem);
					view.setBackgroundResource(selectedDrawableID);
				}
			}
		});

		return detailView;
	}
	
	
}
