/*
 * Builds list rows from maps holding "key" and "value" entries, showing the value in red when it
 * starts with "$-" or contains the exceeded_num string and in black otherwise. The service-level
 * row is then relabelled: a fixed premium label for user type "0", or an underlined serviceLevel
 * text for any other type.
 */
package dhq.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dhq.common.util.LocalResource;

import java.util.List;
import java.util.Map;

public class Adapter_GroupViewItem extends ArrayAdapter<Map<String,Object>> {
	private List<Map<String,Object>> mlist;
	private Context m_Context;
	private int m_viewResID;
    private int mkeywidth;
	private String userType;
	
    public Adapter_GroupViewItem(Context context, int viewResID, List<Map<String,Object>> list, int keywidth,String Type) {
        super(context, viewResID, list);					
        this.mlist=list;
        this.m_Context=context;
        this.m_viewResID=viewResID;   
        this.mkeywidth=keywidth;	
        this.userType = Type;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
            Map<String,Object> obj = this.mlist.get(position);

            // A new row is inflated on each call.
            LinearLayout ll = (LinearLayout)LayoutInflater.from(getContext()).inflate(m_viewResID, null);
            
            TextView labelText = (TextView) ll.findViewById(LocalResource.getInstance().GetIDID("group_text"));
            
            // String concatenation turns a missing key into the text "null" instead of throwing.
            String key = obj.get("key")+"";
            labelText.setText(key);
            
            TextView valueText = (TextView) ll.findViewById(LocalResource.getInstance().GetIDID("group_value"));
            valueText.setText(String.format("%s",obj.get("value")));
            
            // For example, "$-12.50" is shown in red, and "$12.50" in black unless it also
            // contains the exceeded_num string.
            if((obj.get("value")+"").startsWith("$-") || (obj.get("value")+"").contains(LocalResource.getInstance().GetString("exceeded_num"))){
        		valueText.setTextColor(Color.RED);
        	}                                   
            else{
            	valueText.setTextColor(Color.BLACK);
            }            
            
            if(key.contains(LocalResource.getInstance().GetString("myaccount_text_servicelevel")))
            {
            	// The tag marks only the service-level value view; every other row has its tag
            	// cleared.
            	valueText.setTag("servicelevelval");
            }
            else
            	valueText.setTag(null);
            
            // Runs after the red/black choice and replaces both text and colour for this row;
            // userType must not be null or equalsIgnoreCase throws.
            if(key.contains(LocalResource.getInstance().GetString("myaccount_text_servicelevel"))){
            	// "0" shows Premium_text in black with no click handler; any other type shows the
            	// whole serviceLevel string underlined in the textcolor6 colour list.
            	if(this.userType.equalsIgnoreCase("0")){
            		valueText.setTextColor(Color.rgb(0, 0, 0));
              	 valueText.setText(LocalResource.getInstance().GetString("Premium_text"));
              	valueText.setOnClickListener(null);           	 
              }
                else {
                valueText.setTextColor(m_Context.getResources().getColorStateList(LocalResource.getInstance().GetColorID("textcolor6")));
                String ServiceLevelText = LocalResource.getInstance().GetString("serviceLevel");
                SpannableString text = new SpannableString(ServiceLevelText);
                text.setSpan(new UnderlineSpan(), 0, ServiceLevelText.length(), 0);
                valueText.setText(text);
                }
            }
    		
            return ll;
    }
    
    
}
