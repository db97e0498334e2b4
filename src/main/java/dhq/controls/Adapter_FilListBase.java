/*
 * Base adapter for file lists that keeps the set of checked items and styles rows to match it.
 * Subclasses bind the rows, tag each checkbox "chk" and record the parent as container. SelectAll
 * and DisSelectAll can then rewrite the set and restyle the children now on screen, while rows
 * bound later read their state from the set. Image rows request thumbnails through one
 * ThumbManager that is built on first use.
 */
package dhq.controls;

import dhq.common.data.ObjItem;
import dhq.common.ui.ActivityBase;
import dhq.common.util.ThumbManager;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class Adapter_FilListBase extends ArrayAdapter<ObjItem>
{
	protected List<ObjItem> m_Items = null;
	protected Context m_Context = null;
	protected int m_viewResID = 0;
	protected int mContainerID = 0;
	ThreadPoolExecutor threadPool=null;
	protected int m_width=60;
	protected int m_height=60;
	protected HashSet<ObjItem> listSelected = null;
	protected AbsListView container =null;
	protected int selectedDrawableID = 0;
	
	public boolean AllSelected=false;

	public  Adapter_FilListBase(Context context, int textViewResourceId,
			List<ObjItem> objects)
	{
		super(context, textViewResourceId, objects);
		m_Items = objects;
		m_Context = context;
		m_viewResID = textViewResourceId;
		listSelected=new HashSet<ObjItem>();
	}
	
	/**
	 * Returns null rather than an empty array when nothing is checked.
	 */
	public ObjItem[] GetSelectedItems(){
		return listSelected.size()==0?null:listSelected.toArray(new ObjItem[0]);
	}
	
	public int GetSelectedCount(){
		return listSelected.size();
	}
	
	/**
	 * Does nothing on a null or empty list, leaving the set and AllSelected as they were.
	 */
	public void SelectAll(){
		if(m_Items==null || m_Items.size()==0) return;
		listSelected.clear();
		for(int i=0;i< m_Items.size();i++){
			listSelected.add(m_Items.get(i));
		}
		SetSelectStatus(1);
		AllSelected=true;
	}
	
	public void DisSelectAll(){
		listSelected.clear();
		SetSelectStatus(0);
		AllSelected=false;
	}
	
	/**
	 * Action 0 clears the background and unchecks every attached child; any other value applies
	 * selectedDrawableID and checks it. Rows not attached now are styled from listSelected when
	 * next bound.
	 */
	protected void SetSelectStatus(int action)
	{
		int len= container.getChildCount();
		for(int i=0;i<len;i++)
		{	
			View v=container.getChildAt(i);
			CheckBox c=(CheckBox)v.findViewWithTag("chk");
			if(action==0){
				v.setBackgroundDrawable(null);
				c.setChecked(false);
			}
			else{
				v.setBackgroundResource(selectedDrawableID);
				c.setChecked(true);
			}				
		}
	}
	
	/**
	 * Any data change drops all selections before the list redraws.
	 */
	public void notifyDataSetChanged() {		  
		  if(listSelected.size()>0){
			  listSelected.clear(); 
		  }
		  super.notifyDataSetChanged();
	}
	
	public void GenerateThumbnail(){
		
	}
	
	private ThumbManager thumbManager = null;
	
	/**
	 * The manager is built once, rooted at the view with id mContainerID in the hosting activity,
	 * so m_Context must be an ActivityBase. Each call, including the first, queues the item and
	 * calls Start.
	 */
	protected void SetImageThumbnail(ImageView iv, ObjItem objItem){
		if (thumbManager==null){
			thumbManager = new ThumbManager((View)((ActivityBase)this.m_Context).findViewById(mContainerID), 
					new Handler(),"th",m_width,m_height);		
		}	        
        thumbManager.AddTask(objItem);;	
        thumbManager.Start();
	}
	
}
