package dhq.common.ui;

import dhq.common.util.LocalResource;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Option menu shown as a grid of icons with captions at the bottom of the screen (layouts
 * custom_menu and custom_menu_item).
 */
public class CustomMenu {

	public interface OnMenuItemSelectedListener {
		void MenuItemSelectedEvent(CustomMenuItem selection);
	}

	private final Context mContext;
	private final OnMenuItemSelectedListener mListener;
	private final LayoutInflater mInflater;
	private ArrayList<CustomMenuItem> mItems = new ArrayList<CustomMenuItem>();
	private PopupWindow mPopupWindow;
	private boolean mHideOnSelect = true;
	private int mItemsPerLineInPortrait = 3;
	private int mItemsPerLineInLandscape = 6;

	public CustomMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater inflater) {
		mContext = context;
		mListener = listener;
		mInflater = inflater;
	}

	public void setHideOnSelect(boolean hideOnSelect) {
		mHideOnSelect = hideOnSelect;
	}

	public void setItemsPerLineInPortraitOrientation(int count) {
		mItemsPerLineInPortrait = count;
	}

	public void setItemsPerLineInLandscapeOrientation(int count) {
		mItemsPerLineInLandscape = count;
	}

	public boolean isShowing() {
		return mPopupWindow != null && mPopupWindow.isShowing();
	}

	/**
	 * The items may not change while the menu is showing.
	 */
	public synchronized void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception {
		if (isShowing()) {
			throw new Exception("The menu items can't be changed while the menu is showing.");
		}
		mItems = items;
	}

	public synchronized void show(View parent) {
		if (isShowing() || mItems == null || mItems.isEmpty()) {
			return;
		}
		View menu = mInflater.inflate(LocalResource.getInstance().GetLayoutID("custom_menu"), null);
		TableLayout table = (TableLayout) menu.findViewById(LocalResource.getInstance().GetIDID("custom_menu_table"));
		table.removeAllViews();
		boolean landscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int perLine = Math.max(1, landscape ? mItemsPerLineInLandscape : mItemsPerLineInPortrait);
		TableRow row = null;
		for (int i = 0; i < mItems.size(); i++) {
			if (i % perLine == 0) {
				row = new TableRow(mContext);
				table.addView(row);
			}
			final CustomMenuItem item = mItems.get(i);
			View itemView = mInflater.inflate(LocalResource.getInstance().GetLayoutID("custom_menu_item"), row, false);
			((TextView) itemView.findViewById(LocalResource.getInstance().GetIDID("custom_menu_item_caption"))).setText(item.getCaption());
			((ImageView) itemView.findViewById(LocalResource.getInstance().GetIDID("custom_menu_item_icon"))).setImageResource(item.getImageResourceId());
			itemView.setEnabled(item.isEnable());
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mHideOnSelect) {
						hide();
					}
					mListener.MenuItemSelectedEvent(item);
				}
			});
			row.addView(itemView);
		}
		mPopupWindow = new PopupWindow(menu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		mPopupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	public void hide() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}
}
