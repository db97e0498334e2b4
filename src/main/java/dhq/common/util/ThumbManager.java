/*
 * Builds thumbnails for queued items on one background worker and shows them in matching image
 * views on the UI thread. AddTask queues items and Start launches the worker. The worker takes out
 * everything queued so far and makes thumbnails only for items of type 1 whose names StringUtil
 * marks as images. It posts each thumbnail through the handler, waits 100 ms, then checks the
 * queue again until it finds the queue empty.
 */
package dhq.common.util;

import dhq.common.data.ObjItem;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ThumbManager {

	private Queue<ObjItem> conContainer = null;
	private Thread taskThread = null;
	private Handler uiHandler = null;
	private String m_type = "";
	private View mContainer = null;
	private int m_width;
	private int m_height;
	
	public ThumbManager(View _mContainer, Handler _uiHandler, String _type, int _width, int _height) {
		this.conContainer = new LinkedList<ObjItem>();
		this.uiHandler = _uiHandler;
		this.mContainer = _mContainer;
		m_type = _type;
		this.m_width = _width;
		this.m_height = _height;
	}
	
	public synchronized void AddTask(ObjItem item){
		conContainer.add(item);
	}

	public synchronized void Start(){
		
		// A finished Thread object cannot be started again, so a new one is built whenever none
		// exists or the previous one has ended.
		if(taskThread == null || taskThread.isAlive() == false)
			taskThread = new Thread(new Runnable() {
				public void run() {
					StartTask();
				}
			});
		
		if(taskThread.isAlive() == false) {
			taskThread.start();
		}
	}
	
	private void StartTask(){
		List<ObjItem> container;
		synchronized (this) {
			container = new ArrayList<ObjItem>();
			ObjItem data = null;
			while((data = conContainer.poll()) != null)
				container.add(data);
			// Clearing taskThread under the same lock as AddTask and Start lets a later Start
			// create a fresh worker once this one finds nothing left to do.
			if(container.size() == 0)
				taskThread = null;
		}
		if(container == null || container.size() == 0) {
			return;
		}
		
		for(final ObjItem item : container){
			final String filename = item.ObjName;
			if(item.ObjType == 1 && StringUtil.IsImage(filename)){
				final Bitmap bitmap = item.GetThumbnail(m_type, m_width, m_height);

				if(bitmap != null)
				{
					uiHandler.post(new Runnable() {
						public void run() {
							String tag = "thimg_";
							tag = tag.concat(String.valueOf(filename.hashCode()));
							
							// The view is looked up only when the runnable runs, so a view that
							// has since been removed or re-tagged is skipped.
							ImageView miv = (ImageView)mContainer.findViewWithTag(tag);
							if(miv != null) {
								miv.destroyDrawingCache();
								miv.setImageBitmap(bitmap);
							}
						}
					});
				}

				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Each pass that found work adds one stack frame before recursing.
		StartTask();
	}
}
