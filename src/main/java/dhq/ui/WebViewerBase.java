package dhq.ui;

import dhq.common.ui.ActivityBase;
import dhq.common.util.LocalResource;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class WebViewerBase extends ActivityBase{

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Layout and view IDs are resolved by name through LocalResource rather than compile-time
		// R constants.
		setContentView(LocalResource.getInstance().GetLayoutID("webviewer"));
		Intent intent = this.getIntent();
		try{
			String path = intent.getStringExtra("path");				
			WebView vv = (WebView)findViewById(LocalResource.getInstance().GetIDID("webviewer"));
			vv.loadUrl("file:///"+path);
		}catch(Exception e){
			// Any exception from finding the view or loading shows a toast and closes the
			// activity.
			showToast(LocalResource.getInstance().GetStringID("viewfile_cannotview"));
			this.finish();
		}
	}
}
