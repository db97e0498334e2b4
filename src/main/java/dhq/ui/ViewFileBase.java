/*
 * Shows one file of a folder in a swipeable Gallery, with a download or open button and a property
 * dialog. onCreate picks the file API from the item's data source and builds FileListAdapter over
 * the parent folder. Each Gallery selection replaces the shared item field and refreshes the
 * labels through fillFileInfo. A download runs on a background thread that reports progress and
 * errors through the SendMessageToUI handler, then hands the local file to an image viewer, the
 * web viewer or a system ACTION_VIEW intent. Preview thumbnails are also fetched on threads and
 * reach the Gallery as tagged messages.
 */
package dhq.ui;

import dhq.common.api.APILocalFileUtil;
import dhq.common.api.IFileAPI;
import dhq.common.data.Clipboard;
import dhq.common.data.DataSourceType;
import dhq.common.data.FuncResult;
import dhq.common.data.ObjItem;
import dhq.common.ui.ActivityBase;
import dhq.common.util.FileSystemUtil;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;
import dhq.common.util.UIUtil;
import dhq.controls.Adapter_GroupViewItem;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewFileBase extends MobileActivityBase {

	/**
	 * The file now shown. It starts as the "objItem" extra and is replaced on every Gallery
	 * selection, so the download, play and property actions always act on the selected file.
	 */
	private ObjItem item = null;
	private ProgressDialog mDownloadProgressBar = null;
	private SendMessageToUI mUIHandler = null;
	private Button btnDownload = null;
	private Button btnPlay = null;
	/**
	 * True only when the button group was made visible in onCreate. fillFileInfo checks it before
	 * touching btnPlay and btnDownload, which stay null otherwise.
	 */
	private boolean downloadPerm = false;
	private ActivityBase activitybase = null;
	/**
	 * Local-storage items use APILocalFileUtil and all others use the inherited apiUtil. The
	 * adapter's count, indexes and items all come from this one source.
	 */
	private IFileAPI fileAPI = null;
	private Clipboard clipBoard = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LocalResource.getInstance().GetLayoutID("viewfile"));
		activitybase = this;

		Intent mIntent = getIntent();
		item = (ObjItem) mIntent.getSerializableExtra("objItem");
		// This must be chosen before the adapter is built, because the FileListAdapter constructor
		// already queries fileAPI.
		if (item.DataSource == DataSourceType.LocalStorage) {
			fileAPI = new APILocalFileUtil();
		} else {
			fileAPI = apiUtil;
		}
		clipBoard = new Clipboard();
		updateViewSize();

		String filename = item.ObjName.toLowerCase();
		Gallery g = (Gallery) findViewById(LocalResource.getInstance().GetIDID("fileGallery"));
		g.setSpacing(10);
		String path = item.ObjPath;
		// The gallery lists the folder that contains the file. A path of exactly "\" or "\\" is
		// used as it is; otherwise its parent folder is used, and an empty parent falls back to
		// the root "\".
		if (!path.equals("\\") && !path.equals("\\\\")) {
			path = FileSystemUtil.GetParentsFolder(item.ObjPath);
			if (path.equals(""))
				path = "\\";
		}
		final FileListAdapter flistAdapter = new FileListAdapter(this, path);
		g.setAdapter(flistAdapter);
		// getCurrentObjIndex returns -1 for an empty folder, so the selection is only moved for a
		// positive index. Index 0 is left to the Gallery's own first selection.
		int currIndex = flistAdapter.getCurrentObjIndex(item.ObjPath);
		if (currIndex > 0)
			g.setSelection(currIndex);
		g.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
				FileListAdapter fla = (FileListAdapter) parent.getAdapter();
				ObjItem objitem = (ObjItem) fla.getItem(index);
				if (objitem != null) {
					item = objitem;
					fillFileInfo(item, index,fla.getCount());
				}

			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> arg0) {

			}
		});
		if(filename.endsWith(".mp3"))
		{	
		}
		
		LinearLayout buttonGroup = (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("viewfile_info"));
		// A path starting with "\\" combined with a permission below 3 hides the whole button
		// group. downloadPerm then stays false and no button listeners are bound.
		if (item.ObjPath.startsWith("\\\\") && item.Permission < 3) {
			// Hide the buttons when the file can't be downloaded
			buttonGroup.setVisibility(View.GONE);
		} else {
			buttonGroup.setVisibility(View.VISIBLE);
			btnDownload = (Button) findViewById(LocalResource.getInstance().GetIDID("viewfile_download"));
			btnDownload.setVisibility(View.VISIBLE);
			btnDownload.setOnClickListener(btnDownloader);
			
			btnPlay = (Button) findViewById(LocalResource.getInstance().GetIDID("viewfile_play"));
			btnPlay.setOnClickListener(btnOnlinePaly);
			btnPlay.setVisibility(View.GONE);

			downloadPerm = true;
		}
		// The handler is created here on the main thread, so its messages are handled there even
		// when the download and preview threads post them.
		mUIHandler = new SendMessageToUI();

		Button btnproperty = (Button) findViewById(LocalResource.getInstance().GetIDID("viewfile_property"));
		final MobileActivityBase base = this;
		// The property rows are built from item at click time: name, formatted size, and create
		// and modify times converted from UTC to local time. They are shown in a disabled ListView
		// inside an AlertDialog.
		btnproperty.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(base);
				dialog.setTitle(LocalResource.getInstance().GetStringID("viewfile_property_title"));

				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("key", base.getString(LocalResource.getInstance().GetStringID("viewfile_text_filename")));
				map.put("value", item.ObjName);
				list.add(map);

				Map<String, Object> map1 = new HashMap<String, Object>();
				map1.put("key", base.getString(LocalResource.getInstance().GetStringID("viewfile_text_filesize")));
				map1.put("value", StringUtil.FormatStorage(item.ObjSize));
				list.add(map1);

				Map<String, Object> map2 = new HashMap<String, Object>();
				map2.put("key", base.getString(LocalResource.getInstance().GetStringID("viewfile_text_createtime")));
				map2.put("value", StringUtil.UTCToLocalDate(item.CreateTime).toLocaleString());
				list.add(map2);

				Map<String, Object> map3 = new HashMap<String, Object>();
				map3.put("key", base.getString(LocalResource.getInstance().GetStringID("viewfile_text_modifytime")));
				map3.put("value", StringUtil.UTCToLocalDate(item.ModifyTime).toLocaleString());
				list.add(map3);

				Adapter_GroupViewItem adapter = new Adapter_GroupViewItem(base, LocalResource.getInstance()
						.GetLayoutID("filepropertyitem"), list, 120, "");
				LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View mView = inflater.inflate(LocalResource.getInstance().GetLayoutID("fileproperty"), null);
				ListView lvBasicInfo = (ListView) mView.findViewById(LocalResource.getInstance().GetIDID(
						"viewfile_fileinfo"));
				lvBasicInfo.setAdapter(adapter);
				lvBasicInfo.setEnabled(false);
				dialog.setView(mView);
				dialog.setPositiveButton(LocalResource.getInstance().GetStringID("button_ok"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				dialog.create().show();
			}
		});

	}

	View.OnClickListener btnOnlinePaly = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			@SuppressWarnings("unused")
			String filetype = getMIMEType(item.ObjName);
			// The item's full URL is passed as the "path" extra to VideoPlayerBase.
			String url = item.GetFullURL();
			@SuppressWarnings("unused")
			Uri playURL = Uri.parse(url);
			
			Intent in = new Intent();
			in.putExtra("path", url);
			in.setClass(ViewFileBase.this, VideoPlayerBase.class);
			startActivity(in);
		}
	};
	



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateViewSize();
	}

	private void updateViewSize() {
	}

	View.OnClickListener btnDownloader = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A download needs mounted external storage. Without it, an alert is shown whose OK
			// button closes this activity.
			if (existSDcard()) {
				File baseDir = new File("/sdcard");
				// Check if have access this dir
				if (baseDir.canRead()) {
				}

				// The dialog is created for every download but only set up and shown for cloud
				// items. Its progress is driven by what=100 messages in SendMessageToUI.
				mDownloadProgressBar = new ProgressDialog(ViewFileBase.this);
				if (item.DataSource == DataSourceType.CloudStorage) {
					mDownloadProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mDownloadProgressBar.setTitle(activitybase.getString(LocalResource.getInstance().GetStringID(
							"fflist_downloading"))
							+ " " + item.ObjName);
					mDownloadProgressBar.setMax(100);
					mDownloadProgressBar.onStart();
					mDownloadProgressBar.show();
					mDownloadProgressBar.setCancelable(true);
				}

				Thread tdDownloadFile = new Thread(new Runnable() {
					@Override
					public void run() {
						// FuncResult carries success in Result, the local file path in ObjValue
						// and the error text in Description. mUIHandler is passed in so that
						// progress messages can reach the dialog.
						FuncResult<String> fRet = fileAPI.DownloadFileWithCache(item, "", mUIHandler);

						if (mDownloadProgressBar != null) {
							mDownloadProgressBar.dismiss();
						}
						if (!fRet.Result) {
							// On failure, any partial file left at ObjValue is deleted. The
							// description is shown and also posted as message 102.
							if (!fRet.ObjValue.equals("")) {
								File file = new File(fRet.ObjValue);
								if (file.exists()) {
									file.delete();
								}
							}
							showToast(fRet.Description);
							Message msg = new Message();
							msg.what = 102;
							msg.obj = fRet.Description;
							mUIHandler.sendMessage(msg);
						} else {
							String filePath = fRet.ObjValue;
							// On success, images open in the "TouchImage" activity with the item
							// attached. Every other file goes through openFile using its local
							// path.
							if (StringUtil.IsImage(item.ObjName)) {
								Intent intent = MobileActivityBase.GetDestActiIntent("TouchImage");
								intent.putExtra("objItem", item);
								startActivity(intent);
							} else {
								File file = new File(filePath);
								Uri uri = Uri.fromFile(file);
								openFile(file.getName(), uri);
							}
						}
					}
				});
				tdDownloadFile.start();
				// Threads are registered in threadContainer, which getView also searches by thread
				// name to avoid starting duplicate preview loads.
				activitybase.threadContainer.add(tdDownloadFile);
			} else {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ViewFileBase.this);
				alertBuilder.setMessage("There is no disk to download this file!");
				alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						ViewFileBase.this.finish();
					}
				});
				alertBuilder.show();
			}
		}
	};

	/**
	 * The file line shows the name and formatted size. The sequence is 1-based, so index 2 of 5
	 * shows "3/5", and it is skipped for an empty folder. The title is the path with "/" turned
	 * into "\".
	 */
	private void fillFileInfo(final ObjItem item, int index,int count) {
		TextView tv = (TextView) findViewById(LocalResource.getInstance().GetIDID("viewfile_bottom_filename"));
		tv.setText(item.ObjName + " (" + StringUtil.FormatStorage(item.ObjSize) + ")");
		
		if(count>0) {
			TextView Seq = (TextView) findViewById(LocalResource.getInstance().GetIDID("viewfile_bottom_seq"));
			Seq.setText((index+1)+"/"+count);
		}
		
		String path = item.ObjPath.replace("/", "\\");
		setTitle(path);

		if (downloadPerm) {
			btnPlay.setVisibility(View.GONE);
			// The first matching kind wins: audio, movie, image, text, and otherwise a plain
			// download label.
			if (StringUtil.IsAudio(item.ObjName)) {
				btnDownload.setText(LocalResource.getInstance().GetStringID("viewfile_button_PlayMusic"));
			} else if (StringUtil.IsMovie(item.ObjName)) {
				btnDownload.setText(LocalResource.getInstance().GetStringID("viewfile_button_PlayMovie"));
			} else if (StringUtil.IsImage(item.ObjName)) {
				btnDownload.setText(LocalResource.getInstance().GetStringID("viewfile_button_OrigImg"));
			} else if (StringUtil.IsTextFile(item.ObjName)) {
				btnDownload.setText(LocalResource.getInstance().GetStringID("viewfile_button_fileContent"));
			} else {
				btnDownload.setText(LocalResource.getInstance().GetStringID("button_download"));
			}
		}
	}
	
	public boolean existSDcard() {
		// Only MEDIA_MOUNTED counts as available, so a read-only mount returns false.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}

	/**
	 * Message codes: 0 and 102 show obj as a toast, 100 updates the progress bar, 101 closes it,
	 * and 1 places a preview bitmap.
	 */
	protected class SendMessageToUI extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showToast(msg.obj.toString());
				break;
			case 100:
				Bundle data = msg.getData();
				long totalSize = data.getLong("TotalSize");
				long loaded = data.getLong("Loaded");
				int percent = 0;
				// Example: Loaded 512 with TotalSize 2048 gives 25.0, which becomes 25. A total of
				// 0 or less leaves the value at 0 instead of dividing by zero.
				if (totalSize > 0) {
					percent = StringUtil.StrToInt(loaded * 1.0 / totalSize * 1.0 * 100);
				}
				Log.i("Data", percent + "--" + loaded + "/" + totalSize + " -- " + loaded * 1.0 / totalSize * 1.0 * 100);
				mDownloadProgressBar.setProgress(percent);
				break;
			case 101:
				mDownloadProgressBar.dismiss();
				break;
			case 102:
				showToast(msg.obj.toString());
				break;
			case 1:
				Gallery g = (Gallery) findViewById(LocalResource.getInstance().GetIDID("fileGallery"));
				if (g != null) {
					// arg1 is the hash of the file name that getView used in the view's tag. If
					// the view has been reused for another file, its tag has changed, no view
					// matches, and the bitmap is dropped.
					ImageView iv = (ImageView) g.findViewWithTag("pv" + msg.arg1);
					if (iv != null) {
						Bitmap bm = (Bitmap) msg.obj;
						iv.setImageBitmap(bm);
						iv.setMinimumHeight(bm.getHeight());
						iv.setMinimumWidth(bm.getWidth());
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/** 播放音乐 */
	private void PlayMusic() {
		String url = item.GetFullURL();
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		new MediaController(this);
		try {
			mediaPlayer.setDataSource(url);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaPlayer.start();
		// Show notification
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(),
				ViewFileBase.class), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification();
		notification.tickerText = "";
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(getApplicationContext(), "MusicPlayerSample", "Playing: ", pi);
	}

	/** 打开文件 */
	private void openFile(String filename, Uri uri) {
		// Every text file maps to "text/html" and is opened in the "WebViewer" activity with the
		// file path. Any other type is sent as an ACTION_VIEW intent in a new task.
		Intent intent = new Intent();
		String type = getMIMEType(filename);
		if (type.equals("text/html")) {
			Intent in = MobileActivityBase.GetDestActiIntent("WebViewer");
			in.putExtra("path", uri.getPath());
			startActivity(in);
			return;
		} else {
			if (type.startsWith("image")) {
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			// 设置intent的data和Type属性。
			intent.setDataAndType(uri, type);

			// 跳转
			try {
				startActivity(intent);
			} catch (Exception ex) {
				// When no activity can handle the intent, the exception message is posted with the
				// default what of 0 and shown as a toast.
				Message msg = new Message();
				msg.obj = ex.getMessage();
				mUIHandler.sendMessage(msg);
			}
		}
	}

	private String getMIMEType(String fName) {
		String type = "*"; // 设置默认的Type
		String fileType = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();

		if (StringUtil.IsAudio(fName)) {
			type = "audio";
		} else if (StringUtil.IsMovie(fName)) {
			type = "video";
		} else if (StringUtil.IsImage(fName)) {
			type = "image";
		} else if (StringUtil.IsTextFile(fName)) {
			return "text/html";
		} else if (fileType.equals("apk")) {
			type = "application/vnd.android.package-archive";
		}
		if (!fileType.equals("apk")) {
			type += "/*";
		}
		return type;
	}

	/**
	 * Count is read once in the constructor, so later changes to the folder are not reflected.
	 * Every item is fetched from fileAPI by index on each call, with no caching here.
	 */
	class FileListAdapter extends BaseAdapter {
		int Count = 0;
		Context mContext = null;
		ActivityBase activityBase = null;
		private String mParentPath = null;
		private Drawable defaultDrawable = null;

		public FileListAdapter(Context c, String parentPath) {
			mContext = c;
			activityBase = (ActivityBase) mContext;
			Count = (Integer) fileAPI.GetSubFilesNum(parentPath).ObjValue;
			mParentPath = parentPath;
		}

		public int getCurrentObjIndex(String filePath) {
			if (Count == 0) {
				return -1;
			}
			return (Integer) fileAPI.GetIndexOfFiles(filePath, mParentPath, false).ObjValue;
		}

		public int getCount() {
			return Count;
		}

		public Object getItem(int position) {
			ObjItem item = (ObjItem) fileAPI.GetFileByIndex(mParentPath, position, false).ObjValue;
			return item;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView iv = null;
			if (convertView != null) {
				iv = (ImageView) convertView;
				Log.i("view file", "used old control");
			} else {
				iv = new ImageView(mContext);
			}
			// A recycled convertView is reused, so the tag and image below must be reset for every
			// position.
			iv.setMinimumWidth(250);
			final ObjItem item = (ObjItem) fileAPI.GetFileByIndex(mParentPath, position, false).ObjValue;
			if (item != null) {
				// The "pv" plus name-hash tag is what handler case 1 searches for when a preview
				// arrives.
				iv.setTag("pv" + item.ObjName.hashCode());
				try {
					if (StringUtil.IsImage(item.ObjName)) {
						final ImageView view = iv;
						// A thumbnail that is already available is shown at once. A null result
						// shows the loading image and starts a background fetch.
						Bitmap preview = item.GetThumbnail("pv", 600, 600, true);
						if (preview == null) {
							iv.setImageResource(LocalResource.getInstance().GetDrawableID("imgloading"));
							String thName = "th" + item.ObjID;

							// A preview for this item is already being loaded
							if (activityBase.threadContainer.size() > 0) {
								// A running thread with the same "th" plus ObjID name means this
								// preview is already loading, so the loading image is returned as
								// it is.
								for (Thread td : activityBase.threadContainer) {
									if (td.getName().equals(thName)) {
										return iv;
									}
								}
							}
							Thread tdGetPreview = new Thread(new Runnable() {
								@Override
								public void run() {
									// The background fetch posts the bitmap as message 1 with the
									// name hash, and the handler matches that hash against the
									// view tags.
									Bitmap image = item.GetThumbnail("pv", 600, 600);
									if (image != null) {
										int hashCode = item.ObjName.hashCode();
										Message msg = new Message();
										msg.obj = image;
										msg.arg1 = hashCode;
										msg.what = 1;
										mUIHandler.sendMessage(msg);
									}
								}
							});

							tdGetPreview.setName(thName);
							tdGetPreview.start();
							// Registering the named thread lets later getView calls for the same
							// item find it and skip starting another fetch.
							activityBase.threadContainer.add(tdGetPreview);
						} else {
							iv.setImageBitmap(preview);
						}
					} else {
						iv.setImageResource(UIUtil.GetObjIcon(item, 1));
					}
				} catch (Exception e) {
					// Any error while building the preview is caught, and the view keeps whatever
					// image it was given before the error.
					System.gc();
				}
				Log.i("file", item.ObjName);
			} else {
				// When no item exists at this position, the tag and image are cleared so a
				// recycled view shows nothing stale.
				iv.setTag(null);
				iv.setImageDrawable(null);
			}
			return iv;
		}
	}
}
