/*
 * Lets the user write a short text file for a chosen remote folder and returns it to the calling
 * activity as a local temporary file. The parent folder arrives as a serialized ObjItem under the
 * "parentItem" extra, and a timestamped default name is offered. On OK, the name and content are
 * checked. The target path is then looked up in the local ObjItem cache, and the user is asked
 * before an existing item is replaced. trySaveFile writes the content to the temporary folder and,
 * on success, returns its path and the replace flag as RESULT_OK.
 */
package dhq.ui;

import dhq.common.data.ObjItem;
import dhq.common.data.ObjItemDBCache;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class NewEditFileBase extends MobileActivityBase {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(LocalResource.getInstance().GetLayoutID("neweditfile")); 
        setTitle(LocalResource.getInstance().GetStringID("neweditfile_title"));
        
        Intent intent = getIntent();
        // The caller must supply "parentItem"; its ObjPath is shown and used as the folder of the
        // new file.
        final ObjItem currentObjItem = (ObjItem)intent.getSerializableExtra("parentItem");
        
        TextView textFilepath=(TextView)findViewById(LocalResource.getInstance().GetIDID("neweditfile_text_filepath"));
        final String parentPath = currentObjItem.ObjPath;
    	textFilepath.setText(parentPath);
    	
    	final EditText textFilename=(EditText)findViewById(LocalResource.getInstance().GetIDID("neweditfile_filename"));
    	java.util.Calendar  cal=java.util.Calendar.getInstance();
    	// The default name uses Calendar fields without zero padding; MONTH counts from zero and
    	// HOUR is the 12-hour field, and ".txt" is appended.
    	String fileName = cal.get(java.util.Calendar.YEAR)+"-"+cal.get(java.util.Calendar.MONTH)+"-"+cal.get(java.util.Calendar.DAY_OF_MONTH)+" "+
    			         cal.get(java.util.Calendar.HOUR)+"."+cal.get(java.util.Calendar.MINUTE)+"."+cal.get(java.util.Calendar.SECOND);
    	fileName = fileName+".txt";
    	textFilename.setText(fileName);
    	
    	final EditText textFilecontent=(EditText)findViewById(LocalResource.getInstance().GetIDID("neweditfile_content"));
    	Button btn_ok = (Button)findViewById(LocalResource.getInstance().GetIDID("neweditfile_ok"));
    	final Context base = this;
    	
    	btn_ok.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	
	        // Both inputs are trimmed, so a name or content made only of whitespace counts as
	        // empty.
	        final String filename = textFilename.getText().toString().trim();
	        final String filecontent = textFilecontent.getText().toString().trim();
	
	        // Checks run in order (empty name, invalid name, empty content), and the first failure
	        // shows its message and stops.
	        if(filename.equalsIgnoreCase("")){
	        	showToast(LocalResource.getInstance().GetStringID("neweditfile_valid_filename"));
	        	return;
	        }
	        else if(!StringUtil.IsValidName(filename)){
	        	showToast(LocalResource.getInstance().GetStringID("neweditfile_valid_filename_invalid"));
	        	return;
	        }
	        else if(filecontent.equalsIgnoreCase("")){
	        	showToast(LocalResource.getInstance().GetStringID("neweditfile_valid_filecontent"));
	        	return;
	        }
	        else{
	
	        	ObjItemDBCache ditDBCache = new ObjItemDBCache(base);
	        	// Remote paths use backslashes; a separator is added only when the parent path
	        	// doesn't already end with one.
	        	String fPath = parentPath+(parentPath.endsWith("\\")?"":"\\")+filename;
	        	ObjItem oi1 = ditDBCache.GetSingleItemByPath(fPath);
	        	// The cache is closed right after the lookup, before any dialog is shown.
	        	ditDBCache.Close();
	        	if(oi1 != null){
	                try{
	                    //定义一个Dialog
	                	AlertDialog.Builder delDialog = new AlertDialog.Builder(base);
	                    delDialog.setTitle(LocalResource.getInstance().GetStringID("neweditfile_samefile_title"));
	                    delDialog.setMessage(LocalResource.getInstance().GetStringID("neweditfile_samefile_tip"));
	                    delDialog.setPositiveButton(LocalResource.getInstance().GetStringID("button_yes"), new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                        	// Choosing Yes saves with confirm set to true, which the caller
	                        	// receives as the "confirm" extra; Cancel only closes the dialog,
	                        	// and the screen stays open.
	                        	trySaveFile(filename, filecontent,true);
	                        }
	                    });
	                    delDialog.setNegativeButton(LocalResource.getInstance().GetStringID("button_cancel"), new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                        }
	                    });
	                    delDialog.create().show();
	                }catch (Exception e) {
	                    //打印异常日志
	                    Log.e("ShowFile", e.getMessage());
	                }	        		
	        		return;
	        	}
	        	
	        	// No cached item exists at that path, so the file is saved with confirm set to
	        	// false.
	        	trySaveFile(filename, filecontent,false);
	        }
	        
	        }});
    	
    	Button btn_cancel = (Button)findViewById(LocalResource.getInstance().GetIDID("neweditfile_cancel"));
    	
    	btn_cancel.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	        	HideKeyboard();
	        	finish();
	        }});
    }
	
	
    /**
     * Writes filecontent into the temporary folder under filename, replacing any earlier temp file
     * of that name. On success it returns the path and the confirm flag to the caller and
     * finishes; on failure it shows the exception message and keeps the screen open.
     */
    private void trySaveFile(String filename,String filecontent,boolean confirm){
		String filePath = StringUtil.GetTemporaryFolder()+filename;
		File file = new File(filePath);
		if(file.exists()){
			file.delete();
		}
		String errorMsg = "";
		FileOutputStream out = null;
		try {
			file.createNewFile();
			out = new FileOutputStream(file);
			// getBytes() encodes with the platform's default charset.
			byte[] buffer = filecontent.getBytes();
			out.write(buffer, 0, buffer.length);
			out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			errorMsg = e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			errorMsg = e.getMessage();
		}finally{
	        try {  
	            if (out != null) {  
	                out.close();  
	            }  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }  			
		}
		
		HideKeyboard();
		
		// An empty errorMsg means neither write step threw.
		if(errorMsg.equalsIgnoreCase("")){

			Intent intent = new Intent();
			intent.putExtra("tempFile", filePath);
			intent.putExtra("confirm", confirm);
			setResult(RESULT_OK, intent);
			
			finish();
			
		}
		else{
			showToast(errorMsg);
		}
    	
    }

}
