package dhq.cloudcamera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dhq.common.util.LanguageUtils;
import dhq.common.util.LocalResource;
import dhq.common.util.PackageUtil;
import dhq.ui.AboutBase;
import dhq.util.Utils;

public class About extends AboutBase
{	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Utils.log("About","---------In About ---------- 0");
		
		// Views are looked up by name through LocalResource rather than by R constants, so the
		// layout must contain ids with exactly these names.
		findViewById(LocalResource.getInstance().GetIDID("aboutus_copyright3")).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The locale tag is appended so that the site opens in the same language the app
				// is showing.
				String pro_url = "https://www.vendor.example?lang=" + LanguageUtils.getAppNowLocaleURLTag(About.this);
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(pro_url));

				startActivity(intent);
			}
		});

		((TextView)findViewById(LocalResource.getInstance().GetIDID("aboutus_brandname2"))).setText(
				getString(LocalResource.getInstance().GetStringID("aboutus_brandname2"),PackageUtil.getVersion(), PackageUtil.getVersionCode()));
	}

	// opens the tutorial page
	public void playTutorial(View v)
	{
		// Opens the tutorial in the WebWatch screen by an explicit class intent, so no intent
		// filter is involved.
		Intent localIntent = new Intent().setClass(this, WatchTutorialByWebView.class);
		startActivity(localIntent);
	}

}
