/*
 * Shows the about screen: it inflates the "about" layout looked up by name through LocalResource,
 * puts the app version into the brand label, and builds a two-item custom menu (about, quit) that
 * showMenu draws inside the about container.
 */
package dhq.ui;

import dhq.common.ui.CustomMenuItem;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;

import android.os.Bundle;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AboutBase extends MobileActivityBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LocalResource.getInstance().GetLayoutID("about"));
		
		TextView tvBrandName = (TextView)findViewById(LocalResource.getInstance().GetIDID("aboutus_brandname"));
		String version = ApplicationBase.getInstance().GetAppVersion();
		// The localized text carries a literal {VERSION} placeholder; replace swaps every
		// occurrence, and text without it is shown unchanged.
		tvBrandName.setText(getString(LocalResource.getInstance().GetStringID("aboutus_brandname")).replace("{VERSION}", version));
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		LinearLayout layout = (LinearLayout)findViewById(LocalResource.getInstance().GetIDID("aboutus_container"));
		ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
		
		CustomMenuItem cmi = new CustomMenuItem();
		cmi.setCaption(getString(LocalResource.getInstance().GetStringID("menu_about")));
		cmi.setId(LocalResource.getInstance().GetIDID("sys_menu_aboutus"));
		cmi.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_aboutus"));
		menuItems.add(cmi);
		
		cmi = new CustomMenuItem();
		cmi.setCaption(getString(LocalResource.getInstance().GetStringID("menu_quit")));
		cmi.setId(LocalResource.getInstance().GetIDID("sys_menu_quit"));
		cmi.setImageResourceId(LocalResource.getInstance().GetDrawableID("menu_quit"));
		menuItems.add(cmi);
		
		showMenu(layout, menuItems);
		// Returning false tells Android not to show its own options menu, so only the custom menu
		// drawn by showMenu appears.
		return false;
	}
}
