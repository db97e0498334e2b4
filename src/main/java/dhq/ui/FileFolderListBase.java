/*
 * Runs the main file browser screen, which lists the folders and files of one of three sources:
 * the user's cloud storage, the shared area, or local storage. From it the user can navigate,
 * select, copy, cut, paste, delete, rename, create and upload items, and open share and dropbox
 * links for cloud folders. SwitchNavigation sets path, dataSourceType and fileAPI, then bindData
 * fetches the listing on a worker thread and posts it to UIiHandler. UIiHandler sorts the listing,
 * fills the adapter, records currentObjItem and currentCloudObjItem, saves the path and refreshes
 * the toolbar. Toolbar buttons, long-press menus and the custom options menu all act through
 * fileAPI and the shared clipBoard, and slow server calls report back through uiHandler.
 */
package dhq.ui;

import dhq.common.api.APILocalFileUtil;
import dhq.common.api.IFileAPI;
import dhq.common.data.Clipboard;
import dhq.common.data.DataSourceType;
import dhq.common.data.EnumObjItemComparator;
import dhq.common.data.EnumObjItemSortDirection;
import dhq.common.data.FuncResult;
import dhq.common.data.ObjItem;
import dhq.common.data.ObjItemComparator;
import dhq.common.data.ObjItemDBCache;
import dhq.common.data.SystemSettings;
import dhq.common.data.TransferData;
import dhq.common.ui.CustomDialog;
import dhq.common.ui.CustomMenuItem;
import dhq.common.util.ApplicationBase;
import dhq.common.util.FileSystemUtil;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;
import dhq.controls.Adapter_FilListBase;
import dhq.controls.Adapter_View_Detail;
import dhq.controls.Adapter_View_Thumbnail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Paths use backslash separators throughout. A single backslash is the root of my storage, two
 * backslashes begin the shared area, and local storage starts at \sdcard. Many checks compare path
 * against these roots.
 */
public class FileFolderListBase extends MobileActivityBase {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
	 * launched activity has returned.
	 */
	private static final int REQ_CODE_PICK_IMAGE = 0;

	private static final int REQ_CODE_CAMERA_IMAGE = 1;

	private static final int REQ_CODE_NEWEDITFILE = 2;

	/**
	 * Folder shown or being requested. It starts as a single backslash, the my-storage root.
	 * SwitchNavigation and Goto change it directly, and UIiHandler sets it to the fetched folder
	 * once a listing arrives.
	 */
	private String path = "\\";

	/**
	 * Item for the listed folder, replaced by fileAPI.GetObjItemByPath each time a listing
	 * arrives. It is the parent for new files and folders, the paste target, and the source of the
	 * toolbar permission.
	 */
	private ObjItem currentObjItem = null;

	/**
	 * Last cloud folder the user may write to, or any folder inside my storage. It stays set after
	 * switching to local storage and is the destination for uploads of local files. It is null
	 * until such a folder has been listed.
	 */
	private ObjItem currentCloudObjItem = null;

	private UIiHandler uiHandler = null;

	/**
	 * Horizontal transfer progress dialog; the transfer outcome cases in UIiHandler dismiss it.
	 */
	private ProgressDialog mDownloadProgressBar = null;

	/**
	 * Temporary image path the camera writes to, read back in onActivityResult for
	 * REQ_CODE_CAMERA_IMAGE.
	 */
	private String mCameraFile = "";

	/**
	 * Adapter of the visible list or grid. changeView replaces it each time it runs, so other code
	 * must not keep its own reference.
	 */
	private Adapter_FilListBase arrayadapter = null;

	private LinearLayout flistListEmpty = null;

	/**
	 * Items chosen by copy or cut. They survive folder and source switches until the next copy
	 * resets them, and paste reads them.
	 */
	private Clipboard clipBoard = null;

	private FolderView currentView = FolderView.Detail;
	
	/**
	 * Decides which permission and toolbar rules apply. SwitchNavigation sets it together with
	 * fileAPI and path.
	 */
	private DataSourceType dataSourceType = DataSourceType.CloudStorage;

	/**
	 * Backend for every list, copy, paste, delete and upload call: apiUtil for the cloud tabs, and
	 * a new APILocalFileUtil for local storage.
	 */
	private IFileAPI fileAPI = null;

	private Context mContext = null;

	/**
	 * Toolbar buttons in a fixed order: upload, copy, cut, paste, delete, up, more, cancel.
	 * SwitchToolbar and UpdateControlByPermission address them by these indexes.
	 */
	private LinearLayout[] ivToolbar = null;

	/**
	 * Navigation tabs in the order my storage, share, local storage. SwitchToolbar enables or
	 * disables the first two by index.
	 */
	private LinearLayout[] navigates = null;

	private Vibrator vibrator;

	enum FolderView {
		Detail, Thumbnail
	}

	private static final String CurrentPathID = "CURRENT_PATH";

	/**
	 * Settings key holding the DataSourceType ordinal that is restored on a logged-on start.
	 */
	private static final String DataSourceTypeID = "CURRENT_DATASOURCE";

	/**
	 * Keys for the sort field index and sort direction. SortButtonOnClick writes them, and
	 * UIiHandler reads them when a listing arrives.
	 */
	private static final String Sort_Field = "SORT_FIELD";

	private static final String Sort_Direct = "SORT_DIRECTION";

	/**
	 * Settings key for the view mode. The value 1 means thumbnail, and changeView treats anything
	 * else as detail.
	 */
	private static final String ViewField = "FFLIST_VIEW";
	
	/**
	 * Prefix of recycle bin paths. getCurrentObjPermission compares it against a lower-cased
	 * ObjPath.
	 */
	private static String RecycleBin = "\\recycle bin";

	/**
	 * Sets up the handler, clipboard and API, picks the starting source, wires the toolbar and
	 * navigation listeners, and prepares the transfer dialog. It then installs the adapter.
	 * SwitchNavigation runs before ivToolbar is assigned, and SwitchToolbar tolerates that by
	 * returning early. The listing it requests is handled by uiHandler on this same UI thread only
	 * after onCreate returns, by which time changeView has created the adapter.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LocalResource.getInstance().GetLayoutID("filefolderlist"));
		// Created on the UI thread, so its messages and posted runnables run there.
		uiHandler = new UIiHandler(this);

		clipBoard = new Clipboard();
		mContext = this;
		fileAPI = apiUtil;

		// Without a logon only local storage is opened. The logon prompt is skipped when the
		// launching intent's flags equal 2003.
		if (!ApplicationBase.getInstance().Customer.IsLogon()) {
			Intent intent = this.getIntent();
			if (intent == null || intent.getFlags() != 2003)
				PopupLogonAlarm();

			SwitchNavigation(LocalResource.getInstance().GetIDID("navigation_localstorage"));
		} else {
			// Restores the stored source by its enum ordinal before the cloud tab is chosen.
			dataSourceType = DataSourceType.values()[StringUtil.StrToInt(SystemSettings.GetValue(this, DataSourceTypeID))];
			
			if (path.startsWith("\\\\"))
				SwitchNavigation(LocalResource.getInstance().GetIDID("navigation_share"));
			else
				SwitchNavigation(LocalResource.getInstance().GetIDID("navigation_mystorage"));
		}

		// Placeholder root item until the first listing replaces it with the item fileAPI returns
		// for the path.
		currentObjItem = new ObjItem();
		currentObjItem.ObjPath = path;
		currentObjItem.ObjName = "Root";

		flistListEmpty = (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("flistListEmpty"));

		// This index order is the contract SwitchToolbar and UpdateControlByPermission depend on.
		ivToolbar = new LinearLayout[8];
		ivToolbar[0] = (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("toolbar_upload"));
		ivToolbar[1] = (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("toolbar_copy"));
		ivToolbar[2] = (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("toolbar_cut"));
		ivToolbar[3] = (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("toolbar_paste"));
		ivToolbar[4] = (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("toolbar_delete"));
		ivToolbar[5] = (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("toolbar_up"));
		ivToolbar[6] = (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("toolbar_more"));
		ivToolbar[7] = (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("toolbar_cancel"));

		for (int i = 0; i < ivToolbar.length; i++) {
			ivToolbar[i].setOnClickListener(new toolBarListener());
		}

		// Order must match the indexes SwitchToolbar uses to enable or disable the two cloud tabs.
		navigates = new LinearLayout[] { (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("navigation_mystorage")),
				(LinearLayout) findViewById(LocalResource.getInstance().GetIDID("navigation_share")),
				(LinearLayout) findViewById(LocalResource.getInstance().GetIDID("navigation_localstorage")) };

		for (int i = 0; i < navigates.length; i++) {
			navigates[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SwitchNavigation(v.getId());
				}
			});
		}

		// Scaled from 0 to 100 and cancelable by the user.
		mDownloadProgressBar = new ProgressDialog(this);
		mDownloadProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDownloadProgressBar.setMax(100);
		mDownloadProgressBar.setProgress(0);
		mDownloadProgressBar.onStart();
		mDownloadProgressBar.setCancelable(true);

		// Installs a new, empty adapter in the container for the saved view mode; the first
		// listing fills it later.
		changeView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Switches source for a navigation tab id. Cloud tabs need a logon; otherwise the prompt is
	 * shown and nothing changes. A cloud tab resets path to its root and restores the normal
	 * toolbar, and any other id selects local storage with a new APILocalFileUtil. A saved path
	 * for the source then overrides the root, the tab highlight is updated, and the listing is
	 * requested.
	 */
	private void SwitchNavigation(int id) {
		

		if (id == LocalResource.getInstance().GetIDID("navigation_mystorage")) {
			if (!ApplicationBase.getInstance().Customer.IsLogon()) {
				PopupLogonAlarm();
				return;
			}
			
			fileAPI = apiUtil;
			this.path = "\\";
			dataSourceType = DataSourceType.CloudStorage;
			this.SwitchToolbar(0);		

		} else if (id == LocalResource.getInstance().GetIDID("navigation_share")) {
			if (!ApplicationBase.getInstance().Customer.IsLogon()) {
				PopupLogonAlarm();
				return;
			}
			fileAPI = apiUtil;
			dataSourceType = DataSourceType.CloudStorage;
			this.path = "\\\\";
			this.SwitchToolbar(0);		

		} else {

			dataSourceType = DataSourceType.LocalStorage;
			fileAPI = new APILocalFileUtil();

			this.path = "\\sdcard";
		}
		// GetSavedPathKey reads dataSourceType and path, so it must run after both are set above.
		// For example, the share tab sets path to two backslashes, which yields the key
		// CURRENT_DATASOURCE_Share.
		String historyPath = SystemSettings.GetValue(this.getApplicationContext(), GetSavedPathKey());

		// An empty value means nothing was saved for this source, so the root set above is kept.
		if (!historyPath.equals(""))
			path = historyPath;

		setnavigaationState(id);

		this.bindData(path, false, dataSourceType);
	}

	/**
	 * Shows the welcome dialog. Its login and signup buttons each start an activity by explicit
	 * class name without dismissing the dialog, and its close image dismisses it.
	 */
	public void PopupLogonAlarm() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflate the view from a predefined XML layout
		View layout = inflater.inflate(LocalResource.getInstance().GetLayoutID("welcome"), null);
		final CustomDialog welDialog = new CustomDialog(this, layout);
		Button btnLogin = (Button) layout.findViewById(LocalResource.getInstance().GetIDID("fflist_btnlogin"));
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent();
				mainIntent.setClassName("DHQ.FileManagerForAndroid", "DHQ.FileManagerForAndroid.Login");
				startActivity(mainIntent);
			}
		});

		Button btnSignup = (Button) layout.findViewById(LocalResource.getInstance().GetIDID("fflist_btnsignup"));
		btnSignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent();
				mainIntent.setClassName("DHQ.FileManagerForAndroid", "DHQ.FileManagerForAndroid.Signup");
				startActivity(mainIntent);

			}
		});

		ImageView imgClose = (ImageView) layout.findViewById(LocalResource.getInstance().GetIDID("fflist_closewindow"));
		imgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				welDialog.dismiss();
			}
		});

		welDialog.show();

	}

	/**
	 * Mode 0 is normal browsing: toolbar entries 1 to 6 are shown, cancel is hidden and the cloud
	 * tabs are enabled. Any other mode is the local-file picker used for upload: entries 1 to 6
	 * are hidden except up, cancel is shown and the cloud tabs are disabled, so the user leaves
	 * through cancel. Entry 0, upload, is never changed here, and visibility is applied to each
	 * button's parent layout.
	 */
	private void SwitchToolbar(int view) {
		// SwitchNavigation calls this from onCreate before the toolbar array exists.
		if (ivToolbar == null)
			return;

		if (view == 0) {// normal
			for (int i = 1; i < ivToolbar.length - 1; i++) {
				((LinearLayout) ivToolbar[i].getParent()).setVisibility(View.VISIBLE);
			}
			((LinearLayout) ivToolbar[ivToolbar.length - 1].getParent()).setVisibility(View.GONE);
			navigates[0].setEnabled(true);
			navigates[1].setEnabled(true);
		} else {
			for (int i = 1; i < ivToolbar.length - 1; i++) {
				((LinearLayout) ivToolbar[i].getParent()).setVisibility(View.GONE);
			}
			((LinearLayout) ivToolbar[5].getParent()).setVisibility(View.VISIBLE);			
			((LinearLayout) ivToolbar[ivToolbar.length - 1].getParent()).setVisibility(View.VISIBLE);
			navigates[0].setEnabled(false);
			navigates[1].setEnabled(false);
		}
	}

	/**
	 * Picks the settings key that stores the last path of the current source. Local storage has
	 * one key, and cloud storage has one key for share paths (two leading backslashes) and one for
	 * my storage.
	 */
	private String GetSavedPathKey(){
		return dataSourceType == DataSourceType.LocalStorage ? "CURRENT_DATASOURCE_Local"
				: (path.startsWith("\\\\") ? "CURRENT_DATASOURCE_Share" : "CURRENT_DATASOURCE_MyStorage");

	}
	/**
	 * Highlights the tab whose view id equals selectedID and resets the other two. It finds each
	 * tab's TextView by the tag text0, text1 or text2, so the layout must carry those tags in tab
	 * order.
	 */
	private void setnavigaationState(int selectedID) {
		Resources rs = this.getResources();
		LinearLayout[] navigates = { (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("navigation_mystorage")),
				(LinearLayout) findViewById(LocalResource.getInstance().GetIDID("navigation_share")),
				(LinearLayout) findViewById(LocalResource.getInstance().GetIDID("navigation_localstorage")) };
		for (int i = 0; i < navigates.length; i++) {
			TextView txt = (TextView) navigates[i].findViewWithTag("text" + i);

			if (navigates[i].getId() != selectedID) {
				navigates[i].setBackgroundResource(LocalResource.getInstance().GetDrawableID("fflist_navigation"));

				txt.setTextColor(rs.getColor(LocalResource.getInstance().GetColorID("storage_navigation")));
			} else {
				navigates[i].setBackgroundResource(LocalResource.getInstance().GetDrawableID("fflist_navigation_selected"));
				txt.setTextColor(rs.getColor(LocalResource.getInstance().GetColorID("storage_navigation_selected")));
			}
		}
	}

	/**
	 * Reads the stored view mode, builds a new empty adapter of the matching kind, and attaches it
	 * with click and long-click listeners to the container GetCurrentContainer shows. The previous
	 * adapter's items are dropped, so callers rebind afterwards, as the view-mode menu does.
	 */
	private void changeView() {
		currentView = SystemSettings.GetValue(this, ViewField).equalsIgnoreCase("1") ? FolderView.Thumbnail : FolderView.Detail;

		ArrayList<ObjItem> lo = new ArrayList<ObjItem>();
		if (currentView == FolderView.Thumbnail) {
			arrayadapter = new Adapter_View_Thumbnail(FileFolderListBase.this, LocalResource.getInstance().GetIDID("view_thumbnail"), lo);
		} else {
			arrayadapter = new Adapter_View_Detail(FileFolderListBase.this, LocalResource.getInstance().GetIDID("view_detail"), lo);
		}

		AbsListView listContainer = GetCurrentContainer();
		listContainer.setAdapter(arrayadapter);
		listContainer.setLongClickable(true);

		listContainer.setOnItemClickListener(itemClickListtener);

		listContainer.setOnItemLongClickListener(new FileItemLongClickListtener());

		arrayadapter.notifyDataSetChanged();
	}

	/**
	 * Back closes the custom menu if it is open. Otherwise it stops pending work with
	 * interruptThread, quits at a cloud root or empty path, and goes one folder up anywhere else.
	 * Other keys go to the base class, and true is returned when back was handled here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mMenu != null && mMenu.isShowing()) {
				mMenu.hide();

			} else {
				interruptThread();
				if (this.path.equalsIgnoreCase("\\") || this.path.equalsIgnoreCase("\\\\") || this.path.equalsIgnoreCase("")) {
					this.QuitApp();
				} else {// no any dialog had been popped up.
					goUpLevel();
				}
			}

		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	/**
	 * Convenience overload that passes CloudStorage as the source.
	 */
	void bindData(final String parentPath, final boolean isRefresh) {
		bindData(parentPath, isRefresh, DataSourceType.CloudStorage);
	}

	/**
	 * Shows the progress bar and asks fileAPI for the children of parentPath on a new thread,
	 * which is added to threadContainer. The result is sent to uiHandler as message 0, with the
	 * path in the bundle under parentpath. path and currentObjItem change only when that message
	 * is handled. If the thread has been interrupted by the time the fetch returns, nothing is
	 * posted.
	 */
	void bindData(final String parentPath, final boolean isRefresh, DataSourceType datasource) {

		super.ShowProgressBar(getString(LocalResource.getInstance().GetStringID("fflist_list_gettingremotefiles")));

		Thread thGettingFiles = (new Thread(new Runnable() {
			public void run() {
				// The two 0L values and isRefresh are passed straight to the API. isRefresh is
				// true when fresh data is wanted, as after refresh, rename or paste.
				FuncResult<List<ObjItem>> fr = fileAPI.GetFileFolderList(0L, 0L, parentPath, isRefresh);

				if (!Thread.interrupted()) {
					Message msg = uiHandler.obtainMessage();
					msg.what = 0;
					msg.obj = fr;
					Bundle bdl = new Bundle();
					bdl.putString("parentpath", parentPath);
					msg.setData(bdl);
					uiHandler.sendMessage(msg);
				}
			}
		}));
		thGettingFiles.start();
		threadContainer.add(thGettingFiles);
	}

	/**
	 * Tapping an item opens it: a folder is listed, and any other item is shown in ViewFile.
	 */
	AdapterView.OnItemClickListener itemClickListtener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ObjItem item = (ObjItem) parent.getItemAtPosition(position);
			Goto(item);
		}
	};

	/**
	 * Returns the permission level used by menus and the toolbar for item, or for the current
	 * folder when item is null. Items in the share area or local storage use their own Permission.
	 * Other paths under the recycle bin get 5, and all remaining items get 7. Example: \Recycle
	 * Bin\a.txt lower-cases to \recycle bin\a.txt and yields 5, which OnLongClick turns into view
	 * and copy only.
	 */
	private int getCurrentObjPermission(ObjItem item) {
		if (item == null)
			item = currentObjItem;

		int perm = 7;
		if (item != null) {
			if (item.ObjPath.startsWith("\\\\") || this.dataSourceType == DataSourceType.LocalStorage) {
				perm = item.Permission;
			}else if(item.ObjPath.toLowerCase().startsWith(RecycleBin)){
				perm = 5;
			}
		}
		return perm;
	}

	/**
	 * Enables toolbar entries from the current folder's permission. Upload needs local storage or
	 * a level of 6 or more, copy needs 3 or more, and cut and delete need 7. Paste is possible
	 * only at 7 and when canPaste allows, up is available anywhere but a cloud root or empty path,
	 * and more and cancel are always on. Example: a recycle bin folder (5) gets copy, up, more and
	 * cancel only.
	 */
	private void UpdateControlByPermission() {
		int permissionID = getCurrentObjPermission(null);

		// Entries not set below stay false, so paste is disabled whenever cut and delete are.
		boolean[] perms = new boolean[ivToolbar.length];
		if(dataSourceType == DataSourceType.LocalStorage || permissionID >= 6) // upload permission.
			perms[0] = true;

		if (permissionID < 3) // copy
			perms[1] = false;
		else
			perms[1] = true;

		if (permissionID <= 6) {// cut, delete
			perms[2] = false;
			perms[4] = false;
		} else {
			perms[2] = true;
			perms[4] = true;

			perms[3] = canPaste();// paste
		}

		if (path == null || path.equalsIgnoreCase("\\") || path.equalsIgnoreCase("\\\\") || path.equalsIgnoreCase(""))
			perms[5] = false;
		else
			perms[5] = true;

		perms[6] = true;
		perms[7] = true;

		// Each button's child tagged descr follows the button's enabled state.
		for (int i = 0; i < ivToolbar.length; i++) {
			ivToolbar[i].setEnabled(perms[i]);
			ivToolbar[i].findViewWithTag("descr").setEnabled(perms[i]);
		}

	}

	/**
	 * Allows paste when the clipboard holds items and none would land where it came from or inside
	 * itself. The current folder may not contain any copied path as a substring, nor equal any
	 * copied item's parent. Example: with \a\b copied, \a (its parent) and \a\b\c (inside it) are
	 * refused, while \x is allowed. An empty parent is treated as the single-backslash root.
	 */
	private boolean canPaste() {
		if (clipBoard != null && clipBoard.GetItems().size() > 0) {
			boolean nestPaste = false;
			int size = clipBoard.GetItems().size();
			for (int i = 0; i < size; i++) {
				String objpath = clipBoard.GetItems().get(i).ObjPath;
				String parentPath = FileSystemUtil.GetParentsFolder(objpath);
				if (parentPath.equalsIgnoreCase(""))
					parentPath = "\\";

				if (currentObjItem.ObjPath.contains(objpath) || (currentObjItem.ObjPath.equalsIgnoreCase(parentPath))) {
					nestPaste = true;
					break;
				}
			}

			if (!nestPaste)
				return true;
		}

		return false;
	}

	/**
	 * Returns true without touching menu; the menu the user sees is the custom one built in
	 * onCreateOptionsMenu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// use customized menu
		return true;
	}

	/**
	 * Long-pressing an item opens the action menu for that item.
	 */
	class FileItemLongClickListtener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			ObjItem item = (ObjItem) parent.getItemAtPosition(position);
			OnLongClick(item);
			// The long press is consumed, so the item's click does not also fire.
			return true;
		}
	}

	/**
	 * A long press on the container itself opens the folder-level menu. Returning false leaves the
	 * event unconsumed.
	 */
	class FileContainerLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			OnLongClick(null);
			return false;
		}
	}

	/**
	 * Context-menu requests on the container open the same folder-level menu.
	 */
	class FileContainerOnCreateContextMenuListener implements View.OnCreateContextMenuListener {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			OnLongClick(null);
		}
	}

	/**
	 * Hides both list and grid with zero weight and gives the empty placeholder the full weight,
	 * so it fills the area. GetCurrentContainer reverses this on the next non-empty listing.
	 */
	private void SetEmptyView() {
		AbsListView avList = (AbsListView) findViewById(LocalResource.getInstance().GetIDID("fileListLV"));
		AbsListView avGrid = (AbsListView) findViewById(LocalResource.getInstance().GetIDID("fileListGV"));

		LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) avList.getLayoutParams();
		listParams.weight = 0;
		LinearLayout.LayoutParams gdParams = (LinearLayout.LayoutParams) avGrid.getLayoutParams();
		gdParams.weight = 0;

		listParams.weight = 0;
		avList.setLayoutParams(listParams);
		avList.setVisibility(View.GONE);

		gdParams.weight = 0;
		avGrid.setLayoutParams(gdParams);
		avGrid.setVisibility(View.GONE);

		LinearLayout.LayoutParams emptyParams = (LinearLayout.LayoutParams) flistListEmpty.getLayoutParams();
		emptyParams.weight = 1;
		flistListEmpty.setLayoutParams(emptyParams);
		flistListEmpty.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the list (detail) or the grid (thumbnail) according to the stored view setting, hides
	 * the other widget and the empty placeholder, and returns the visible one. A value of 0
	 * selects the list. It also updates currentView, which the options menu reads for its
	 * view-mode caption.
	 */
	public AbsListView GetCurrentContainer() {
		String view = SystemSettings.GetValue(this, ViewField);

		AbsListView avList = (AbsListView) findViewById(LocalResource.getInstance().GetIDID("fileListLV"));
		AbsListView avGrid = (AbsListView) findViewById(LocalResource.getInstance().GetIDID("fileListGV"));

		LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) avList.getLayoutParams();
		listParams.weight = 1;
		LinearLayout.LayoutParams gdParams = (LinearLayout.LayoutParams) avGrid.getLayoutParams();
		gdParams.weight = 0;

		LinearLayout.LayoutParams emptyParams = (LinearLayout.LayoutParams) flistListEmpty.getLayoutParams();
		emptyParams.weight = 0;
		flistListEmpty.setLayoutParams(emptyParams);
		flistListEmpty.setVisibility(View.GONE);

		if (view == "" || view.equalsIgnoreCase("0")) {
			currentView = FolderView.Detail;

			listParams.weight = 1;
			avList.setLayoutParams(listParams);
			avList.setVisibility(View.VISIBLE);
			gdParams.weight = 0;
			avGrid.setLayoutParams(gdParams);
			avGrid.setVisibility(View.GONE);

			// Reuses avGrid as the return variable so both branches return the widget that is now
			// shown.
			avGrid = avList;
		} else {
			currentView = FolderView.Thumbnail;

			listParams.weight = 0;
			avList.setLayoutParams(listParams);
			avList.setVisibility(View.GONE);
			gdParams.weight = 1;
			avGrid.setLayoutParams(gdParams);
			avGrid.setVisibility(View.VISIBLE);
		}
		return avGrid;
	}

	/**
	 * Stops pending work, then lists a folder (ObjType 0) or opens any other item in ViewFile with
	 * the item as an extra. Example: path \docs and folder a request \docs\a; at the root the
	 * existing trailing backslash gives \a. path gains the separator here, but the folder is
	 * recorded only when its listing arrives.
	 */
	private void Goto(ObjItem item) {
		super.interruptThread();
		if (item.ObjType == 0) { // folder
			if (!path.endsWith("\\")) {
				path += "\\";
			}
			bindData(path + item.ObjName, false);
		} else {// to file view.
			Intent fileIntent = GetDestActiIntent("ViewFile");
			fileIntent.putExtra("objItem", item);

			startActivity(fileIntent);
		}
	}

	/**
	 * Opens the browser on an auto-logon URL carrying the session id. Its gotoURL parameter,
	 * URL-encoded as UTF-8, is the share page for the item's ObjID. Both page paths come from
	 * string resources.
	 */
	private void ShareObjItem(ObjItem item) {
		String gotourl = this.appBase.GetUrlBase() + mContext.getString(LocalResource.getInstance().GetStringID("API_Share"))
				+ item.ObjID;
		String url = "";

		try {
			url = this.appBase.GetUrlBase() + mContext.getString(LocalResource.getInstance().GetStringID("API_AutoLogon"))
					+ "?sesID=" + this.appBase.sessionID + "&gotoURL=" + URLEncoder.encode(gotourl, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		startActivity(browserIntent);
	}

	/**
	 * Same auto-logon redirect as ShareObjItem, but gotoURL points at the API_Dropbox page for the
	 * item.
	 */
	private void SetDropbox(ObjItem item) {
		String gotourl = this.appBase.GetUrlBase() + mContext.getString(LocalResource.getInstance().GetStringID("API_Dropbox"))
				+ item.ObjID;
		String url = "";
		try {
			url = this.appBase.GetUrlBase() + mContext.getString(LocalResource.getInstance().GetStringID("API_AutoLogon"))
					+ "?sesID=" + this.appBase.sessionID + "&gotoURL=" + URLEncoder.encode(gotourl, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		startActivity(browserIntent);
	}

	/**
	 * Vibrates briefly and shows a choice dialog whose entries depend on permission. For an item:
	 * view always; edit, cut, delete and, if canPaste allows, paste at 7; copy above 3; dropbox
	 * and share for my-storage cloud folders at 7; upload while browsing local storage. With item
	 * null it offers new file, new folder and paste, and shows nothing below 7. Each chosen label
	 * is matched back to its action by string, so the resource labels must be distinct.
	 */
	private void OnLongClick(ObjItem item) {
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(35);
		// Final so the click listener can map the clicked index back to this same label list.
		final List<String> listChoices = new ArrayList<String>();
		int perm = getCurrentObjPermission(item);
		if (item != null) {
			listChoices.add(mContext.getString(LocalResource.getInstance().GetStringID("fflist_selected_view")));

			if (perm == 7) {
				listChoices.add(mContext.getString(LocalResource.getInstance().GetStringID("fflist_selected_edit")));
			}

			if (perm > 3)
				listChoices.add(mContext.getString(LocalResource.getInstance().GetStringID("fflist_selected_copy")));

			if (perm == 7) {
				listChoices.add(mContext.getString(LocalResource.getInstance().GetStringID("fflist_selected_cut")));

				if (canPaste())
					listChoices.add(mContext.getString(LocalResource.getInstance().GetStringID("fflist_selected_paste")));

				listChoices.add(mContext.getString(LocalResource.getInstance().GetStringID("fflist_selected_delete")));
			}

			// Add menu for Share and Dropbox function.
			if (item.ObjType == 0 && !item.ObjPath.startsWith("\\\\") && dataSourceType == DataSourceType.CloudStorage
					&& perm == 7) {
				listChoices.add(mContext.getString(LocalResource.getInstance().GetStringID("fflist_selected_dropbox")));
				listChoices.add(mContext.getString(LocalResource.getInstance().GetStringID("fflist_selected_share")));
			}

			// add upload files function
			if (this.dataSourceType == DataSourceType.LocalStorage) {
				listChoices.add(mContext.getString(LocalResource.getInstance().GetStringID("fflist_selected_upload")));
			}
		} else {
			if (perm != 7)
				return;

			listChoices.add(mContext.getString(LocalResource.getInstance().GetStringID("fflist_selected_newfile")));
			listChoices.add(mContext.getString(LocalResource.getInstance().GetStringID("fflist_selected_newfolder")));
			if (canPaste())
				listChoices.add(mContext.getString(LocalResource.getInstance().GetStringID("fflist_selected_paste")));
		}

		// Copies the labels into an array for the ArrayAdapter in the same order, so which also
		// indexes listChoices.
		int count = listChoices.size();
		String[] choices = new String[count];

		int i = 0;
		for (String choice : listChoices) {
			choices[i++] = choice;
		}

		ArrayAdapter<String> catalogsAdapter = new ArrayAdapter<String>(mContext, LocalResource.getInstance().GetLayoutID(
				"customdialoglistitem"), choices);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		if (item != null)
			builder.setTitle(item.ObjName);
		builder.setAdapter(catalogsAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String selectedItem = listChoices.get(which);

				if (selectedItem.equals(mContext.getString(LocalResource.getInstance().GetStringID("fflist_selected_share")))) {
					ShareObjItem(item);

				} else if (selectedItem.equals(mContext
						.getString(LocalResource.getInstance().GetStringID("fflist_selected_dropbox")))) {
					SetDropbox(item);
				} else if (selectedItem.equals(mContext
						.getString(LocalResource.getInstance().GetStringID("fflist_selected_view")))) {
					Goto(item);
				} else if (selectedItem.equals(mContext
						.getString(LocalResource.getInstance().GetStringID("fflist_selected_edit")))) {
					// The current folder is passed as the parent so its listing is refreshed after
					// a successful rename.
					NewEditFolder(currentObjItem, item);
				} else if (selectedItem.equals(mContext.getString(LocalResource.getInstance()
						.GetStringID("fflist_selected_delete")))) {
					DeleteObjItems(new ObjItem[] { item });
				} else if (selectedItem.equals(mContext.getString(LocalResource.getInstance()
						.GetStringID("fflist_selected_upload")))) {
					// As the toolbar's upload: a cloud destination must have been opened first.
					if (currentCloudObjItem == null)
						showToast(getString(LocalResource.getInstance().GetStringID("fflist_action_selectdestination")));
					else
						TryUploadLocalFiles(new ObjItem[] { item });
				} else if (selectedItem
						.equals(mContext.getString(LocalResource.getInstance().GetStringID("fflist_selected_copy")))) {
					Copy(new ObjItem[] { item }, Clipboard.OperationAction.Copy);
				} else if (selectedItem.equals(mContext
						.getString(LocalResource.getInstance().GetStringID("fflist_selected_cut")))) {
					Copy(new ObjItem[] { item }, Clipboard.OperationAction.Cut);
				} else if (selectedItem.equals(mContext.getString(LocalResource.getInstance().GetStringID(
						"fflist_selected_paste")))) {
					Paste();
				} else if (selectedItem.equals(mContext.getString(LocalResource.getInstance().GetStringID(
						"fflist_selected_newfolder")))) {
					NewEditFolder(currentObjItem, null);
				} else if (selectedItem.equals(mContext.getString(LocalResource.getInstance().GetStringID(
						"fflist_selected_newfile")))) {
					// NewEditFile gets the current folder, and its result comes back to
					// onActivityResult under REQ_CODE_NEWEDITFILE for upload.
					Intent mainIntent = GetDestActiIntent("NewEditFile");
					mainIntent.putExtra("parentItem", currentObjItem);
					startActivityForResult(mainIntent, REQ_CODE_NEWEDITFILE);
				}
			}
		});
		builder.setNegativeButton(LocalResource.getInstance().GetStringID("button_cancel"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
		return;
	}

	/**
	 * After the user confirms, shows a progress bar and deletes the items in a background run, one
	 * fileAPI.Delete call per item. Each success removes the item from the adapter on the UI
	 * thread. The first failure shows its description and stops the loop, leaving later items
	 * untouched. The progress bar is closed after the loop either way.
	 */
	private void DeleteObjItems(final ObjItem[] items) {
		AlertDialog.Builder delDialog = new AlertDialog.Builder(this);
		delDialog.setTitle(LocalResource.getInstance().GetStringID("fflist_delete_title"));
		delDialog.setMessage(LocalResource.getInstance().GetStringID("fflist_delete_Message"));
		delDialog.setPositiveButton(LocalResource.getInstance().GetStringID("button_yes"),

		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Posting moves the work onto the UI thread's queue, after the dialog's click
				// handling has finished.
				uiHandler.post(new Runnable() {
					public void run() {
						String popupMsg = getString(LocalResource.getInstance().GetStringID("fflist_delete_PopMessage"));
						ShowProgressBar(popupMsg);
						AsyncRun("", new Runnable() {
							@Override
							public void run() {
								String[] folderPaths = null;
								String[] filePaths = null;
								for (int i = 0; i < items.length; i++) {
									final ObjItem item = items[i];
									// Only one of the two arrays is non-null per call, so each
									// Delete receives exactly one path, as a file (ObjType 1) or
									// as a folder.
									if (item.ObjType == 1) {
										filePaths = new String[] { item.ObjPath };
										folderPaths = null;
									} else {
										folderPaths = new String[] { item.ObjPath };
										filePaths = null;
									}

									final FuncResult<Boolean> fRet = fileAPI.Delete(folderPaths, filePaths, uiHandler);

									if (fRet.Result) {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												arrayadapter.remove(item);
												arrayadapter.notifyDataSetChanged();
											}
										});
									} else {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												showToast(fRet.Description);
											}
										});
										break;
									}
								}

								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										DestoryProgressBar();									
									}
								});
							}
						});
					}
				});

			}
		});

		delDialog.setNegativeButton(LocalResource.getInstance().GetStringID("button_cancel"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		delDialog.create().show();
	}

	/**
	 * Submit handler of the name dialog built by NewEditFolder. It covers three cases: renaming a
	 * file, renaming a folder, or creating a folder when mCurrentObject is null. Empty or invalid
	 * names are rejected. When the local item cache already has an item at the resulting path, a
	 * warning is shown instead of calling the server. Otherwise the server call runs through
	 * AsyncRun and mParentObject is relisted on success.
	 */
	private class ModifyFileFolderName implements DialogInterface.OnClickListener {
		private ObjItem mParentObject = null;

		private ObjItem mCurrentObject = null;

		private EditText meditText = null;

		private Context mContext = null;

		AlertDialog.Builder mbuilder = null;

		public ModifyFileFolderName(Context context, AlertDialog.Builder builder, ObjItem parentObject, ObjItem currentObject,
				EditText editText) {
			mParentObject = parentObject;
			mCurrentObject = currentObject;
			meditText = editText;
			mContext = context;
			mbuilder = builder;
		}

		public void onClick(DialogInterface dialog, int which) {
			HideKeyboard();
			// Trimmed first, so a name of only spaces counts as empty.
			String newobjname = meditText.getText().toString().trim();
			if (newobjname.equals("")) {
				showToast(LocalResource.getInstance().GetStringID("fflist_valid_foldername_invalid"));

			} else if (!StringUtil.IsValidName(newobjname)) {
				showToast(LocalResource.getInstance().GetStringID("fflist_valid_foldername_invalid"));
			} else {
				String parentPath;
				if (mCurrentObject != null) {
					// Compared ignoring case, so a name that differs only in letter case is
					// treated as unchanged.
					if (mCurrentObject.ObjName.equalsIgnoreCase(newobjname)) {
						// try to create a folder with the same name with the
						// current folder.
						// return directly.
						return;
					}

					parentPath = mCurrentObject.ObjPath;

					if (mCurrentObject.ObjType == 1) {
						ObjItemDBCache itemCache = new ObjItemDBCache(mContext);
						// The cache is asked for the path made of the file's parent folder, a
						// backslash and the new name, so an existing sibling with that name blocks
						// the rename.
						String path = FileSystemUtil.GetParentsFolder(parentPath) + "\\" + newobjname;
						ObjItem item = itemCache.GetSingleItemByPath(path);
						itemCache.Close();

						if (item != null) {
							AlertDialog.Builder delDialog = new AlertDialog.Builder(mContext);
							delDialog.setTitle(LocalResource.getInstance().GetStringID("neweditfile_samefile_title"));
							delDialog.setMessage(LocalResource.getInstance().GetStringID("neweditfile_samefile_info"));
							delDialog.setPositiveButton(LocalResource.getInstance().GetStringID("button_yes"),

							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

							delDialog.create().show();

							dialog.dismiss();
							return;
						}

						// The server call runs on a worker thread, as network work is not allowed
						// on the UI thread. Its result is shown back on the UI thread.
						final String editPath = parentPath, editName = newobjname;
						AsyncRun("", new Runnable() {
							public void run() {
								final FuncResult<Boolean> fRet = fileAPI.EditFile(editPath, editName, "", "");
								uiHandler.post(new Runnable() {
									public void run() {
										if (!fRet.Result) {
											showToast(fRet.Description);
										} else {
											bindData(mParentObject.ObjPath, true);
										}
									}
								});
							}
						});

						dialog.dismiss();
						return;// edit file.
					}

				} else {
					// New folder: builds the full path to create. Example: parent \docs and name x
					// give \docs\x, while the root, which already ends in a backslash, gives \x.
					// newobjname is then cleared, so the check below uses this full path and
					// NewEditFolder receives an empty name.
					if (mParentObject.ObjPath.endsWith("\\"))
						parentPath = mParentObject.ObjPath + newobjname;
					else
						parentPath = mParentObject.ObjPath + "\\" + newobjname;
					newobjname = "";
				}

				// create new folder.
				ObjItemDBCache itemCache = new ObjItemDBCache(mContext);
				// check whether the same name folder exists in current folder.
				String path;
				// For a folder rename the cache is checked at the sibling path with the new name;
				// for a new folder, at the new full path.
				if (!newobjname.equals(""))
					path = FileSystemUtil.GetParentsFolder(parentPath) + "\\" + newobjname;
				else
					path = parentPath;

				ObjItem item = itemCache.GetSingleItemByPath(path);
				itemCache.Close();

				if (item != null) {
					AlertDialog.Builder delDialog = new AlertDialog.Builder(mContext);
					delDialog.setTitle(LocalResource.getInstance().GetStringID("neweditfile_samefolder_title"));
					delDialog.setMessage(LocalResource.getInstance().GetStringID("neweditfile_samefolder_info"));
					delDialog.setPositiveButton(LocalResource.getInstance().GetStringID("button_yes"),

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					delDialog.create().show();

					dialog.dismiss();
					return;
				}

				// As for files, the server call runs on a worker thread.
				final String folderPath = parentPath, folderName = newobjname;
				AsyncRun("", new Runnable() {
					public void run() {
						// Called as (folder path, new name) for a rename, and as (new full path,
						// empty name) when creating a folder.
						final FuncResult<Long> fRet = fileAPI.NewEditFolder(folderPath, folderName);
						uiHandler.post(new Runnable() {
							public void run() {
								if (!fRet.Result) {
									showToast(fRet.Description);
								} else {
									bindData(mParentObject.ObjPath, true);
								}
							}
						});
					}
				});
				dialog.dismiss();
			}
		}
	}

	/**
	 * Builds the name dialog. With currentFolder it renames, and the field is prefilled with the
	 * current name. Without it, a folder is created under parentFolder, with a default name from
	 * resources. Submit is the neutral button, handled by ModifyFileFolderName, and cancel also
	 * hides the keyboard.
	 */
	private void NewEditFolder(ObjItem parentFolder, ObjItem currentFolder) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (currentFolder != null) {
			builder.setTitle(currentFolder.ObjName);
		} else {
			builder.setTitle(this.getString(LocalResource.getInstance().GetStringID("fflist_create_folder_tip")));
		}

		final EditText editText = new EditText(this);
		editText.setSingleLine(true);
		if (currentFolder != null)
			editText.setText(currentFolder.ObjName);
		else
			editText.setText(this.getString(LocalResource.getInstance().GetStringID("fflist_create_folder_defaultname")));

		builder.setView(editText);

		builder.setNeutralButton(LocalResource.getInstance().GetStringID("button_submit"), new ModifyFileFolderName(this, builder,
				parentFolder, currentFolder, editText));

		builder.setNegativeButton(LocalResource.getInstance().GetStringID("button_cancel"),

		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				HideKeyboard();
			}
		});

		builder.create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the custom menu and shows it anchored on fflist_container; returning false keeps
		// the system menu from appearing. The toolbar's more button calls this with a null menu,
		// which the body never reads. New folder and new file need a level of 6 or more. The view
		// entry offers the mode not currently shown, and the select entry reads clear once all
		// items are selected. Account appears for a logged-on user, about otherwise, then quit.
		LinearLayout layout = (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("fflist_container"));
		int perm = getCurrentObjPermission(null);

		final ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
		CustomMenuItem cmi = new CustomMenuItem();
		cmi.setCaption(getString(LocalResource.getInstance().GetStringID("menu_newfolder")));
		cmi.setId(LocalResource.getInstance().GetIDID("sys_menu_newfolder"));
		cmi.setEnable(perm >= 6 ? true : false);
		cmi.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_newfolder"));
		menuItems.add(cmi);

		CustomMenuItem cmi1 = new CustomMenuItem();
		cmi1.setCaption(getString(LocalResource.getInstance().GetStringID("menu_newfile")));
		cmi1.setId(LocalResource.getInstance().GetIDID("sys_menu_newfile"));
		cmi1.setEnable(perm >= 6 ? true : false);
		cmi1.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_newfile"));
		menuItems.add(cmi1);

		boolean owenFile = false;
		// Share and dropbox links are enabled only for a logged-on user's own cloud folders, not
		// for share paths or local files.
		if (path.startsWith("\\\\") || this.dataSourceType == DataSourceType.LocalStorage) {
			owenFile = false;
		} else {
			owenFile = customer.IsLogon();
		}

		CustomMenuItem cmi2 = new CustomMenuItem();
		cmi2.setCaption(getString(LocalResource.getInstance().GetStringID("menu_share")));
		cmi2.setId(LocalResource.getInstance().GetIDID("sys_menu_share"));
		cmi2.setEnable(owenFile);
		cmi2.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_share"));
		menuItems.add(cmi2);

		CustomMenuItem cmi3 = new CustomMenuItem();
		cmi3.setCaption(getString(LocalResource.getInstance().GetStringID("menu_dropbox")));
		cmi3.setId(LocalResource.getInstance().GetIDID("sys_menu_dropbox"));
		cmi3.setEnable(owenFile);
		cmi3.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_dropbox"));
		menuItems.add(cmi3);

		CustomMenuItem cmi4 = new CustomMenuItem();
		cmi4.setCaption(getString(LocalResource.getInstance().GetStringID("menu_refresh")));
		cmi4.setId(LocalResource.getInstance().GetIDID("sys_menu_refresh"));
		cmi4.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_refresh"));
		menuItems.add(cmi4);

		CustomMenuItem cmi5 = new CustomMenuItem();
		cmi5.setId(LocalResource.getInstance().GetIDID("sys_menu_viewmode"));
		String iconID = "menu_view_detail";
		String textID = "menu_view_detail";
		if (currentView == FolderView.Detail) {
			iconID = "menu_view_thumb";
			textID = "menu_view_thumb";
		}
		cmi5.setCaption(getString(LocalResource.getInstance().GetStringID(textID)));
		cmi5.setImageResourceId(LocalResource.getInstance().GetDrawableID(iconID));
		menuItems.add(cmi5);

		CustomMenuItem cmi6 = new CustomMenuItem();
		String text = getString(LocalResource.getInstance().GetStringID("menu_multiselect"));
		if (arrayadapter.AllSelected)
			text = getString(LocalResource.getInstance().GetStringID("menu_clearselect"));

		cmi6.setCaption(text);
		cmi6.setId(LocalResource.getInstance().GetIDID("sys_menu_selectall"));
		cmi6.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_selectall"));
		menuItems.add(cmi6);

		CustomMenuItem cmi7 = new CustomMenuItem();
		cmi7.setCaption(getString(LocalResource.getInstance().GetStringID("menu_sort")));
		cmi7.setId(LocalResource.getInstance().GetIDID("sys_menu_sort"));
		cmi7.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_sort"));
		menuItems.add(cmi7);

		if (customer.IsLogon()) {// not public guest.
			CustomMenuItem cmi8 = new CustomMenuItem();
			cmi8.setCaption(getString(LocalResource.getInstance().GetStringID("menu_myaccount")));
			cmi8.setId(LocalResource.getInstance().GetIDID("sys_menu_myaccount"));
			cmi8.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_account"));
			menuItems.add(cmi8);
		} else {
			CustomMenuItem cmi8 = new CustomMenuItem();
			cmi8.setCaption(getString(LocalResource.getInstance().GetStringID("menu_aboutus")));
			cmi8.setId(LocalResource.getInstance().GetIDID("sys_menu_aboutus"));
			cmi8.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_aboutus"));
			menuItems.add(cmi8);
		}

		CustomMenuItem cmi8 = new CustomMenuItem();
		cmi8.setCaption(getString(LocalResource.getInstance().GetStringID("menu_quit")));
		cmi8.setId(LocalResource.getInstance().GetIDID("sys_menu_quit"));
		cmi8.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_quit"));
		menuItems.add(cmi8);

		showMenu(layout, menuItems);
		return false;
	}

	/**
	 * Dispatches a custom menu choice by its id; ids not handled here go to the base class.
	 */
	public void MenuItemSelectedEvent(CustomMenuItem selection) {
		int id = selection.getId();
		Intent mainIntent;
		if (id == LocalResource.getInstance().GetIDID("sys_menu_myaccount")) {
			if (!ApplicationBase.getInstance().Customer.IsLogon()) {
				PopupLogonAlarm();
				return;
			}

			mainIntent = GetDestActiIntent("MyAccount");
			startActivity(mainIntent);

		} else if (id == LocalResource.getInstance().GetIDID("sys_menu_aboutus")) {
			mainIntent = GetDestActiIntent("About");
			startActivity(mainIntent);
		} else if (id == LocalResource.getInstance().GetIDID("sys_menu_newfolder")) {
			NewEditFolder(currentObjItem, null);
		} else if (id == LocalResource.getInstance().GetIDID("sys_menu_newfile")) {
			mainIntent = GetDestActiIntent("NewEditFile");
			mainIntent.putExtra("parentItem", currentObjItem);
			super.startActivityForResult(mainIntent, REQ_CODE_NEWEDITFILE);
		} else if (id == LocalResource.getInstance().GetIDID("sys_menu_share")) {
			// Share and dropbox act only on the first selected folder. Permission 7 opens its
			// link, and any lower level shows a no-permission toast. If no selected item is a
			// folder, a select-one-folder tip is shown instead.
			ObjItem[] selectedItems = arrayadapter.GetSelectedItems();
			if (selectedItems != null && selectedItems.length > 0) {
				for (int i = 0; i < selectedItems.length; i++) {
					ObjItem item = selectedItems[i];
					if (item.ObjType == 0) {
						int op = getCurrentObjPermission(item);
						if (op == 7) {
							ShareObjItem(item);
							return;
						}
						
						this.showToast(LocalResource.getInstance().GetStringID("sys_info_nopermission"));
						return;
					}
				}
			}

			String tips = getString(LocalResource.getInstance().GetStringID("fflist_action_selecteonefolder"));
			showToast(tips);
		} else if (id == LocalResource.getInstance().GetIDID("sys_menu_dropbox")) {
			ObjItem[] selectedItems = arrayadapter.GetSelectedItems();
			if (selectedItems != null && selectedItems.length > 0) {
				for (int i = 0; i < selectedItems.length; i++) {
					ObjItem item = selectedItems[i];
					if (item.ObjType == 0) {
						int op = getCurrentObjPermission(item);
						if (op == 7) {
							SetDropbox(item);
							return;
						}
						showToast(LocalResource.getInstance().GetStringID("sys_info_nopermission"));
						return;
					}
				}
			}

			String tips = getString(LocalResource.getInstance().GetStringID("fflist_action_selecteonefolder"));
			showToast(tips);
		} else if (id == LocalResource.getInstance().GetIDID("sys_menu_viewmode")) {
			// Stores the opposite mode before changeView reads it back. Example: from Detail it
			// writes 1, so changeView switches to thumbnails. The new adapter starts empty, hence
			// the rebind that follows.
			SystemSettings sss = new SystemSettings(getApplicationContext());
			sss.UpdateKey(ViewField, (currentView == FolderView.Detail ? 1 : 0) + "");
			sss.Close();
			changeView();

			bindData(path, false);
		} else if (id == LocalResource.getInstance().GetIDID("sys_menu_refresh")) {
			// Refresh passes isRefresh true so fresh data is requested.
			bindData(path, true);
		} else if (id == LocalResource.getInstance().GetIDID("sys_menu_sort")) {
			SortItem();
		} else if (id == LocalResource.getInstance().GetIDID("sys_menu_selectall")) {
			if (arrayadapter.AllSelected) {
				arrayadapter.DisSelectAll();
			} else {
				arrayadapter.SelectAll();
			}
		} else {
			super.MenuItemSelectedEvent(selection);
		}
	}

	/**
	 * Shows a single-choice dialog of sort fields with the stored field preselected; a negative
	 * stored value falls back to the first field. All four dialog callbacks share one
	 * SortButtonOnClick, which remembers the selection until a button is pressed.
	 */
	private void SortItem() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(LocalResource.getInstance().GetString("fflist_sortby_title"));

		final String[] choices = new String[] { LocalResource.getInstance().GetString("fflist_sortby_name"),
				LocalResource.getInstance().GetString("fflist_sortby_size"),
				LocalResource.getInstance().GetString("fflist_sortby_modifytime"),
				LocalResource.getInstance().GetString("fflist_sortby_createtime") };

		int mSingleChoiceID = StringUtil.StrToInt(SystemSettings.GetValue(this, Sort_Field));
		
		if(mSingleChoiceID < 0)
			mSingleChoiceID = 0;
		
		SortButtonOnClick btnClick = new SortButtonOnClick(mSingleChoiceID);

		builder.setSingleChoiceItems(choices, mSingleChoiceID, btnClick);
		builder.setPositiveButton(LocalResource.getInstance().GetString("fflist_sortby_asc"), btnClick);
		builder.setNeutralButton(LocalResource.getInstance().GetString("fflist_sortby_desc"), btnClick);
		builder.setNegativeButton(LocalResource.getInstance().GetStringID("button_cancel"), btnClick);
		builder.create().show();
	}

	/**
	 * Item clicks (which 0 to 3) update the remembered field. The ascending button stores
	 * direction 1, descending stores 0, and cancel returns without saving. Example: picking size
	 * (1) and then descending saves field 1 and direction 0.
	 */
	private class SortButtonOnClick implements DialogInterface.OnClickListener {
		public SortButtonOnClick(int index) {
			this.index = index;
		}

		private int index;

		public void onClick(DialogInterface dialog, int which) {
			if (which >= 0) { // selected an item.
				index = which;
			} else { // a button was pressed.
				int direction = 0;
				if (which == DialogInterface.BUTTON_POSITIVE) {
					direction = 1;
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
					direction = 0;
				} else if (which == DialogInterface.BUTTON_NEGATIVE)
					return;

				SystemSettings sss = new SystemSettings(getApplicationContext());
				sss.UpdateKey(Sort_Field, index + "");
				sss.Close();

				SystemSettings directionSettings = new SystemSettings(getApplicationContext());
				directionSettings.UpdateKey(Sort_Direct, direction + "");
				directionSettings.Close();

				// The sort is applied only when a listing arrives in UIiHandler, so a rebind is
				// needed to show it.
				bindData(path, false);
			}
		}
	}

	/**
	 * Requests the parent of path by cutting at the last backslash; at a root it relists the same
	 * folder. A cut at index 0 or 1 moves one place right so the root itself is kept. Examples:
	 * \a\b gives \a, \a gives a single backslash, and two backslashes plus server give two
	 * backslashes.
	 */
	private void goUpLevel() {
		if (!this.path.equalsIgnoreCase("\\") && !this.path.equalsIgnoreCase("") && !this.path.equalsIgnoreCase("\\\\")) {
			// strip the last path segment.
			String path = this.path;
			int i = this.path.lastIndexOf("\\");
			if (i == 0 || i == 1)
				i++;

			String reqPath = this.path.substring(0, i);
			if (reqPath.equalsIgnoreCase(""))
				reqPath = "\\";

			bindData(reqPath, false);
		} else {
			bindData(this.path, false);
		}
	}

	/**
	 * Handles every toolbar button, told apart by view id.
	 */
	private class toolBarListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == LocalResource.getInstance().GetIDID("toolbar_up")) {
				goUpLevel();
			} else if (id == LocalResource.getInstance().GetIDID("toolbar_upload")) {
				// Upload needs a logon. On a cloud source it offers the camera or local files. On
				// local storage it uploads the selected items to currentCloudObjItem. If no cloud
				// folder is known it asks the user to open one first, and if nothing is selected
				// it asks for a selection.
				if (!ApplicationBase.getInstance().Customer.IsLogon()) {
					PopupLogonAlarm();
					return;
				}
				
				if(dataSourceType != DataSourceType.CloudStorage){
					String tips = getString(LocalResource.getInstance().GetStringID("fflist_action_selectdestination"));
					if (currentCloudObjItem == null) {
						showToast(tips);
					} else {
						ObjItem[] selectedItems = arrayadapter.GetSelectedItems();
						if (selectedItems != null && selectedItems.length > 0) {
							TryUploadLocalFiles(selectedItems);
						} else {
							tips = getString(LocalResource.getInstance().GetStringID("fflist_action_emptyselected"));
							showToast(tips);
						}
					}
				}else{
					uploadFileAction();
				}
			} else if (id == LocalResource.getInstance().GetIDID("toolbar_copy")
					|| id == LocalResource.getInstance().GetIDID("toolbar_cut")) {
				Copy(arrayadapter.GetSelectedItems(),
						(LocalResource.getInstance().GetIDID("toolbar_copy") == id ? Clipboard.OperationAction.Copy
								: Clipboard.OperationAction.Cut));
			} else if (id == LocalResource.getInstance().GetIDID("toolbar_paste")) {
				Paste();
			} else if (id == LocalResource.getInstance().GetIDID("toolbar_more")) {
				// More opens the same custom menu as the menu key.
				FileFolderListBase.this.onCreateOptionsMenu(null);
			} else if (id == LocalResource.getInstance().GetIDID("toolbar_delete")) {
				ObjItem[] selectedItems = arrayadapter.GetSelectedItems();

				if (selectedItems != null && selectedItems.length > 0) {
					DeleteObjItems(selectedItems);
				} else {
					String tips = getString(LocalResource.getInstance().GetStringID("fflist_delete_emptyselected"));
					showToast(tips);
				}
			} else if (id == LocalResource.getInstance().GetIDID("toolbar_cancel")) {
				// Cancel leaves the local-file picker and returns to the tab of the last writable
				// cloud folder, whose saved path reopens it.
				if (currentCloudObjItem != null) {
					if (currentCloudObjItem.ObjPath.startsWith("\\\\"))
						SwitchNavigation(LocalResource.getInstance().GetIDID("navigation_share"));
					else
						SwitchNavigation(LocalResource.getInstance().GetIDID("navigation_mystorage"));					
				}
				SwitchToolbar(0);
			}
		}
	}

	/**
	 * Replaces the clipboard contents with the selection under the given action through
	 * fileAPI.Copy, then recomputes toolbar states. A null or empty selection only shows a tip.
	 */
	private void Copy(ObjItem[] selectedItems, Clipboard.OperationAction action) {
		String tips;

		if (selectedItems == null || selectedItems.length == 0) {
			tips = getString(LocalResource.getInstance().GetStringID("fflist_action_emptyselected"));
		} else {
			// Reset before the action is set, so earlier items are not mixed with the new
			// selection.
			clipBoard.Reset();
			clipBoard.Action = action;
			fileAPI.Copy(selectedItems, clipBoard);

			tips = getString(LocalResource.getInstance().GetStringID("fflist_action_copy"));
			// Paste availability depends on the new clipboard contents, so the toolbar is updated
			// here.
			UpdateControlByPermission();
		}
		showToast(tips);
	}

	/**
	 * Does nothing when the clipboard is empty. Otherwise it checks for name clashes first and
	 * then pastes into the current folder.
	 */
	private void Paste() {
		if (clipBoard.GetItems().size() == 0) {
			return;
		}
		
		TryPaste(new Runnable(){

			@Override
			public void run() {
				 TryPasteAction();				
			}			
		});
	}

	/**
	 * Lists the current folder through the API on the calling thread. It collects, one per line,
	 * every clipboard name that matches an existing name ignoring case. With clashes it asks for
	 * confirmation and runs runHandler only on yes. With none, or when the listing fails, it runs
	 * runHandler at once.
	 */
	private void TryPaste(Runnable runHandler){
		String sameItems = "";
		List<ObjItem> list = clipBoard.GetItems();

		FuncResult<List<ObjItem>> subFilesRet = fileAPI.GetFileFolderList(0L, 0L, path, false);
		if (subFilesRet.Result) {
			for (int i = 0; i < list.size(); i++) {
				for (int j = 0; j < subFilesRet.ObjValue.size(); j++) {
					if (list.get(i).ObjName.equalsIgnoreCase(subFilesRet.ObjValue.get(j).ObjName))
						sameItems += list.get(i).ObjName + "\r\n";
				}
			}
		}

		if (!sameItems.equalsIgnoreCase("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(LocalResource.getInstance().GetStringID("fflist_paste_existsameitem_tip")));
			String msg = getString(LocalResource.getInstance().GetStringID("fflist_paste_existsameitem_msg")) + "\r\n" + sameItems;
			builder.setMessage(msg);

			builder.setNeutralButton(LocalResource.getInstance().GetStringID("button_yes"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					runHandler.run();			
				}
			});

			builder.setNegativeButton(LocalResource.getInstance().GetStringID("button_cancel"),

			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			});

			builder.create().show();
		} else {
			runHandler.run();
		}
	}
	
	/**
	 * Pastes the clipboard into currentObjItem under AsyncRun with a progress message, then closes
	 * the progress bar. Back on the UI thread it reports the result: a failure shows its
	 * description. Success shows the paste message, and the folder is relisted with fresh data
	 * only when the returned value is true.
	 */
	private void TryPasteAction() {// Paste
		AsyncRun( ApplicationBase.getInstance().getString( LocalResource.getInstance().GetStringID("fflist_paste_executing")), new Runnable() {

			@Override
			public void run() {
				final FuncResult<Boolean> fRet = fileAPI.Paste(clipBoard, currentObjItem, uiHandler);
				DestoryProgressBar();

				uiHandler.post(new Runnable() {
					public void run() {
						String tips;
						if (fRet.Result) {
							tips = getString(LocalResource.getInstance().GetStringID("fflist_paste_succ"));
							if (!fRet.ObjValue) {
								showToast(tips);
								return;
							}
							bindData(path, true);
						} else {
							tips = fRet.Description;
						}
						showToast(tips);
					}
				});
			}
		});				
	}

	/**
	 * Puts the local items on the clipboard, then asks whether to upload them to
	 * currentCloudObjItem, showing its path. OK pastes them there with uiHandler for callbacks,
	 * and cancel empties the clipboard. Callers check that currentCloudObjItem is set, because its
	 * path is read here.
	 */
	private void TryUploadLocalFiles(final ObjItem[] selectedItems) {
		if (!ApplicationBase.getInstance().Customer.IsLogon()) {
			PopupLogonAlarm();
			return;
		}

		this.fileAPI.Copy(selectedItems, this.clipBoard);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getString(LocalResource.getInstance().GetStringID("fflist_upload_confirm")));
		String msg = getString(LocalResource.getInstance().GetStringID("fflist_upload_message")) + currentCloudObjItem.ObjPath;
		builder.setMessage(msg);

		builder.setNeutralButton(LocalResource.getInstance().GetStringID("button_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The paste into the cloud folder is started straight from the dialog callback,
				// with uiHandler passed for its callbacks.
				fileAPI.Paste(clipBoard, currentCloudObjItem, uiHandler);
			}

		});

		builder.setNegativeButton(LocalResource.getInstance().GetStringID("button_cancel"),

		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel drops the items copied just above so they do not remain as a paste
				// source.
				clipBoard.Reset();
				dialog.dismiss();
			}

		});

		builder.create().show();
	}

	/**
	 * Reacts on the UI thread to message codes. Code 0 delivers a listing from bindData, and 100
	 * carries transfer size figures. Codes 101, 102 and 103 report a transfer's success, failure
	 * and same-name prompt. Codes 200 and 203 report a created folder, and 201 a failed one.
	 */
	private class UIiHandler extends Handler {
		private FileFolderListBase m_context = null;

		public UIiHandler(FileFolderListBase context) {
			m_context = context;
		}

		public void handleMessage(Message msg) {
			String descr;
			switch (msg.what) {
			case 0: {
				@SuppressWarnings("unchecked")
				final FuncResult<List<ObjItem>> fr = (FuncResult<List<ObjItem>>) msg.obj;

				// A null or failed result closes the progress popup and shows the description, or
				// a generic text when there is none; path stays unchanged.
				if (fr == null) {
					popMessageHandler.dismiss();
					showToast("Unknow error!");

					break;
				}

				if (!fr.Result) {
					popMessageHandler.dismiss();
					showToast((fr.Description != null && (!fr.Description.equalsIgnoreCase("")) ? fr.Description : "Unknow error!"));
					break;
				}

				List<ObjItem> listResult = fr.ObjValue;

				// add sort type to support multiple sort type.
				String field = SystemSettings.GetValue(m_context, Sort_Field);
				if (field.equalsIgnoreCase(""))
					field = "0";

				String direct = SystemSettings.GetValue(m_context, Sort_Direct);
				if (direct.equalsIgnoreCase(""))
					direct = "1";

				EnumObjItemComparator comparator = EnumObjItemComparator.values()[StringUtil.StrToInt(field)];
				EnumObjItemSortDirection direction = EnumObjItemSortDirection.values()[StringUtil.StrToInt(direct)];
				ObjItemComparator objComparator = new ObjItemComparator(comparator, direction);
				StringUtil.SortFileFolder(listResult, objComparator);

				// An empty listing shows the placeholder and empties the adapter. Otherwise the
				// container is shown again, the adapter is refilled in sorted order, and
				// thumbnails are generated.
				if (fr.ObjValue == null || fr.ObjValue.isEmpty()) {
					SetEmptyView();
					if (arrayadapter != null) {
						arrayadapter.clear();
						arrayadapter.notifyDataSetChanged();
					}

				} else {
					GetCurrentContainer();

					int count = listResult.size();
					Log.i("File folder count:", count + "");
					// Cleared before refilling so items of the previous folder do not remain.
					arrayadapter.clear();
					for (int k = 0; k < count; k++) {
						arrayadapter.add(listResult.get(k));
					}
					arrayadapter.notifyDataSetChanged();

					arrayadapter.GenerateThumbnail();
				}
				// Only now does the requested folder become current. Separators are normalised to
				// backslashes, path and currentObjItem are updated, and the path is saved under
				// the key for the current source.
				Bundle bdl = msg.getData();
				String parentPath = bdl.getString("parentpath");
				parentPath = parentPath.replace("/", "\\");
				path = parentPath;
				
				// A cloud folder becomes the upload destination when the user may write there (6
				// or more) or when it lies in my storage, whose paths start with one backslash but
				// not two.
				currentObjItem = fileAPI.GetObjItemByPath(parentPath);
				if(currentObjItem != null
						&& dataSourceType == DataSourceType.CloudStorage
						&& currentObjItem.DataSource == DataSourceType.CloudStorage
						&& (currentObjItem.Permission >= 6 || (currentObjItem.ObjPath.startsWith("\\") && !currentObjItem.ObjPath.startsWith("\\\\"))))
					currentCloudObjItem = currentObjItem;

				// save current path.
				SystemSettings sss = new SystemSettings(getApplicationContext());
				sss.UpdateKey(GetSavedPathKey(), parentPath);
				sss.Close();
				
				// The window title shows the current path.
				setTitle(parentPath);

				// Toolbar states follow the permission of the new folder.
				UpdateControlByPermission();
				popMessageHandler.dismiss();
				break;
			}
			case 100: {
				Bundle data = msg.getData();

				long totalSize = data.getLong("TotalSize");
				long loaded = data.getLong("Loaded");

				if (totalSize > 0L)
					StringUtil.StrToInt((loaded * 1.0 / totalSize * 1.0) * 100);
				break;
			}
			// An upload met a file of the same name. Answering yes calls UploadFile again with
			// overwrite set, using the file and parent path from the bundle.
			case 103: {
				mDownloadProgressBar.dismiss();

				Bundle bd = msg.getData();
				final String filePath = bd.getString("filePath");
				final String pPath = bd.getString("parentPath");

				AlertDialog.Builder delDialog = new AlertDialog.Builder(m_context);
				delDialog.setTitle(LocalResource.getInstance().GetStringID("neweditfile_samefile_title"));
				delDialog.setMessage(LocalResource.getInstance().GetStringID("neweditfile_samefile_tip"));
				delDialog.setPositiveButton(LocalResource.getInstance().GetStringID("button_yes"),

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UploadFile(filePath, pPath, true);
					}
				});

				delDialog.setNegativeButton(LocalResource.getInstance().GetStringID("button_cancel"),

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				delDialog.create().show();
				break;
			}
			// Success: the toast names the item and whether it was an upload or a download. The
			// current folder is relisted only when the destination, normalised to backslashes, is
			// the folder on screen.
			case 101:
				mDownloadProgressBar.dismiss();

				Bundle data = msg.getData();
				String destpath = data.getString("ParentPath");
				String objName = data.getString("objName");
				String action = data.getString("action");

				String key = "fflist_upload_succ";
				if (action.equalsIgnoreCase("download"))
					key = "fflist_download_succ";

				String tip = objName + " " + getString(LocalResource.getInstance().GetStringID(key));
				showToast(tip);

				destpath = destpath.replace("/", "\\");
				if (destpath.equalsIgnoreCase(path))
					bindData(path, false);

				break;
			// Failure: shows msg.obj as text.
			case 102:// transfer failed.
				mDownloadProgressBar.dismiss();
				descr = msg.obj + "";
				if (descr == null || descr.equalsIgnoreCase(""))
					descr = m_context.getString(LocalResource.getInstance().GetStringID("fflist_upload_failed"));

				showToast(descr);
				break;
			// A created folder refreshes the current folder with fresh data.
			case 200:
				popMessageHandler.dismiss();
				showToast(LocalResource.getInstance().GetStringID("fflist_create_folder_succ"));
				bindData(path, true);
				break;
			case 203:
				popMessageHandler.dismiss();
				showToast(LocalResource.getInstance().GetStringID("fflist_create_folder_succ"));
				bindData(path, true);
				break;
			case 201:
				popMessageHandler.dismiss();
				descr = msg.obj + "";
				if (descr == null || descr.equalsIgnoreCase(""))
					descr = m_context.getString(LocalResource.getInstance().GetStringID("fflist_create_folder_failed"));

				showToast(descr);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Offers two choices, taking a photo or picking any files. The photo choice starts the camera.
	 * The files choice switches to local storage in picker mode, where the toolbar's upload sends
	 * the selected files to currentCloudObjItem.
	 */
	private void uploadFileAction() {
		String cancel = getString(LocalResource.getInstance().GetStringID("button_cancel"));
		String[] choices = new String[] {
				getString(LocalResource.getInstance().GetStringID("fflist_popup_takephoto")),
				getString(LocalResource.getInstance().GetStringID("fflist_popup_anyfiles")) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(LocalResource.getInstance().GetStringID("fflist_popup_title"));
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0: {
					takePhotos();
					break;
				}
				case 1:					
					SwitchNavigation(LocalResource.getInstance().GetIDID("navigation_localstorage"));
					SwitchToolbar(1);
					break;
				case 2: {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);

					// 如果限制上传到服务器的图片类型时可以直接写如："image/jpeg
					// 、 image/png等的类型"
					intent.setType("image/*");
					intent.putExtra("return-data", true);
					try {
						startActivityForResult(intent, REQ_CODE_PICK_IMAGE);
					} catch (ActivityNotFoundException e) {
						// no activity can pick content; ignore.
					}
					break;
				}
				default:
					break;
				}
			}
		});

		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Needs mounted external storage. It gets a temporary image path and refuses if that file
	 * cannot be read. The camera is launched with EXTRA_OUTPUT pointing at the file, so the photo
	 * lands in mCameraFile for onActivityResult.
	 */
	private void takePhotos() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

			mCameraFile = StringUtil.GetCameraImageFile();

			File photo = new File(mCameraFile);
			if (!photo.canRead()) {
				showToast("Can't read temporary file!");
				return;
			}

			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));

			intent.putExtra("return-data", true);

			startActivityForResult(intent, REQ_CODE_CAMERA_IMAGE);
		} else {
			showToast("NO SD card");
		}
	}

	/**
	 * Only RESULT_OK results are handled, and each request code ends in UploadFile.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 根据类型做相应的上传处理
		if (resultCode == RESULT_OK) {
			String filePath = "";
			switch (requestCode) {
			case REQ_CODE_PICK_IMAGE: {
				Uri selectedImage = data.getData();
				filePath = selectedImage.toString();
				if (filePath.startsWith("file://")) {
					String prex = "file:///mnt";
					if (filePath.startsWith(prex)) {
						filePath = filePath.substring(prex.length());
					}

					prex = "file://";
					if (filePath.startsWith(prex)) {
						filePath = filePath.substring(prex.length());
					}
				} else {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					filePath = cursor.getString(columnIndex);
					cursor.close();
				}
				UploadFile(filePath, path, false);
				break;
			}
			case REQ_CODE_CAMERA_IMAGE: {

				// The camera restarts after each accepted photo, so capturing continues until the
				// user cancels, which returns a result other than RESULT_OK.
				UploadFile(mCameraFile, path, false);

				// start another capture.
				takePhotos();
				break;
			}

			case REQ_CODE_NEWEDITFILE: {
				if (data != null) {
					filePath = data.getStringExtra("tempFile");
					// The editor's confirm flag becomes the overwrite argument.
					boolean confirm = data.getBooleanExtra("confirm", false);
					UploadFile(filePath, currentObjItem.ObjPath, confirm);
				}
				break;
			}
			default:
				break;

			}

		}
	}

	// upload file from local
	private void UploadFile(String filePath, String parentPath, boolean overwrite) {

		// URL-decodes the path, falling back to the raw text if decoding throws, and requires the
		// file to be readable. For local storage it uploads through fileAPI under AsyncRun and
		// relists. For cloud storage it queues an upload TransferData for the transfer manager,
		// with currentObjItem as destination and uiHandler as callback handler, then starts the
		// manager and reports that the file is queued.
		String p = "";
		try {
			// Example: a path containing %20 decodes to one containing a space.
			p = URLDecoder.decode(filePath);
		} catch (Exception e) {
			p = filePath;
		}

		File inputFile = new File(p);
		if (!inputFile.canRead()) {
			Log.i("FileFolderList", "Cound't read file " + filePath);
			showToast("Can't read selected file!");
		} else if (dataSourceType == DataSourceType.LocalStorage) {
			AsyncRun(getString(LocalResource.getInstance().GetStringID("fflist_create_file_tip")), new Runnable() {
				@Override
				public void run() {
					fileAPI.UploadFile(path, inputFile, 0, true, "", null);

					uiHandler.post(new Runnable() {
						public void run() {
							bindData(path, true);
						}
					});

				}
			});
		} else {
			final TransferData transData = new TransferData();
			transData.CallbackHandler = uiHandler;
			transData.DestObjItem = currentObjItem;

			ObjItem objItem = new ObjItem();
			objItem.ObjName = inputFile.getName();
			objItem.ObjPath = filePath;
			objItem.ObjType = 1;
			objItem.ObjSize = inputFile.length();

			transData.SourceObjItem = objItem;
			transData.Direction = TransferData.TransferDirection.Upload;

			// Queues the task first and then starts the manager.
			ApplicationBase.getInstance().TransTskManager.AddTask(transData);

			ApplicationBase.getInstance().TransTskManager.Start();
			showToast(getString(LocalResource.getInstance().GetStringID("fflist_upload_inqueue")));
		}
	}
}
