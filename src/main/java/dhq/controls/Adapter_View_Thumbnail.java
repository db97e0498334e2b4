/*
 * Binds one grid cell per ObjItem with an icon or thumbnail, the name and a checkbox tied to the
 * shared selection set, reusing convertView when given. Unlike the detail row, it shows no date or
 * size.
 */
package dhq.controls;

import dhq.common.data.ObjItem;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;
import dhq.common.util.UIUtil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class Adapter_View_Thumbnail extends Adapter_FilListBase {

	public Adapter_View_Thumbnail(Context context, int textViewResourceId,
			List<ObjItem> objects) {
		super(context, textViewResourceId, objects);
		// Grid view id for ThumbManager and the grid highlight for checked cells.
		mContainerID = LocalResource.getInstance().GetIDID("fileListGV");
		selectedDrawableID=LocalResource.getInstance().GetDrawableID("fflist_gvbg");
		
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ObjItem objItem = m_Items.get(position);

		LinearLayout thumbView;
		if (convertView == null)
		{
			LayoutInflater flater = LayoutInflater.from(getContext());
			thumbView = (LinearLayout) flater.inflate(LocalResource.getInstance().GetLayoutID("view_thumbnail"),
					null);	
		}
		else
			thumbView = (LinearLayout) convertView;	
		
		
		final LinearLayout view = thumbView;
		if(container==null)
			container = (AbsListView)parent;
		
		ImageView iv = (ImageView) thumbView.findViewById(LocalResource.getInstance().GetIDID("view_thunb_objIcon"));
		 
		iv.setTag("thimg_"+ objItem.ObjName.hashCode());
		
		String filename = objItem.ObjName;
		 // filename is lowercased for the thumbnail test below; the loading-icon test uses ObjName
		 // as is.
		 if(!filename.equalsIgnoreCase(""))
			 filename=filename.toLowerCase();
		 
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
		 
		 // Setting both min and max pins the icon to m_height by m_width pixels, 60 by 60 by
		 // default.
		 iv.setMinimumHeight(m_height);
		 iv.setMinimumWidth(m_width);
		 iv.setMaxHeight(m_height);
		 iv.setMaxWidth(m_width);
			  
		 if(objItem.ObjType == 1
					&& StringUtil.IsImage( filename))
			 SetImageThumbnail(iv,objItem);
		
		TextView tv = (TextView) thumbView.findViewById(LocalResource.getInstance().GetIDID("view_thunb_objName"));
		tv.setText(objItem.ObjName);
		
		CheckBox ckbItem = (CheckBox) thumbView.findViewById(LocalResource.getInstance().GetIDID("ckbObjID"));
		// Selection look comes from listSelected, so a recycled cell never keeps another item's
		// state.
		boolean selectState = listSelected.contains(objItem);
		ckbItem.setChecked(selectState);
		if (!selectState) {
			thumbView.setBackgroundDrawable(null);
		} else {
			thumbView.setBackgroundResource(selectedDrawableID);
		}
		
		// Same "chk" tag and per-bind listener as the detail row, so select-all and clicks reach
		// this cell's current item.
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

		return thumbView;
	}
}
