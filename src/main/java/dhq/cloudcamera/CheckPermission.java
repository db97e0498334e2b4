/*
 * Gates app startup on runtime permissions. It collects the camera, microphone and, on Android 13
 * and later, notification permissions not yet granted, and requests them in one batch.
 * checkPermission runs from onCreate. If nothing is missing, or the device is below Android 6 and
 * no runtime check happens, it forwards to CheckLibrary at once. Otherwise the system's answer
 * arrives in onRequestPermissionsResult. That method shows a blocking dialog for each denied
 * camera or microphone permission, offering to open the app's system settings or to quit. It
 * forwards only when camera and microphone are both granted. mPermissionList carries the pending
 * set between these steps.
 */
package dhq.cloudcamera;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;

import java.util.ArrayList;
import java.util.List;

public class CheckPermission extends AppCompatActivity {

    /**
     * Holds this activity so the dialog builder and the settings launcher, called from anonymous
     * listeners, can reach it.
     */
    Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        checkPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



    /**
     * Tags the request so that onRequestPermissionsResult ignores results carrying any other
     * request code.
     */
    private final int use_code = 101; //request code

    List<String> mPermissionList = new ArrayList<>(); //permissions not yet granted

    AlertDialog.Builder delDialog = null;

    // check permission
    public void checkPermission() {
        // Cleared first so a repeated call never re-requests entries from an earlier pass.
        mPermissionList.clear();

        // Below API 23 permissions are granted at install time, so the list stays empty and
        // control falls through to the forward below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //android6.0
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.CAMERA);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.RECORD_AUDIO);
            }

            //notification
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) { //android 13
                if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add("android.permission.POST_NOTIFICATIONS");
                }
            }


            // With an empty list no request is made, so onRequestPermissionsResult is not called
            // and the forward to CheckLibrary happens after this block.
            if (mPermissionList.size() != 0) { //no auth
                ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), use_code);
            }


           
        }

        // If a request was issued above, this is skipped and forwarding waits for
        // onRequestPermissionsResult.
        if (mPermissionList.size() == 0) { //all granted
            Intent mIntent = new Intent();
            // GetFullActivityName prefixes the package, so "CheckLibrary" becomes
            // "dhq.cloudcamera.CheckLibrary".
            mIntent.setClassName(ApplicationBase.getInstance().getApplicationContext(), GetFullActivityName("CheckLibrary"));
            mIntent.putExtra("flags", 2013);
            startActivity(mIntent);
            finish(); //finish this one
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == use_code) {
            // permissions and grantResults are parallel arrays, so index i pairs a name with its
            // result; if camera and microphone are both denied, two dialogs are shown one after
            // the other.
            for (int i = 0; i < grantResults.length; i++) {
                // A denied notification permission shows no dialog and does not block forwarding.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) { //denied
                    if (permissions[i] != null) {
                        if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA)) {
                            alertDialog(LocalResource.getInstance().GetStringID("permissionneed_camera"));
                        }
                        if (permissions[i].equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                            alertDialog(LocalResource.getInstance().GetStringID("permissionneed_audio"));
                        }
                    }
                }
            }

            // An empty grantResults, as when the request is interrupted, forwards nothing and
            // leaves this activity open.
            if (grantResults.length > 0) {
                // Re-reads the live permission state rather than grantResults, so forwarding
                // depends only on camera and microphone; if either is denied, the open dialog is
                // the only way out.
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                {
                    Intent mIntent = new Intent();
                    mIntent.setClassName(ApplicationBase.getInstance().getApplicationContext(), GetFullActivityName("CheckLibrary"));
                    mIntent.putExtra("flags", 2013);
                    startActivity(mIntent);
                    finish(); //finish this one
                }
            }
        }
    }


    protected static String GetFullActivityName(String myName)
    {
        return "dhq.cloudcamera."+myName;
    }

    /**
     * info is a string resource id; the dialog is not cancelable, so the user must pick configure
     * or quit, and both choices finish this activity.
     */
    void alertDialog(Integer info) {
        delDialog = new AlertDialog.Builder(mContext);
        delDialog.setTitle(getString(LocalResource.getInstance().GetStringID("app_name").intValue()));
        delDialog.setIcon(LocalResource.getInstance().GetDrawableID("icon_notification").intValue());
        delDialog.setMessage(info.intValue());

        delDialog.setPositiveButton(LocalResource.getInstance().GetString("Configure_text"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                getAppDetailSettingIntent(mContext);
                // This instance finishes after opening settings, so returning from settings does
                // not re-run the check here.
                finish();
            }
        });
        delDialog.setNegativeButton(LocalResource.getInstance().GetStringID("button_quit").intValue(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        delDialog.setCancelable(false);
        delDialog.create().show();

    }

    /**
     * guide to Setting
     */
    public static void getAppDetailSettingIntent(Context context){
        // FLAG_ACTIVITY_NEW_TASK lets the settings screen be started from any Context, not only
        // from an activity.
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(localIntent);
    }
}
