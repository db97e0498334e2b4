/*
 * Builds and drives the camera app's settings screen on top of the "webcamsettings" preferences
 * file, keeping on-screen preferences, stored values and the PhotoSettings object in step.
 * onCreate fixes the preferences file, inflates the XML and sets up static texts. onResume
 * re-reads stored values, attaches change listeners and calls refreshSet, which loads settings on
 * a background thread and then posts message 0 to settingsHandler so list entries, summaries and
 * checkboxes are rebuilt on the main thread. License switching and camera renaming call server
 * APIs on worker threads, then update LicenseBindManager's static state, the stored preferences
 * and the UI through runOnUiThread. A microphone level meter shares recorder and isReCording with
 * the lifecycle methods.
 */
package dhq.cloudcamera;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dhq.common.api.APIAllocateLicense;
import dhq.common.api.APIDeAllocateLicense;
import dhq.common.data.AcctBalance_CFTP;
import dhq.common.data.FuncResult;
import dhq.common.data.LicenseObj;
import dhq.common.data.SystemSettings;
import dhq.common.ui.CustomDialog;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LicenseBindManager;
import dhq.common.util.LocalResource;
import dhq.common.util.LogUtil;
import dhq.common.util.NetworkManager;
import dhq.common.util.NotificationUtil;
import dhq.common.util.PackageUtil;
import dhq.common.util.SettingsUtil;
import dhq.common.util.StringUtil;
import dhq.common.util.xlog.XLog;
import dhq.controls.FooterButton;
import dhq.controls.SeekBaPreferenceWithProgress;
import dhq.data.CommonParams;
import dhq.data.CoreParams;
import dhq.service.RunnableGetSettings;
import dhq.service.UploadFTPPhotoTask;
import dhq.service.webrtc.PCManager;
import dhq.ui.AppBase;
import dhq.util.CameraUtils;
import dhq.util.PhotoSettings;
import dhq.util.Utils;
import dhq.views.MyEditTextPreference;
import dhq.views.MyListPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives onSharedPreferenceChanged callbacks only while registered, that is between onResume and
 * onPause, so stored values changed while the screen is paused do not refresh summaries until the
 * next onResume rebuild.
 */
public class SettingsActivity extends PreferenceActivity implements  OnSharedPreferenceChangeListener
{

    /**
     * Holds the "ftp_dir" preference; several methods look it up again before use rather than
     * relying on this reference.
     */
    MyEditTextPreference cameraNameList;
    ListPreference cameraSelectList;
    ListPreference modeList = null;
    /**
     * Camera name cached from "ftp_dir"; an empty value or the literal text "null" is replaced by
     * Build.MODEL and written back, so later reads always get a non-empty name.
     */
    String cameraName = "";
    /**
     * This and the next field keep references to the two detection-mode lists so
     * refreshAudioDetectionUI can take them out of the "advance" group and put them back later.
     */
    private Preference preference_detect_set = null;
    private Preference preference_detect_set_noAudio = null;
    /**
     * Set to true after a license switch so that the next message 0 rewrites the motion_record_set
     * defaults even when the first-compare flags were already cleared.
     */
    private boolean shouldResetMotion=false;
    /**
     * Copied from the stored "shouldSetFirst" flag in onResume and passed to RunnableGetSettings
     * when settings are reloaded.
     */
    private boolean shouldSetFirst = false;
    private CheckBoxPreference cb_support_autorun;
    private CheckBoxPreference cb_support_remoteControl;
    private CheckBoxPreference cb_support_keepScreen;
    private CheckBoxPreference cb_support_webrtc;
    private CheckBoxPreference cb_support_webrtc_2way;
    private CheckBoxPreference cb_support_webrtc_history;
    private CheckBoxPreference cb_record_need_audio;
    private CheckBoxPreference cb_webRTC_send_audio;
    private CheckBoxPreference cb_auto_adjust_audioEffects;
    private CheckBoxPreference cb_adjust_audioNoise;
    private CheckBoxPreference cb_adjust_audioEcho;

    /**
     * PhotoSettings holds parsed copies of many stored values; bindWithNewLicense writes to both
     * this object and the preferences so the two stay aligned.
     */
    private PhotoSettings mSettings;
    /**
     * Shared preferences used by every listener and refresh method; refreshAudioIncludeSet fetches
     * it again from mSettings before reading.
     */
    private SharedPreferences mPrefs;
    private Context mCtx;

    /**
     * Built once in onCreate and shown after binding a license whose mType is "1" while
     * "library_Support" is false; its OK button only closes it.
     */
    private AlertDialog showVideoLibrarySupportDialog = null;

    /**
     * Single progress dialog for all background work; ShowProgressBar dismisses any earlier one
     * first, so at most one spinner is referenced at a time.
     */
    protected ProgressDialog popMessageHandler = null;

    /**
     * Dismisses the spinner only when it is showing and the activity is not finishing; the
     * reference is cleared only in that branch, so a dialog that was never shown stays referenced
     * until ShowProgressBar replaces it.
     */
    public void DestroyProgressBar() {
        if (popMessageHandler != null) {
            if (popMessageHandler.isShowing() && !isFinishing()) {
                // A dismiss can throw if the window is gone; the exception is printed and the
                // field is still cleared.
                try {
                    popMessageHandler.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                popMessageHandler = null;
            }
        }
    }
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.tab_settings);

        mCtx=SettingsActivity.this;
        // Must run before addPreferencesFromResource so every preference inflated from XML reads
        // and writes the "webcamsettings" file instead of the default preferences file.
        getPreferenceManager().setSharedPreferencesName("webcamsettings");
        addPreferencesFromResource(R.xml.activitysettings);

        mSettings=new PhotoSettings(this);
        // The preferences object is taken from PhotoSettings, so listeners here and PhotoSettings
        // read the same store.
        mPrefs = mSettings.getMSharedPrefs();
        Log.v("MobileWebCam", "finished settingstabactivity oncreate except for admob");

        // Fills in a default camera name on first start; the same check is repeated in onResume
        // because the value can be edited elsewhere meanwhile.
        cameraName= mPrefs.getString("ftp_dir","");
        if (cameraName.equals("")||cameraName.equals("null")) {
            cameraName = Build.MODEL;
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("ftp_dir", cameraName);
            // commit writes synchronously, so the default name is on disk before the server call
            // below reads it.
            editor.commit();
        }
        // With a connection, sends the current name as both old and new folder name;
        // ensureFolderNameOnServer stores the name in "ftp_dir" whether or not the server call
        // succeeds.
        if(NetworkManager.GetInternetState()) {
            ensureFolderNameOnServer(cameraName,cameraName);
        }

        // Must run before onResume because it assigns startLayout, which onResume makes visible
        // when "shouldSetFirst" is set.
        addBottomActions();


        showVideoLibrarySupportDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.RecordingTip)).setMessage(R.string.library_not_support).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();

        // Wires the sound-sensitivity preference to a live meter: the value "on" opens the
        // microphone and starts the reader thread, any other value stops and drops the recorder.
        SeekBaPreferenceWithProgress preference2 = (SeekBaPreferenceWithProgress) getPreferenceManager().findPreference("audio_value");
        preference2.setCallBK(new SeekBaPreferenceWithProgress.PreferenceCallBK(){
            @Override
            public void message(String value) {
              if (value.equalsIgnoreCase("on")) {
                  // Without the microphone permission the callback returns silently and the meter
                  // stays idle; no permission request is made here.
                  if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                      return;
                  }
                  // Records mono 16-bit PCM at 48000 Hz with bufferSize, which is five times the
                  // platform minimum; isReCording is set before the thread starts so the loop does
                  // not exit immediately.
                  recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                  recorder.startRecording();
                  isReCording = true;
                  new Thread(audioDataRunnable).start();
              } else {
                  // Clearing the flag first lets the reader loop finish its current read and stop
                  // before the recorder is released by the GC or onDestroy.
                  isReCording = false;
                  if (recorder != null) {
                      recorder.stop();
                      recorder = null;
                  }
              }
            }
        });

         preference_detect_set = (Preference) findPreference("motion_record_set");
         preference_detect_set_noAudio = (Preference) findPreference("motion_record_set_noAudio");
         audio_value_preference = (Preference) findPreference("audio_value");


         // Returning false from this listener rejects every value entered in the name dialog, so
         // this preference never writes "ftp_dir" itself; renaming is done through
         // editFolderNameOnServer, which stores the new name after the server answers.
         editTextPreference = (EditTextPreference) findPreference("ftp_dir");
         editTextPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
             @Override
             public boolean onPreferenceChange(Preference preference, Object newValue) {
                 return false;
             }
         });

         // On API 28 and above, prompts about battery optimization when the app is not exempt;
         // showIgnorePowerDialog itself returns early if the user chose not to see it again.
         if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
             PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
             boolean isIgnoring = pm.isIgnoringBatteryOptimizations(getPackageName());
             if (!isIgnoring) {
                 showIgnorePowerDialog();
             }
         }

         Utils.setStatusBarColor(this);

        // Locale labels and values are parallel arrays that must stay the same length and order,
        // because an index into one is used as an index into the other.
        localeNames = getResources().getStringArray(R.array.locale_keys);
        localeValues = getResources().getStringArray(R.array.locale_values);
        // Below API 33 both arrays get a leading entry, the system-language label paired with an
        // empty value, so the two arrays remain aligned one to one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            List<String> tempList = new ArrayList<>();
            tempList.add(getResources().getString(R.string.sys_language_text));
            tempList.addAll(Arrays.asList(localeNames));
            localeNames = tempList.toArray(new String[0]);
            tempList = new ArrayList<>();
            tempList.add("");
            tempList.addAll(Arrays.asList(localeValues));
            localeValues = tempList.toArray(new String[0]);
        }
        initializePreferenceTexts();
        initializeStaticTexts();

        RefreshFooterButton();
    }

    /**
     * Parallel locale arrays filled in onCreate; entry i of localeNames labels entry i of
     * localeValues.
     */
    protected String[] localeNames = null;
    protected String[] localeValues = null;
    EditTextPreference editTextPreference = null;

     /**
      * Shared by the meter callback, the reader thread and the lifecycle methods; onPause stops it
      * but keeps the object so onResume can restart it.
      */
     AudioRecord recorder;
    Preference audio_value_preference=null;
    /**
     * Reader loop for the level meter: while isReCording is true it reads a block of samples,
     * takes the largest absolute sample, posts a UI update and sleeps about 100 ms, giving roughly
     * ten updates a second.
     */
    Runnable audioDataRunnable = new Runnable() {
        public void run() {
            while (isReCording) {
                // A fresh buffer is allocated on each pass; its length is bufferSize shorts,
                // matching the count passed to read.
                short[] bufferReadResult = new short[bufferSize];
                int audioRecordResult = recorder.read(bufferReadResult, 0, bufferSize);
                int maxAmplitude = 0;
                // The loop bound is the count returned by read, so an error code (negative) reads
                // no samples and reports a peak of 0.
                for (int i = 0; i < audioRecordResult; i++) {
                    int absMax = Math.abs(bufferReadResult[i]);
                    if (absMax > maxAmplitude) {
                        maxAmplitude = absMax;
                    }
                }
                final int finalMaxAmplitude = maxAmplitude;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SeekBaPreferenceWithProgress audioPreference=   ((SeekBaPreferenceWithProgress) (getPreferenceManager().findPreference("audio_value")));

                          // Scales the peak to a 0–100 range of the 16-bit maximum, then adds 45
                          // to any non-zero result. Example: peak 16384 gives 16384*100/32767 =
                          // 50, plus 45 = 95; peak 200 gives 0 and stays 0; peak 328 gives 1, then
                          // 46.
                          int sampleDb = finalMaxAmplitude*100/32767;
                         if (sampleDb>0){
                             sampleDb+=45;
                         }
                          // The trigger threshold is 100 minus the slider position, so a higher
                          // setting detects more: slider 60 gives threshold 40, and a reading of
                          // 95 exceeds it and shows the detected text with the alternate bar
                          // drawable.
                          if (sampleDb>(100 -audioPreference.mSeekBar.getProgress())) {
                              audioPreference.motionText.setTextColor(Color.rgb(243, 104, 7));
                              audioPreference.motionText.setText(String.format("%s!", getString(R.string.motion_detect)));
                              audioPreference.mProgress.setProgressDrawable(ContextCompat.getDrawable(mCtx, LocalResource.getInstance().GetDrawableID("progressbar_style_manage2")));
                          } else {
                              audioPreference.motionText.setTextColor(Color.rgb(69, 149, 229));
                              // Below the threshold the text shows the current slider value
                              // through the higher_detects_more format string.
                              audioPreference.motionText.setText(String.format(getString(R.string.higher_detects_more), audioPreference.mSeekBar.getProgress()));
                              audioPreference.mProgress.setProgressDrawable(ContextCompat.getDrawable(mCtx, LocalResource.getInstance().GetDrawableID("progressbar_style_manage")));
                          }
                        // The bar takes the scaled value directly, which can go above 100 because
                        // of the added 45.
                        audioPreference.mProgress.setProgress(sampleDb );
                    }

                });
                // Interruptions of the sleep are ignored; only isReCording ends the loop.
                try {
                    Thread.sleep(100);
                } catch (Exception e) {

                }
            }
        }
    };
     /**
      * Initialized when the object is created, before onCreate, so it is ready when the recorder
      * is built; the same number serves as the recorder buffer size and as the count of shorts
      * read per pass.
      */
     int bufferSize = AudioRecord.getMinBufferSize(48000,AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)*5;
     boolean isReCording = false;//keeps the level-meter thread reading while true

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here is paired with unregistering in onPause, so preference callbacks only
        // run while the screen is in the foreground.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        Utils.log("SettingsActivity","---------In SettingsActivity ----------r");
        cameraName = mPrefs.getString("ftp_dir", "");
        if (cameraName.equals("")||cameraName.equals("null")) {
            cameraName = Build.MODEL;
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("ftp_dir", cameraName);
            editor.commit();
        }
        // Refreshes the name summary because the stored name may have changed while the screen was
        // paused.
        editTextPreference.setSummary(cameraName);
        // A set "shouldSetFirst" reveals the start banner; onPause clears the stored flag, so the
        // banner only appears on the resume that first sees it.
        if (mPrefs.getBoolean("shouldSetFirst", false)) {
            shouldSetFirst = true;
            startLayout.setVisibility(View.VISIBLE);
        }
        boolean coreActivityIsRunningString = mPrefs.getBoolean("coreActivityIsRunning", false);
        // When credentials are missing but the camera activity is flagged as running, either in
        // the static flag or the stored flag, restarts through Splash with "toRestart"; the rest
        // of onResume still runs after finish().
        if (!IsLogon() && (CoreParams.coreActivityIsRunning || coreActivityIsRunningString)) {

            Intent i = new Intent(SettingsActivity.this, Splash.class);
            i.putExtra("toRestart", true);
            startActivity(i);
            finish();
        }

// set model
        modeList = (ListPreference) getPreferenceManager().findPreference("model_select");
        // Mode 1 shows the image label and selects list index 1; any other mode shows the video
        // label and index 0.
        if (modeList != null) {
            if (mSettings.model_select == 1) {
                modeList.setSummary(getString(R.string.Image_recording) + " ");
                modeList.setValueIndex(1);
            } else {
                modeList.setSummary(getString(R.string.Video_recording) + " ");
                modeList.setValueIndex(0);
            }
        }

        // set autorun
         cb_support_autorun = (CheckBoxPreference) getPreferenceManager().findPreference("support_autorun");
         if (cb_support_autorun !=null) {
             cb_support_autorun.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                 @Override
                 public boolean onPreferenceChange(Preference preference, Object newValue) {
                     Boolean b = (Boolean) newValue;
                     SharedPreferences.Editor editor = mPrefs.edit();
                     editor.putBoolean("support_autorun", b);
                     editor.commit();

                     if (b) {
                         Message m = settingsHandler.obtainMessage();
                         m.what = 12;
                         settingsHandler.sendMessage(m);
                     }

                     // Returning true accepts the change so the checkbox also keeps its new
                     // checked state.
                     return true;
                 }
             });
         }

        cb_support_remoteControl = (CheckBoxPreference) getPreferenceManager().findPreference("support_set_property_remote");
        if (cb_support_remoteControl !=null) {
            cb_support_remoteControl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean b = (Boolean) newValue;
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("support_set_property_remote", b);
                    editor.commit();

                    return true;
                }
            });
        }


        // The change is committed before refreshAudioIncludeSet runs, because that method reads
        // "need_record_audio" back from storage to decide whether the sound-sensitivity item is
        // shown.
        cb_record_need_audio = (CheckBoxPreference) getPreferenceManager().findPreference("need_record_audio");
        if (cb_record_need_audio !=null) {
            cb_record_need_audio.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean b = (Boolean) newValue;
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("need_record_audio", b);
                    editor.commit();
                    refreshAudioIncludeSet();
                    return true;
                }
            });
        }

        cb_webRTC_send_audio = (CheckBoxPreference) getPreferenceManager().findPreference("need_send_audio");
        if (cb_webRTC_send_audio !=null) {
            cb_webRTC_send_audio.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean b = (Boolean) newValue;
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("need_send_audio", b);
                    // Besides storing the value, updates the static PCManager.sendWebRTCAudio flag
                    // at the same time.
                    PCManager.sendWebRTCAudio = b;
                    editor.commit();

                    return true;
                }
            });
        }


      // keep on
         cb_support_keepScreen = (CheckBoxPreference) getPreferenceManager().findPreference("support_keepScreenOn");
         if (cb_support_keepScreen !=null) {
             cb_support_keepScreen.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                 @Override
                 public boolean onPreferenceChange(Preference preference, Object newValue) {
                     Boolean b = (Boolean) newValue;
                     SharedPreferences.Editor editor = mPrefs.edit();
                     editor.putBoolean("support_keepOn", b);
                     editor.commit();
                     return true;
                 }
             });
         }

        // noise
        cb_auto_adjust_audioEffects = (CheckBoxPreference) getPreferenceManager().findPreference("auto_adjust_audioEffects");
        cb_adjust_audioNoise = (CheckBoxPreference) getPreferenceManager().findPreference("adjust_audioNoise");
        cb_adjust_audioEcho = (CheckBoxPreference) getPreferenceManager().findPreference("adjust_audioEcho");
        if (cb_auto_adjust_audioEffects !=null) {
            cb_auto_adjust_audioEffects.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean b = (Boolean) newValue;
                    // Turning automatic on unchecks both manual options.
                    if (b) {
                        cb_adjust_audioNoise.setChecked(false);
                        cb_adjust_audioEcho.setChecked(false);
                    }
                    return true;
                }
            });
        }
        if ( cb_adjust_audioNoise != null) {
            cb_adjust_audioNoise.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean b = (Boolean) newValue;
                    // Turning noise reduction on turns automatic off; turning it off restores
                    // automatic only if echo cancellation is also off, read from storage. Example:
                    // noise off while echo is on leaves automatic off.
                    if (b) {
                        cb_auto_adjust_audioEffects.setChecked(false);
                    } else {
                        if (!mPrefs.getBoolean("adjust_audioEcho",false)) {
                            cb_auto_adjust_audioEffects.setChecked(true);
                        }
                    }
                    return true;
                }
            });
        }
        
        if (cb_adjust_audioEcho !=null) {
            cb_adjust_audioEcho.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Mirror of the noise-reduction rule: echo on turns automatic off; echo off
                    // restores automatic only when noise reduction is stored as off.
                    Boolean b = (Boolean) newValue;
                    if (b) {
                        cb_auto_adjust_audioEffects.setChecked(false);
                    } else {
                        if (!mPrefs.getBoolean("adjust_audioNoise",false)) {
                            cb_auto_adjust_audioEffects.setChecked(true);
                        }
                    }

                    return true;
                }
            });

        }

        //webrtc
        cb_support_webrtc_history = (CheckBoxPreference) getPreferenceManager().findPreference("support_webrtc_history");
        cb_support_webrtc_2way = (CheckBoxPreference) getPreferenceManager().findPreference("support_webrtc_2way");
         cb_support_webrtc = (CheckBoxPreference) getPreferenceManager().findPreference("support_webrtc");
         if (cb_support_webrtc !=null) {
             cb_support_webrtc.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                 @Override
                 public boolean onPreferenceChange(Preference preference, Object newValue) {
                     // Enabling live view turns two-way back on if mSettings records that it was
                     // on before; disabling live view saves the states from mSettings under the
                     // "_before" keys and unchecks two-way.
                     Boolean b = (Boolean) newValue;
                     mPrefs.getBoolean("support_webrtc",true );
                     SharedPreferences.Editor editor = mPrefs.edit();
                     editor.putBoolean("support_webrtc", b);

                     if (b) {
                         if (mSettings.support_webrtc_2way_before) {
                             editor.putBoolean("support_webrtc_2way", true);
                             cb_support_webrtc_2way.setChecked(true);
                         }
                     }
                     // The main edit is committed before the disable branch, so the "_before" keys
                     // are written by a second editor afterwards.
                     editor.commit();
                     if (!b) {
                         SharedPreferences.Editor editor2 = mPrefs.edit();
                         editor2.putBoolean("support_webrtc_2way_before", mSettings.support_webrtc_2way);
                         editor2.putBoolean("support_webrtc_history_before", mSettings.support_webrtc_2way);
                         editor2.commit();
                         cb_support_webrtc_2way.setChecked(false);
                     }

                     return true;
                 }
             });

         }

         if (cb_support_webrtc_2way !=null) {
             cb_support_webrtc_2way.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                 @Override
                 public boolean onPreferenceChange(Preference preference, Object newValue) {
                     Boolean b = (Boolean) newValue;
                     SharedPreferences.Editor editor = mPrefs.edit();
                     editor.putBoolean("support_webrtc_2way", b);

                     if (b) {
                         // Enabling two-way also enables live view when mSettings reports it as
                         // off, so two-way is never stored as on with live view stored as off
                         // through this path.
                         if (!mSettings.support_webrtc_inSettings) {
                             editor.putBoolean("support_webrtc", true);
                             cb_support_webrtc.setChecked(b);
                         }
                     }

                     editor.commit();
                     return true;
                 }
             });
         }

         if (cb_support_webrtc_history !=null) {
             cb_support_webrtc_history.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                 @Override
                 public boolean onPreferenceChange(Preference preference, Object newValue) {
                     Boolean b = (Boolean) newValue;
                     SharedPreferences.Editor editor = mPrefs.edit();
                     editor.putBoolean("support_webrtc_history", b);

                     if (b) {
                         // Same rule as two-way: enabling history forces live view on when
                         // mSettings reports it as off.
                         if (!mSettings.support_webrtc_inSettings) {
                             cb_support_webrtc.setChecked(b);
                             editor.putBoolean("support_webrtc", true);
                         }
                     }

                     editor.commit();
                     return true;
                 }
             });
         }

        cameraSelectList = (ListPreference) getPreferenceManager().findPreference("camera_select");

        // With fewer than two cameras the selector is disabled and shows a single-camera note
        // instead of a value.
        int cameraCount= CameraUtils.getCamCount();
        String camera_select = "";
        if(cameraCount<2){
            //only one camera here
            cameraSelectList.setEnabled(false);
            cameraSelectList.setSummary(getString(R.string.only_one_cam));
        }else{
            // The stored value must parse as an integer; empty or "null" becomes "0". A value of 0
            // is labelled back camera, any other value front camera.
            camera_select= mPrefs.getString("camera_select","0");
            if (camera_select.isEmpty()||camera_select.equals("null"))camera_select="0";
            int selectNum=Integer.parseInt(camera_select);
            String selectedCamStr;
            if(selectNum==0){
                selectedCamStr=getString(R.string.Back_Camera);
            }else{
                selectedCamStr=getString(R.string.Front_Camera);
            }
            // Out-of-range indices are clamped and saved back: 2 becomes 1, -1 becomes 0, so
            // setValueIndex below only gets 0 or 1.
            if (selectNum>1){
                mSettings.SavePreferSettings("camera_select",String.valueOf(1));
                selectNum=1;
            }
            if (selectNum<0){
                mSettings.SavePreferSettings("camera_select",String.valueOf(0));
                selectNum=0;
            }

            cameraSelectList.setValueIndex(selectNum);
            cameraSelectList.setSummary(selectedCamStr);
        }

        cameraNameList =  (MyEditTextPreference) getPreferenceManager().findPreference("ftp_dir");
         if (cameraNameList !=null) {
             // Hands this activity to the custom name preference through setOutContext.
             cameraNameList.setOutContext(this);
         }
        //set camera name
        cameraName = mPrefs.getString("ftp_dir", "");
        if (cameraName.equals("")||cameraName.equals("null")) {
            cameraName = Build.MODEL;
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("ftp_dir", cameraName);
            editor.commit();
        }
        cameraNameList.setSummary(cameraName);

        ListPreference frequencyList =  (ListPreference) getPreferenceManager().findPreference("camera_Frequency");
        ListPreference resolutionList = (ListPreference) getPreferenceManager().findPreference("camera_Resolution");

        // Mode comes from the "model_select" string; empty or "null" is treated as "0", and any
        // other non-numeric value would make parseInt throw.
        String model_select_temp = mPrefs.getString("model_select", "0");
        if (model_select_temp.isEmpty()||model_select_temp.equals("null")) model_select_temp="0";
        int model_select = Integer.parseInt(model_select_temp);
        // Titles for the frequency and resolution lists switch between image wording for mode 1
        // and video wording otherwise.
        if (model_select == 1) {
            if (frequencyList != null) {
                frequencyList.setTitle(getString(R.string.Image_Upload_Frequency));
                frequencyList.setDialogTitle(getString(R.string.Select_image_upload_frequency));
            }
            if (resolutionList != null) {
                resolutionList.setTitle(getString(R.string.Image_Resolution));
                resolutionList.setDialogTitle(getString(R.string.Select_image_resolution));
            }
        } else {
            if (frequencyList != null) {
                frequencyList.setTitle(getString(R.string.Video_Frame_Rate));
                frequencyList.setDialogTitle(getString(R.string.Select_video_frame_rate));
            }
            if (resolutionList != null) {
                resolutionList.setTitle(getString(R.string.Video_Resolution));
                resolutionList.setDialogTitle(getString(R.string.Select_video_resolution));
            }
        }

        refreshAudioUI();
        DialogPreference prefferenceNotSelected = (DialogPreference) getPreferenceManager().findPreference("motion_value");
        // Summary uses the value held by mSettings here, while onSharedPreferenceChanged reads
        // "motion_value" from storage with a default of 50.
        if (prefferenceNotSelected != null) {
            int value = mSettings.mMotionPixels;
            prefferenceNotSelected.setSummary(getString(R.string.Current_motion_value) + " " + value + ".");
        }
        DialogPreference prefferenceNotSelected2 = (DialogPreference) getPreferenceManager().findPreference("audio_value");
        if (prefferenceNotSelected2 != null) {
            int value = mSettings.mAudioValue;
            prefferenceNotSelected2.setSummary(getString(R.string.Current_motion_value_sound) + " " + value + ".");
        }
        // Shows a spinner and reloads settings off the main thread; the result arrives as message
        // 0, which rebuilds list entries and checkbox states.
        refreshSet();

        Preference pre=findPreference("preview_rotate");
        // The battery-optimization item exists only on API 28 and above; its summary tells whether
        // the app is exempt and a tap opens the standby settings through SettingsUtil.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

            activityManager.isBackgroundRestricted();
            if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                pre.setSummary(R.string.BatOpShouldToOff);
            } else {
                pre.setSummary(R.string.BatOpShouldIsOn);
            }


            pre.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsUtil.checkStandby(getApplicationContext(), getPackageName());
                    return true;
                }
            });

        }else{
            // On older versions the item is removed from the "advance" group.
            pre=findPreference("preview_rotate");
            if (pre!=null) {
                PreferenceGroup advance=(PreferenceGroup)findPreference("advance");
                advance.removePreference(pre);
            }
        }

        // Any exception while setting up the notification item, such as a missing preference, is
        // printed and the rest of onResume continues.
        try {
            Preference notifyPreference = (Preference) findPreference("notify_set");
            // Below API 26 the item is removed from its group, but the summary and click listener
            // below are still set on the detached object.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                PreferenceGroup advance = (PreferenceGroup) findPreference("advance");
                advance.removePreference(notifyPreference);
            }
            if (!NotificationUtil.checkNotifyPermission(this)) {
                notifyPreference.setSummary(R.string.notify_des);
            } else {
                notifyPreference.setSummary(R.string.notify_des2);
            }
            notifyPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    NotificationUtil.tryJumpSetNotifyPage(mCtx);
                    return false;
                }
            });


        }catch (Exception e0){
            e0.printStackTrace();
        }

        // On API 30 and above the autorun option is removed from the screen.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            pre = findPreference("support_autorun");
            if (pre != null) {
                PreferenceGroup advance = (PreferenceGroup) findPreference("advance");
                advance.removePreference(pre);
            }
        }


        // Below API 24 the live-view and two-way options are removed from the screen.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N) {
            pre=findPreference("support_webrtc");
            if (pre!=null) {
                PreferenceGroup advance=(PreferenceGroup)findPreference("advance");
                advance.removePreference(pre);
            }
        }

        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N) {
            pre=findPreference("support_webrtc_2way");
            if (pre!=null) {
                PreferenceGroup advance=(PreferenceGroup)findPreference("advance");
                advance.removePreference(pre);
            }
        }

         // The mode selector is always removed from the "basic" group; in this class the mode is
         // set by bindWithNewLicense from the bound license's type.
         pre=findPreference("model_select");
        if (pre!=null) {
            PreferenceGroup advance=(PreferenceGroup)findPreference("basic");
            advance.removePreference(pre);
        }

        pre=findPreference("license_select");
        // The license summary shows the selected license's key when one is selected; otherwise it
        // keeps the text from initializePreferenceTexts.
        if (LicenseBindManager.selectedLicense!=null) {
            pre.setSummary(LicenseBindManager.selectedLicense.getKey());
        }

        // Restarts the meter if a recorder survived onPause, which stops recording but keeps the
        // object.
        if (recorder!=null) {
            isReCording = true;
            recorder.startRecording();
            new Thread(audioDataRunnable).start();
        }

        final String finalModel_select = model_select_temp;
        // Already on the main thread, so runOnUiThread runs the refresh immediately with the mode
        // string read above.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAudioDetectionUI(finalModel_select);
            }
        });

        overridePendingTransition(android.R.anim.fade_in ,android.R.anim.fade_out);

        if (getListView()!=null) {getListView().invalidate();}
    }

    /**
     * Reloads the preferences and shows the sound-sensitivity item only when recordings include
     * audio; without audio it also changes a stored detection mode of "4" to "0".
     */
    private void refreshAudioIncludeSet(){
        mPrefs = mSettings.getMSharedPrefs();
        boolean include_audio = mPrefs.getBoolean("need_record_audio", true);
        if (audio_value_preference != null) {
            if (!include_audio) {
                PreferenceGroup advance = (PreferenceGroup) findPreference("advance");
                advance.removePreference(audio_value_preference);

                String detect = mPrefs.getString("motion_record_set", "");
                if (detect.equalsIgnoreCase("4")) {
                    if (preference_detect_set != null) ((ListPreference) preference_detect_set).setValue("0");

                }
            } else {
                PreferenceGroup advance = (PreferenceGroup) findPreference("advance");
                advance.addPreference(audio_value_preference);
            }
        }

    }
    
    /**
     * Undoes the registration from onResume, clears the first-start flag so the start banner is
     * shown once, and pauses the meter.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (mPrefs.getBoolean("shouldSetFirst", false)) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("shouldSetFirst",false);
            editor.commit();
        }

        // Stops recording but keeps the recorder object, which onResume uses to restart the meter.
        if (recorder != null && isReCording) {
            isReCording = false;
            recorder.stop();
        }

        Log.i("MobileWebCam", "Settings onPause");
    }

    /**
     * Unregisters again and releases the recorder; isReCording is cleared first so the reader
     * thread leaves its loop.
     */
    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
        if (recorder!=null) {
            isReCording = false;
            recorder.release();
        }
    }

    /**
     * Rebuilds the footer when the user is logged on and the account balance with
     * userTypeWithTrial is loaded; otherwise it opens the Login screen and finishes. Each footer
     * button starts its screen and finishes this one, and each gets the parsed user type.
     */
    private void RefreshFooterButton() {
         if (IsLogon() && AppBase.getInstance()!=null && AppBase.getInstance().Customer != null && AppBase.getInstance().Customer.acctBalance != null && ((AcctBalance_CFTP) AppBase.getInstance().Customer.acctBalance).userTypeWithTrial != null) {
            String userType = ((AcctBalance_CFTP) AppBase.getInstance().Customer.acctBalance).userTypeWithTrial;
             // An empty or "null" user type is treated as "0"; any other non-numeric value would
             // make parseInt throw.
             if (userType==null||userType.equalsIgnoreCase("")||userType.equals("null"))userType="0";
            int utNum=Integer.parseInt(userType);

            LinearLayout footer_container = (LinearLayout) findViewById(LocalResource.getInstance().GetIDID("footer_container"));

            // Clears the container first so repeated calls do not duplicate buttons.
            footer_container.removeAllViews();

            final Intent logonIntent = Utils.GetDestActivityIntent("Login");

            if (IsLogon()) {
                FooterButton rec = new FooterButton(this, LocalResource.getInstance().GetStringID("footbt_rec"), getString(R.string.cameraprev_camera), true,
                        new View.OnClickListener() {
                            final Intent webCamIntent = Utils.GetDestActivityIntent("MobileWebCam");

                            @Override
                            public void onClick(View v) {
                                startActivity(webCamIntent);
                                finish();
                            }
                        }, utNum);
                footer_container.addView(rec);
            } else {
                FooterButton purchased = new FooterButton(this, LocalResource.getInstance().GetStringID("footbt_logon"), getString(R.string.cameraprev_logon), true,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(logonIntent);
                                finish();
                            }
                        }, utNum);
                footer_container.addView(purchased);
            }

            final Intent settingsIntent = Utils.GetDestActivityIntent("SettingsActivity");

            FooterButton set = new FooterButton(this, LocalResource.getInstance().GetStringID("footbt_set"), getString(R.string.cameraprev_setting), IsLogon(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(settingsIntent);
                            finish();
                        }
                    }, utNum);
            // setTextColor is called only on the settings button, marking this screen in the
            // footer.
            set.setTextColor();
            footer_container.addView(set);


            final Intent subscribeIntent = Utils.GetDestActivityIntent("ViewerActivity");
            FooterButton view = new FooterButton(this, LocalResource.getInstance().GetStringID("footbt_view"), getString(R.string.cameraprev_onlinepreview), IsLogon(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(subscribeIntent);
                            finish();
                        }
                    }, utNum);
            footer_container.addView(view);

            final Intent accountIntent = Utils.GetDestActivityIntent("MyAccount");
            FooterButton acc = new FooterButton(this, LocalResource.getInstance().GetStringID("footbt_account"), getString(R.string.cameraprev_myaccount), IsLogon(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(accountIntent);
                            finish();
                        }
                    }, utNum);
            footer_container.addView(acc);
        } else {
            startActivity(Utils.GetDestActivityIntent("Login"));
            finish();
        }
    }

    /**
     * Opens the account screen with "toBuyFromOtherTab" set to "true" and closes this screen.
     */
    public void order(View v) {
        Intent subscribeIntent = Utils.GetDestActivityIntent("MyAccount");
        subscribeIntent.putExtra("toBuyFromOtherTab", "true");
        startActivity(subscribeIntent);
        finish();
    }

    /**
     * Opens the tutorial screen while keeping this one on the back stack.
     */
    public void goWatchTutorial(View v) {
        Intent intent = new Intent().setClass(SettingsActivity.this, WatchTutorialByWebView.class);
        startActivity(intent);
    }


    /**
     * Switches the camera to licenseKey_to on a worker thread. It may first release the target
     * license from the camera it is bound to, then allocates it to this camera, or accepts the
     * change locally for temporary or free plans, and finally updates LicenseBindManager, the
     * mode, resolution and frame-rate settings on the main thread. With
     * needDeAttachFirstThanExchange the old license is then allocated under the target key.
     */
    private void bindWithNewLicense(MyListPreference licenseList, String licenseKey_to, LicenseObj oldLicense, boolean needDeAttachFirstThanExchange) {
        ShowProgressBar("", 0, getString(R.string.bindNewLicense));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the camera name with a localized default so allocation always sends a name
                // even when "ftp_dir" is missing.
                String cameraName = mPrefs.getString("ftp_dir", getString(R.string.camera_name));
                LicenseObj licenseObj_to=LicenseBindManager.getFromAll(licenseKey_to);

                FuncResult funcR=null;

                // Releasing comes first when swapping with a bound license or when going from a
                // temporary plan to a free one; a failed or null result shows the server message
                // and stops without allocating.
                if (needDeAttachFirstThanExchange||(oldLicense != null && oldLicense.isTempPlan_all && licenseObj_to.isFreePlan_all)) {
                    funcR = new APIDeAllocateLicense(licenseObj_to.licenseKey, licenseObj_to.bindCameraName).StartRequest();
                    if (funcR == null || !funcR.Result) {
                        final FuncResult  finalFuncR = funcR;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DestroyProgressBar();
                                showToastInCenter(finalFuncR.Description);

                            }
                        });
                        return;
                    }
                }

                // When the old license is a temporary or free plan, only the temporary-to-free
                // case calls the server; every other such case builds a successful result locally
                // and stores the new selection and a "temp_Free_type" derived from the old mType,
                // where "1" maps to "image".
                if (oldLicense != null && (oldLicense.isTempPlan_all || oldLicense.isFreePlan_all)) {
                    if (oldLicense.isTempPlan_all && licenseObj_to.isFreePlan_all) {
                        funcR = new APIAllocateLicense(licenseObj_to.licenseKey, cameraName).StartRequest();
                    } else {
                        funcR = new FuncResult();
                        funcR.Result = true;
                        funcR.Description = getString(R.string.Successfully_text);
                        LicenseBindManager.selectedLicense=licenseObj_to;
                        SystemSettings.SetValueByKey("temp_Free_type", oldLicense.mType.equalsIgnoreCase("1") ? "image" : "video");
                    }
                } else {
                    funcR = new APIAllocateLicense(licenseObj_to.licenseKey, cameraName).StartRequest();
                }

                final FuncResult  finalFuncR = funcR;
                // A non-null successful result continues on the main thread; anything else shows
                // the result description and dismisses the spinner.
                if (funcR!=null && funcR.Result) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DestroyProgressBar();

                            // Looks the license up again from the full set; if it is gone the
                            // spinner is already dismissed and nothing else changes.
                            LicenseBindManager.selectedLicense=LicenseBindManager.getFromAll(licenseKey_to);
                            if (LicenseBindManager.selectedLicense==null) return;
                            LicenseBindManager.removeFromFreeSet(LicenseBindManager.selectedLicense.getKey());
                            // When swapping, the target leaves the bound map because it is now
                            // this camera's own license; the old license goes back to the free
                            // set.
                            if (needDeAttachFirstThanExchange) LicenseBindManager.boundLicense.remove(licenseKey_to);
                            LicenseBindManager.selectedLicense.bindCameraName=cameraName;
                            licenseList.setSummary(LicenseBindManager.selectedLicense.getKey());

                            if (oldLicense != null) {
                                oldLicense.bindCameraName="";
                                LicenseBindManager.putBackToFreeSet(oldLicense);
                            }
                            // mType "1" sets model_select to "0" and may show the library notice;
                            // any other type sets model_select to "1" and resets the upload
                            // counters.
                            if (LicenseBindManager.selectedLicense.mType.equalsIgnoreCase("1")) {
                                mSettings.update("model_select", "0");
                                mSettings.model_select=0;
                                if (showVideoLibrarySupportDialog!=null && !mPrefs.getBoolean("library_Support", false)) {
                                    showVideoLibrarySupportDialog.show();

                                }
                                refreshAudioDetectionUI("0");
                            }else{
                                mSettings.update("model_select", "1");
                                mSettings.model_select=1;
                                UploadFTPPhotoTask.uploadedCount=0L;
                                CoreParams.gUploadingCount=0;
                                refreshAudioDetectionUI("1");
                            }

                            if (LicenseBindManager.selectedLicense != null && !TextUtils.isEmpty(LicenseBindManager.selectedLicense.mType)) {
                                SharedPreferences.Editor editor = mPrefs.edit();
                                if (LicenseBindManager.selectedLicense.mType.equalsIgnoreCase("1")) {//video
                                    if (!TextUtils.isEmpty(LicenseBindManager.selectedLicense.resolution_video)) {
                                        // Resolutions are stored as text such as "1280x720", which
                                        // splits into width 1280 and height 720 and is written to
                                        // both the preferences and mSettings. Text that does not
                                        // split into exactly two parts writes 640 by 480 to the
                                        // preferences only.
                                        String[] s = LicenseBindManager.selectedLicense.resolution_video.split("x");
                                        if (s.length==2){
                                            editor.putInt("mSelectVideoW", Integer.parseInt(s[0]));
                                            editor.putInt("mSelectVideoH", Integer.parseInt(s[1]));
                                            mSettings.mSelectVideoW = Integer.parseInt(s[0]);
                                            mSettings.mSelectVideoH = Integer.parseInt(s[1]);
                                        }else {
                                            editor.putInt("mSelectVideoW", 640);
                                            editor.putInt("mSelectVideoH", 480);
                                        }
                                    }
                                    // A frame rate of 0 means the license carries none, so the
                                    // stored rate is kept; otherwise the rate goes to the int and
                                    // string keys and to both fields in mSettings.
                                    if (LicenseBindManager.selectedLicense.frameRate_video != 0) {
                                        editor.putInt("mSelect_Frequency", LicenseBindManager.selectedLicense.frameRate_video);
                                        editor.putString("cam_refresh", "" + LicenseBindManager.selectedLicense.frameRate_video);
                                        mSettings.mRefreshDuration=LicenseBindManager.selectedLicense.frameRate_video;
                                        mSettings.mSelect_Frequency =LicenseBindManager.selectedLicense.frameRate_video;
                                    }
                                } else {
                                    if (!TextUtils.isEmpty(LicenseBindManager.selectedLicense.resolution_img)) {
                                        String[] s = LicenseBindManager.selectedLicense.resolution_img.split("x");
                                        if (s.length==2){
                                            editor.putInt("mSelectImageW", Integer.parseInt(s[0]));
                                            editor.putInt("mSelectImageH", Integer.parseInt(s[1]));
                                            mSettings.mSelectImageW=Integer.parseInt(s[0]);
                                            mSettings.mSelectImageH =Integer.parseInt(s[1]);
                                        }else {
                                            editor.putInt("mSelectImageW", 640);
                                            editor.putInt("mSelectImageH", 480);
                                        }
                                    }
                                    if (LicenseBindManager.selectedLicense.frameRate_img!=0) {
                                        editor.putInt("mSelect_FrequencyII", LicenseBindManager.selectedLicense.frameRate_img);
                                        editor.putString("cam_refreshII", "" + LicenseBindManager.selectedLicense.frameRate_img);
                                        mSettings.mRefreshDurationII=LicenseBindManager.selectedLicense.frameRate_img;
                                        mSettings.mSelect_FrequencyII =LicenseBindManager.selectedLicense.frameRate_img;
                                    }
                                }
                                editor.commit();
                            }
                            // Forces the next message 0 to reapply motion defaults for the new
                            // license, then reloads settings so lists and summaries match the new
                            // mode.
                            shouldResetMotion=true;
                            refreshSet();

                            // On a swap, a further worker thread allocates the old license with
                            // the target key passed as the camera name; on success the old license
                            // is recorded in the bound map under that key, on failure the server
                            // message is shown.
                            if (needDeAttachFirstThanExchange && oldLicense != null) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FuncResult funcR = new APIAllocateLicense(oldLicense.licenseKey, licenseKey_to).StartRequest();
                                        if (funcR != null && funcR.Result) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LicenseBindManager.removeFromFreeSet(oldLicense.getKey());
                                                    oldLicense.bindCameraName = licenseKey_to;
                                                    LicenseBindManager.boundLicense.put(licenseKey_to, oldLicense);
                                                }
                                            });
                                        }else{
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showToastInCenter(funcR.Description);
                                                }
                                            });
                                        }


                                    }
                                }).start();
                            }
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToastInCenter(finalFuncR.Description);
                            DestroyProgressBar();
                        }
                    });
                }
            }
        }).start();
    }
    

    /**
     * Reacts to stored changes key by key, updating summaries, derived integer keys and, for
     * "license_select", starting a license switch. A null key matches no branch.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (key!=null && key.equals("license_select")) {
            final MyListPreference licenseList = (MyListPreference) getPreferenceManager().findPreference("license_select");

            final LicenseObj oldLicense = LicenseBindManager.selectedLicense;
            String key_to = mPrefs.getString("license_select", "");
            final String licenseKey_to = key_to;
            // Acts only when the chosen key differs from the current selection or nothing is
            // selected, so re-saving the same license does nothing.
            if (oldLicense == null || !licenseKey_to.equalsIgnoreCase(oldLicense.getKey())) {
                // The choice text sets "temp_Free_type": text containing "image recording" stores
                // "image", anything else "video".
                if (licenseKey_to.contains("image recording")) {
                    SystemSettings.SetValueByKey("temp_Free_type", "image");
                } else {
                    SystemSettings.SetValueByKey("temp_Free_type", "video");
                }

                // Keys without "recording," need confirmation: the OK label sits on the negative
                // button and binds with the release-then-swap path, while the cancel label on the
                // positive button does nothing and leaves the stored choice as it is.
                if (!licenseKey_to.contains("recording,")) {
                    android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).create();
                    dialog.setTitle("Tips");
                    dialog.setMessage(getString(R.string.bindWithBoundTips));
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bindWithNewLicense(licenseList,licenseKey_to,oldLicense,true);
                            return;
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    dialog.show();
                    // getButton returns the buttons only after show(), so these calls must follow
                    // it.
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                }else{
                    bindWithNewLicense(licenseList,licenseKey_to,oldLicense,false);
                }

            }
        }
        if (key!=null && key.equals("ftp_dir")) {
        }

        // The camera summary labels 0 as back and any other number as front; the stored value must
        // be numeric.
        if (key!=null && key.equals("camera_select")) {
            cameraSelectList = (ListPreference) getPreferenceManager().findPreference("camera_select");
            String camera_select=mPrefs.getString("camera_select", "0");
            if (camera_select.equals("")||camera_select.equals("null"))camera_select="0";
            int selectNum=Integer.parseInt(camera_select);
            String selectedCamStr;
            if(selectNum==0){
                selectedCamStr=getString(R.string.Back_Camera);
            }else{
                selectedCamStr=getString(R.string.Front_Camera);
            }

            cameraSelectList.setSummary(selectedCamStr);
        }

        // For a non-zero frequency, stores the number under the mode's integer key and shows the
        // matching label. Example: in image mode, a value found at index 2 of
        // CommonParams.image_fre_value stores the value in "mSelect_FrequencyII" and shows
        // image_fre[2].
        if (key!=null && key.equals("camera_Frequency")) {
            String model_select_temp=mPrefs.getString("model_select", "0");
            if (model_select_temp.equals("")||model_select_temp.equals("null"))model_select_temp="0";
            int model_select = Integer.parseInt(model_select_temp);
            ListPreference listPreference= (ListPreference) getPreferenceManager().findPreference("camera_Frequency");
                String cameraFrequency =mPrefs.getString("camera_Frequency", "0") ;
                if (cameraFrequency.equals("")||cameraFrequency.equals("null"))cameraFrequency="0";
                int num=Integer.parseInt(cameraFrequency);
                if (model_select==1&& num!=0 ){
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putInt("mSelect_FrequencyII",num  );
                    editor.commit();

                    int frequencyNum=getSubNum(CommonParams.image_fre_value, num);
                    if (listPreference!=null) {
                        listPreference.setDialogTitle(getString(R.string.Select_image_upload_frequency));
                        listPreference.setSummary(CommonParams.image_fre[frequencyNum]);
                        listPreference.setTitle(getString(R.string.Image_Upload_Frequency));
                    }
                }

                if (model_select==0&&num!=0){
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putInt("mSelect_Frequency",num  );
                    editor.commit();
                    int frequencyNum=getSubNum(CommonParams.video_fre_value, num);
                    if (listPreference!=null) {
                        listPreference.setDialogTitle(getString(R.string.Select_video_frame_rate));
                        listPreference.setSummary(CommonParams.video_fre[frequencyNum]);
                        listPreference.setTitle(getString(R.string.Video_Frame_Rate));
                    }
                }


        }
        // Also runs on camera changes because the supported maximum size depends on the selected
        // camera; an empty stored resolution falls back to "320".
        if (key!=null && (key.equals("camera_Resolution")||key.equals("camera_select"))) {
            String model_select_temp=mPrefs.getString("model_select", "0");
            if (model_select_temp.isEmpty()||model_select_temp.equals("null"))model_select_temp="0";
            int model_select = Integer.parseInt(model_select_temp);
            ListPreference listPreference = (ListPreference) getPreferenceManager().findPreference("camera_Resolution");
            String cameraResolution = mPrefs.getString("camera_Resolution", "");
            if (cameraResolution.equalsIgnoreCase("")||cameraResolution.equalsIgnoreCase("null")) {
                cameraResolution="320";
            }
            // Finds the chosen width in the mode's value table, splits the matching label such as
            // "640x480" into width and height keys, and writes "picture_size_sel" as "0" when the
            // label does not split into two parts.
            if (model_select==1&& !cameraResolution.isEmpty()&&!cameraResolution.equals("0")) {
                int selectedSize= Integer.parseInt(cameraResolution);
                int num = getSubNum(CommonParams.image_res_value, selectedSize);
                SharedPreferences.Editor editor = mPrefs.edit();
                String[] str = CommonParams.image_res[num].split("x");
                if (str.length==2) {
                    editor.putInt("mSelectImageW", Integer.parseInt(str[0]));
                    editor.putInt("mSelectImageH", Integer.parseInt(str[1]));
                }else{
                    editor.putString("picture_size_sel", "0");
                }
                editor.commit();
                if (listPreference != null) {
                    listPreference.setDialogTitle(getString(R.string.Select_image_resolution));
                    showResolutionSummary(listPreference, false, num);

                    listPreference.setTitle(getString(R.string.Image_Resolution));
                }
            }
            if (model_select==0 &&  !cameraResolution.isEmpty() && !cameraResolution.equals("0")) {
                int selectedSize=Integer.parseInt(cameraResolution);
                int num=getSubNum(CommonParams.video_res_value, selectedSize);

                SharedPreferences.Editor editor = mPrefs.edit();
                String[] str=CommonParams.video_res[num].split("x");
                if (str.length==2) {
                    editor.putInt("mSelectVideoW", Integer.parseInt(str[0]));
                    editor.putInt("mSelectVideoH", Integer.parseInt(str[1]));
                }else{
                    editor.putString("picture_size_sel","0");
                }
                editor.commit();
                if (listPreference != null) {
                    listPreference.setDialogTitle(getString(R.string.Select_video_resolution));

                    showResolutionSummary(listPreference, true, num);

                    listPreference.setTitle(getString(R.string.Video_Resolution));
                }
            }
        }
        
        // Empty or null values count as 0; summaries exist for 0, 2, 3 and 4, and every other
        // number shows the mode-1 text.
        if (key!= null && key.equals("motion_record_set")) {
            ListPreference preference = (ListPreference) getPreferenceManager().findPreference("motion_record_set");
            if (preference != null) {
                String value = preference.getValue();
                int setDetect = 0;
                if (value != null && !"".equalsIgnoreCase(value)) {
                    setDetect = Integer.parseInt(value);
                }
                if (setDetect == 0) {
                    preference.setSummary(getResources().getString(R.string.motionAndRecord_0));
                } else if (setDetect == 4) {
                    preference.setSummary(getResources().getString(R.string.motionAndRecord_4));
                } else if (setDetect == 3) {
                    preference.setSummary(getResources().getString(R.string.motionAndRecord_3));
                } else if (setDetect == 2) {
                    preference.setSummary(getResources().getString(R.string.motionAndRecord_2));
                } else {
                    preference.setSummary(getResources().getString(R.string.motionAndRecord_1));
                }
            }
        }

        
        // The list without audio has only three summaries: 0, 2 and a shared text for every other
        // value.
        if (key!= null && key.equals("motion_record_set_noAudio")) {
            ListPreference preference = (ListPreference) getPreferenceManager().findPreference("motion_record_set_noAudio");
            if (preference != null) {
                String value = preference.getValue();
                int setDetect = 0;
                if (value != null && !"".equalsIgnoreCase(value)) {
                    setDetect = Integer.parseInt(value);
                }
                if (setDetect == 0) {
                    preference.setSummary(getResources().getString(R.string.motionAndRecord_0));
                } else if (setDetect == 2) {
                    preference.setSummary(getResources().getString(R.string.motionAndRecord_2_2));
                } else {
                    preference.setSummary(getResources().getString(R.string.motionAndRecord_1));
                }
            }
        }

        

        if (key!=null && key.equals("motion_value")) {
            DialogPreference prefferenceNotSelected = (DialogPreference) getPreferenceManager().findPreference("motion_value");
            if (prefferenceNotSelected!= null) {
                // Reads the stored value with a default of 50 when the key is missing.
                int value = mPrefs.getInt("motion_value", 50);
                prefferenceNotSelected.setSummary(getString(R.string.Current_motion_value) + " " + value + ".");
            }
        }

        if (key!=null && key.equals("audio_value")) {
            DialogPreference audioNotSelected = (DialogPreference) getPreferenceManager().findPreference("audio_value");
            if (audioNotSelected != null) {
                int value = mPrefs.getInt("audio_value", 50);
                audioNotSelected.setSummary(getString(R.string.Current_motion_value_sound) + " " + value + ".");
            }
        }
    }

    /**
     * Shows the spinner, runs RunnableGetSettings synchronously on a daemon thread and then posts
     * message 0, so the UI rebuild always follows the load and dismisses the spinner.
     */
    private void refreshSet(){
        ShowProgressBar("", 0, getString(R.string.Getting_details));

        Thread webAsync = new Thread(new Runnable() {
            public void run() {
                new RunnableGetSettings(shouldSetFirst, SettingsActivity.this, true).run();
                Message msg = settingsHandler.obtainMessage();
                msg.what = 0;
                settingsHandler.sendMessage(msg);
            }
        }, "Refresh Settings In ActivitySettings");
        webAsync.setDaemon(true);
        webAsync.start();
    }
    
    
    /**
     * Renames the camera's server folder from one name to another. It stops upload scanning and
     * the upload service first, then calls NewEditFolder with a backslash before the old name; on
     * failure it restores the old name, on success it stores the new name and updates the license
     * summary, and in both cases it restarts recording and dismisses the spinner.
     */
    public void editFolderNameOnServer(final String from, final String to) {
        oldString=from;
        ShowProgressBar("", 0, getString(R.string.Edit_camera_name));
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.editCameraNameInfo("Begin--"+from + " to " + to);
                // stop scan
                CoreParams.Scan_Up_ImageThread = false;
                CoreParams.Scan_Up_VideoThread = false;
                Intent cameraService = App.createCameraServiceIntent();
                cameraService.setAction("dhq.cloudcamera.upload.stop");
                App.startCameraService(cameraService, 1);

                FuncResult funcR = ApplicationBase.getInstance().apiUtil.NewEditFolder("\\" + from, to);
                LogUtil.editCameraNameInfo("apiUtil.NewEditFolder -> result = " + funcR.Result);
                // On failure the status text becomes the message code, 1 when empty. Code 0 is
                // sent only when account data is loaded, and the handler handles only codes 0, 1,
                // 11 and 12, so other status codes produce no refresh.
                if (!funcR.Result) {
                    Message msg = new Message();
                    String status = funcR.status;
                    int i = 1;
                    if (!TextUtils.isEmpty(status)) {
                        i = Integer.parseInt(status);
                    }
                    msg.what = i;
                    msg.obj = funcR.Description;
                    if (i == 0) {
                        if (AppBase.getInstance() != null && AppBase.getInstance().Customer != null && AppBase.getInstance().Customer.acctBalance != null)
                            settingsHandler.sendMessage(msg);
                    } else {
                        settingsHandler.sendMessage(msg);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Writes the old name back so the stored name matches the server
                            // folder that still exists.
                            mPrefs.edit().putString("ftp_dir", from).commit();
                            cameraNameList = (MyEditTextPreference) getPreferenceManager().findPreference("ftp_dir");
                            cameraNameList.setSummary(from);
                            Intent cameraServiceRestart = App.createCameraServiceIntent();
                            cameraServiceRestart.setAction("dhq.cloudcamera.record.restart");
                            App.startCameraService(cameraServiceRestart, 2);
                            DestroyProgressBar();
                            LogUtil.editCameraNameInfo(" 1. StartFTP() with type " + mSettings.model_select);
                        }
                    });

                } else  {

                    // The license summary starts from LicenseObj.lastGetKeyStr and is replaced by
                    // the selected license's key once its bound name is updated; if that throws,
                    // the old name inside lastGetKeyStr is replaced by the new one.
                    String s = LicenseObj.lastGetKeyStr;
                    try {
                        if (LicenseBindManager.selectedLicense != null) {
                            LicenseBindManager.selectedLicense.bindCameraName=to;
                            s = LicenseBindManager.selectedLicense.getKey();
                        }
                    } catch (Exception e) {
                        XLog.logINFOToFile("selectedLicense == null", e.getMessage());
                        if (!TextUtils.isEmpty(LicenseObj.lastGetKeyStr)) {
                            s =  LicenseObj.lastGetKeyStr.replace(from, to);
                        }
                    }
                    final String mSummary = s;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cameraNameList = (MyEditTextPreference) getPreferenceManager().findPreference("ftp_dir");
                            cameraNameList.setSummary(to);
                            MyListPreference licenseList = (MyListPreference) getPreferenceManager().findPreference("license_select");

                            licenseList.setSummary(mSummary);
                            // The new name is stored only after the server confirms the rename,
                            // then recording is restarted with it.
                            mPrefs.edit().putString("ftp_dir", to).commit();
                            XLog.logINFOToFile("!!restart_camera -- editFolderNameOnServer","CameraRestartType.restartService");
                            Intent service = App.createCameraServiceIntent();
                            service.setAction("dhq.cloudcamera.record.restart");
                            App.startCameraService(service, 3);
                            DestroyProgressBar();
                        }
                    });
                }


            }
        }).start();
    }


    /**
     * Replaces any current spinner with a new non-cancelable one, so the user cannot close it and
     * only DestroyProgressBar removes it.
     */
    public void ShowProgressBar(String title, int icon, String message) {
        DestroyProgressBar();
        popMessageHandler = new ProgressDialog(this,
                ProgressDialog.THEME_HOLO_LIGHT);
        popMessageHandler.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        popMessageHandler.setMessage(message);
        popMessageHandler.setCancelable(false);
        popMessageHandler.show();
    }

    /**
     * Created during construction on the main thread, so every message runs there. Code 0 follows
     * a settings load and rebuilds lists, summaries and motion defaults; codes 1 and 11 only
     * refresh checkboxes and the audio layout; code 12 shows the reboot tip.
     */
    private final Handler settingsHandler = new Handler(new Handler.Callback() {
        @Override public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    case 0:
                    SharedPreferences.Editor editor = mPrefs.edit();
                    String model_select_temp=mPrefs.getString("model_select", "0");
                    if (model_select_temp.isEmpty()||model_select_temp.equals("null"))model_select_temp="0";
                    // The stored mode must be numeric; empty or "null" means "0".
                    int model_select = Integer.parseInt(model_select_temp);

                    ListPreference listPreference= (ListPreference) getPreferenceManager().findPreference("camera_Frequency");
                    ListPreference listCameraResolution = (ListPreference) getPreferenceManager().findPreference("camera_Resolution");
                    if (model_select==1) {
                        if (listPreference != null) {
                            listPreference.setDialogTitle(getString(R.string.Select_image_upload_frequency));
                            listPreference.setTitle(getString(R.string.Image_Upload_Frequency));
                        }
                        if (listCameraResolution != null) {
                            listCameraResolution.setDialogTitle(getString(R.string.Select_image_resolution));
                            listCameraResolution.setTitle(getString(R.string.Image_Resolution));
                        }

                        if (modeList != null) {
                            modeList.setSummary(getString(R.string.Image_recording) + " ");
                        }
                        // Image refresh interval defaults to 3000 when the stored text is missing
                        // or empty.
                        String camera_refresh = mPrefs.getString("cam_refreshII", "3000");

                        int refreshDuration = 3000;
                        if(!StringUtil.strIs_NULLSTR_NUll_Empty(camera_refresh)){
                            refreshDuration =  Integer.parseInt(camera_refresh);
                        }
                        // The frequency list shows only the suffix of the option table starting at
                        // the current interval's position. Example: an interval found at index 2
                        // of a six-item table offers items 2 to 5; an unmatched interval starts at
                        // index 4.
                        int texit=getSubNum(CommonParams.image_fre_value, refreshDuration);
                        String[] subFRE = getSubArr(CommonParams.image_fre, texit);
                        String[] subFRE_VALUE=getSubArr(CommonParams.image_fre_str__value, texit);
                        if (listPreference != null) {
                            listPreference.setEntries(subFRE);
                            listPreference.setEntryValues(subFRE_VALUE);
                        }


                        // Resolution choices likewise start at the position of the stored custom
                        // image width, default 320.
                        int imagewidth=mPrefs.getInt("picture_size_custom_w_int",  320);
                        int texitW=getSubNum(CommonParams.image_res_value, imagewidth);
                        String[] combineArr = getSubArr(CommonParams.image_res,texitW);
                        String[] combineArr_VALUE=getSubArr(CommonParams.image_res_str__value,texitW);

                        if (listCameraResolution != null) {
                            listCameraResolution.setEntries(combineArr);
                            listCameraResolution.setEntryValues(combineArr_VALUE);
                        }
                    } else { // default to use video
                        if (listCameraResolution != null) {
                            listCameraResolution.setDialogTitle(getString(R.string.Select_video_resolution));
                            listCameraResolution.setTitle(getString(R.string.Video_Resolution));
                        }
                        if (listPreference != null) {
                            listPreference.setTitle(getString(R.string.Video_Frame_Rate));
                            listPreference.setDialogTitle(getString(R.string.Select_video_frame_rate));
                        }
                        if (modeList != null) {
                            modeList.setSummary(getString(R.string.Video_recording) + " ");
                        }
                        // Video frame-rate interval defaults to 1000 when the stored text is
                        // missing or empty.
                        String camera_refresh = mPrefs.getString("cam_refresh", "1000");

                        int refreshDuration = 1000;
                        if(!StringUtil.strIs_NULLSTR_NUll_Empty(camera_refresh)){
                            refreshDuration =  Integer.parseInt(camera_refresh);
                        }
                        int texit=getSubNum(CommonParams.video_fre_value, refreshDuration);
                        String[] subARR = getSubArr(CommonParams.video_fre, texit);
                        String[] subARR_value=getSubArr(CommonParams.video_fre_str_value, texit);
                        if (listPreference != null) {
                            listPreference.setEntries(subARR);
                            listPreference.setEntryValues(subARR_value);
                        }


                        // Video resolution choices start at the position of the stored custom
                        // video width, default 320.
                        int videoWith=mPrefs.getInt("video_size_custom_w", 320);
                        int texitW=getSubNum(CommonParams.video_res_value, videoWith);
                        String[] combineArr = getSubArr(CommonParams.video_res,texitW);
                        String[] combineArr_VALUE=getSubArr(CommonParams.video_res_str_value,texitW);
                        if (listCameraResolution != null) {
                            listCameraResolution.setEntries(combineArr);
                            listCameraResolution.setEntryValues(combineArr_VALUE);
                        }
                    }
                    if (model_select==1){

                        // The image frequency summary comes from "mSelect_FrequencyII" with a
                        // default of 1000; getSubNum returns 4 when the value is not in the table.
                        int img_fre=mPrefs.getInt("mSelect_FrequencyII",1000);
                        int exit=getSubNum(CommonParams.image_fre_value, img_fre);

                        if (listPreference != null) {
                            if (exit==-1){exit=4;}
                            listPreference.setSummary(CommonParams.image_fre[exit]);
                        }
                        // Resolution summaries use the stored width to find the label and may add
                        // the unsupported-size note through showResolutionSummary.
                        int widthRES= mPrefs.getInt("mSelectImageW", 320);
                        int p=getSubNum(CommonParams.image_res_value, widthRES);
                        showResolutionSummary(listCameraResolution,false,p);
                    }
                    if (model_select==0){
                        int img_fre=mPrefs.getInt("mSelect_Frequency",1000);
                        int exit=getSubNum(CommonParams.video_fre_value, img_fre);
                        if (listPreference != null) {
                            listPreference.setSummary(CommonParams.video_fre[exit]);
                        }

                        int widthRES=  mPrefs.getInt("mSelectVideoW", 320);
                        int p=getSubNum(CommonParams.video_res_value, widthRES);
                        showResolutionSummary(listCameraResolution,true,p);
                    }

                    editor.commit();

                        // Motion defaults for the current mode are written once per mode, or again
                        // after a license switch: "0" when the license has motion on, "2"
                        // otherwise.
                        if (mSettings.model_select==0) {
                            SharedPreferences webcamsetting = AppBase.getInstance().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE);
                            if (webcamsetting.getBoolean("firstCompareVideodetectToServer",true)
                                    ||shouldResetMotion
                            ){
                                // An exception here, such as no selected license, skips the
                                // commit, so the first-compare flag stays set and the defaults are
                                // tried again on the next load.
                                try {
                                    SharedPreferences.Editor ed = webcamsetting.edit();
                                    if (LicenseBindManager.selectedLicense.isMotionOn_video ) {
                                        ed.putString("motion_record_set", "0");
                                        ed.putString("motion_record_set_noAudio", "0");
                                    } else {
                                        ed.putString("motion_record_set", "2");
                                        ed.putString("motion_record_set_noAudio", "2");
                                    }
                                    ed.putBoolean("firstCompareVideodetectToServer", false);
                                    ed.commit();

                                }catch (Exception e0){
                                }
                            }
                        } else {
                            SharedPreferences webcamsetting = AppBase.getInstance().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE);
                            if (webcamsetting.getBoolean("firstCompareImagedetectToServer",true)
                                    ||shouldResetMotion){
                                try {
                                    SharedPreferences.Editor ed = webcamsetting.edit();
                                    if (LicenseBindManager.selectedLicense.isMotionOn_img) {
                                        ed.putString("motion_record_set", "0");
                                        ed.putString("motion_record_set_noAudio", "0");
                                    } else {
                                        ed.putString("motion_record_set", "2");
                                        ed.putString("motion_record_set_noAudio", "2");
                                    }
                                    ed.putBoolean("firstCompareImagedetectToServer", false);
                                    ed.commit();

                                }catch (Exception e0){
                                }
                            }
                        }

                        Preference focuspreference = (Preference) findPreference("license_select");
                        if (LicenseBindManager.selectedLicense!=null) {
                            focuspreference.setSummary(LicenseBindManager.selectedLicense.getKey());
                        }

                        // Refreshes every checkbox from storage and resets the audio layout for
                        // the current mode before dismissing the spinner.
                        refreshAudioDetectionUI(""+mSettings.model_select);
                        refreshAudioUI();
                        refreshAutorunUi();
                        refreshKeepOnUi();
                        refreshNoAudioUi();
                        refreshNoSendAudioUi();
                        refreshWebRtcUi();
                        refreshAudioEffects();

                        DestroyProgressBar();


                        break;
                    case 11:
                        refreshAudioDetectionUI(""+mSettings.model_select);
                        refreshAudioUI();
                        refreshAutorunUi();
                        refreshKeepOnUi();
                        refreshNoAudioUi();
                        refreshNoSendAudioUi();
                        refreshWebRtcUi();
                        refreshAudioEffects();
                        DestroyProgressBar();
                        break;

                    case 1:
                        refreshAudioDetectionUI(""+mSettings.model_select);
                        refreshAudioUI();
                        refreshAutorunUi();
                        refreshKeepOnUi();
                        refreshNoAudioUi();
                        refreshNoSendAudioUi();
                        refreshWebRtcUi();
                        refreshAudioEffects();
                        DestroyProgressBar();
                        break;
                    case 12:
                        AlertDialog ad=new AlertDialog.Builder(SettingsActivity.this)
                                .setTitle(getString(R.string.Tip_text))
                                .setMessage(getString(R.string.recording_after_rebooting_tip))
                                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        return;
                                    }
                                }).create();
                        ad.show();
                        break;
                }
            // Returning false lets the Handler's own handleMessage also run after this callback.
            return false;
        }
    });



    /**
     * Linear search for the first index whose value equals the given one. Example: searching 1000
     * in {500, 1000, 3000} returns 1; a value not present returns 4, so tables used with it need
     * more than four entries.
     */
    private int getSubNum(int[] intArr,int from){
        int c=0;
        while (c<intArr.length&& from!=intArr[c])c++;
        if(c==intArr.length){
            return 4;
        }
        return c;

    }

    /**
     * Copies the array from the given index to its end. Example: a six-item array from index 4
     * yields items 4 and 5; an index equal to the length yields an empty array, and a larger index
     * makes the array size negative and throws.
     */
    private String[]getSubArr(String[] str,int from){
        int e=str.length-from;
        String[] sub=new String[e];
        for (int a=0;a<e;a++){
            sub[a]=str[from];
            from++;
        }
        return sub;
    }
    /**
     * Sets the checkbox from storage with a default of false; a removed checkbox reference may
     * still exist and is updated anyway.
     */
    private void refreshAutorunUi(){
        boolean bR =mPrefs.getBoolean("support_autorun", false);
        if (cb_support_autorun!=null)cb_support_autorun.setChecked(bR);
    }

    /**
     * Reads "support_keepOn", the key written by the keep-screen listener, not the checkbox's own
     * key.
     */
    private void refreshKeepOnUi(){
        boolean bR =mPrefs.getBoolean("support_keepOn", false);
        if (cb_support_keepScreen!=null)cb_support_keepScreen.setChecked(bR);
    }
    
    private void refreshNoAudioUi(){
        boolean bR =mPrefs.getBoolean("need_record_audio", true);
        if (cb_record_need_audio !=null)cb_record_need_audio.setChecked(bR);

    }

    private void refreshNoSendAudioUi(){
        boolean bR =mPrefs.getBoolean("need_send_audio", true);
        if (cb_webRTC_send_audio !=null)cb_webRTC_send_audio.setChecked(bR);

    }

    
    /**
     * All three live-view options default to on when their keys are missing.
     */
    private void refreshWebRtcUi(){
        boolean bR =mPrefs.getBoolean("support_webrtc", true);
        if (cb_support_webrtc !=null)cb_support_webrtc.setChecked(bR);

        boolean bR2 =mPrefs.getBoolean("support_webrtc_2way", true);
        if (cb_support_webrtc_2way !=null)cb_support_webrtc_2way.setChecked(bR2);

        boolean bR3 =mPrefs.getBoolean("support_webrtc_history", true);
        if (cb_support_webrtc_history !=null)cb_support_webrtc_history.setChecked(bR3);
    }
    
    /**
     * Defaults match the group rule: automatic on and both manual options off.
     */
    private void refreshAudioEffects(){
        boolean bR =mPrefs.getBoolean("auto_adjust_audioEffects", true);
        if (cb_auto_adjust_audioEffects !=null)
            cb_auto_adjust_audioEffects.setChecked(bR);

        boolean bR2 =mPrefs.getBoolean("adjust_audioNoise", false);
        if (cb_adjust_audioNoise !=null)
            cb_adjust_audioNoise.setChecked(bR2);

        boolean bR3 =mPrefs.getBoolean("adjust_audioEcho", false);
        if (cb_adjust_audioEcho !=null)
            cb_adjust_audioEcho.setChecked(bR3);
    }

    /**
     * Rearranges the "advance" group for a mode string. Video mode "0" with audio detection
     * supported shows the full detection list and hides the no-audio one, showing sound
     * sensitivity only when audio is recorded. Any other case hides both audio items and shows the
     * no-audio list, which is reset to "0" when the current value is above 2.
     */
    private void refreshAudioDetectionUI(String model_select_String){
        boolean include_audio=mPrefs.getBoolean("need_record_audio", true);

        if (mSettings.audioDetectSupport()&&model_select_String.equalsIgnoreCase("0") ){
            if (audio_value_preference!=null){
                if (include_audio) {
                    PreferenceGroup advance = (PreferenceGroup)findPreference("advance");
                    advance.addPreference(audio_value_preference);
                }else{
                    PreferenceGroup advance = (PreferenceGroup)findPreference("advance");
                    advance.removePreference(audio_value_preference);

                    // Without audio, a stored detection mode of "4" is changed to "0".
                    String detect=mPrefs.getString("motion_record_set","");
                    if ( detect.equalsIgnoreCase("4")){
                        if (preference_detect_set!=null) ((ListPreference)preference_detect_set).setValue("0");

                    }
                }
            }

            if (preference_detect_set!=null) {
                PreferenceGroup advance = (PreferenceGroup)findPreference("advance");
                advance.addPreference(preference_detect_set);
            }

            if (preference_detect_set_noAudio!=null) {
                PreferenceGroup advance = (PreferenceGroup)findPreference("advance");
                advance.removePreference(preference_detect_set_noAudio);
            }

        }else{
            if (mSettings.motionAndRecordValue()>2){
                mSettings.SavePreferSettings("motion_record_set_noAudio", "0");
            }
            if (audio_value_preference!=null) {
                PreferenceGroup advance = (PreferenceGroup)findPreference("advance");
                advance.removePreference(audio_value_preference);
            }
            if (preference_detect_set!=null) {
                PreferenceGroup advance = (PreferenceGroup)findPreference("advance");
                advance.removePreference(preference_detect_set);
            }
            if (preference_detect_set_noAudio!=null) {
                PreferenceGroup advance = (PreferenceGroup)findPreference("advance");
                advance.addPreference(preference_detect_set_noAudio);
            }
        }
        
        // The include-audio checkbox appears only in mode "0".
        if (model_select_String.equalsIgnoreCase("0") ){
            if (cb_record_need_audio!=null) {
                PreferenceGroup advance = (PreferenceGroup)findPreference("advance");
                advance.addPreference(cb_record_need_audio);
            }
        }else{
            if (cb_record_need_audio!=null) {
                PreferenceGroup advance = (PreferenceGroup)findPreference("advance");
                advance.removePreference(cb_record_need_audio);
            }
        }

    }
    
    
    
    /**
     * Both detection summaries come from mSettings.motionAndRecordValue(); the local variables
     * shadow the fields of the same names.
     */
    private void refreshAudioUI() {

       ListPreference preference_detect_set = (ListPreference) getPreferenceManager().findPreference("motion_record_set");
        if (preference_detect_set != null) {
            preference_detect_set.setDialogTitle(getString(R.string.Motion_Continuous_Recording));
            int setDetect = mSettings.motionAndRecordValue();
            if (setDetect == 0) {
                preference_detect_set.setSummary(getResources().getString(R.string.motionAndRecord_0));
            } else if (setDetect == 4) {
                preference_detect_set.setSummary(getResources().getString(R.string.motionAndRecord_4));
            } else if (setDetect == 3) {
                preference_detect_set.setSummary(getResources().getString(R.string.motionAndRecord_3));
            } else if (setDetect == 2) {
                preference_detect_set.setSummary(getResources().getString(R.string.motionAndRecord_2));
            } else {
                preference_detect_set.setSummary(getResources().getString(R.string.motionAndRecord_1));
            }
        }

        ListPreference preference_detect_set_noAudio = (ListPreference) getPreferenceManager().findPreference("motion_record_set_noAudio");
        if (preference_detect_set_noAudio !=null) {
            preference_detect_set_noAudio.setDialogTitle(getString(R.string.Motion_Recording));
            int setDetect =  mSettings.motionAndRecordValue();
            if (setDetect == 0) {
                preference_detect_set_noAudio.setSummary(getResources().getString(R.string.motionAndRecord_0));
            } else if (setDetect == 2) {
                preference_detect_set_noAudio.setSummary(getResources().getString(R.string.motionAndRecord_2_2));
            } else {
                preference_detect_set_noAudio.setSummary(getResources().getString(R.string.motionAndRecord_1));
            }
        }
        
    }

    /**
     * Counts as logged on only when both the stored login and password are non-empty.
     */
    protected boolean IsLogon() {
        if (mSettings.mFTPLogin.isEmpty() || mSettings.mFTPPassword.isEmpty())
            return false;

        return true;
    }

    /**
     * Wires the text links at the bottom: about, rating in the store app for this package,
     * introduction and sending logs. It also prepares the start banner, hidden until onResume
     * finds "shouldSetFirst" set.
     */
    private void addBottomActions() {
        TextView about = (TextView) findViewById(LocalResource.getInstance().GetIDID("login_aboutus"));
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, About.class);
                startActivity(intent);
            }
        });

        TextView rate = (TextView) findViewById(LocalResource.getInstance().GetIDID("rate"));
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                final Intent intenturi = new Intent(Intent.ACTION_VIEW, uri);
                // The new-task flag lets the store app open as its own task.
                intenturi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intenturi);
            }
        });
        TextView forgetMe = (TextView) findViewById(LocalResource.getInstance().GetIDID("myaccount_forgotme"));
        forgetMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppBase.getInstance().getApplicationContext(), Intro.class);
                startActivity(intent);
            }
        });
        TextView sendLogs = (TextView) findViewById(LocalResource.getInstance().GetIDID("myaccount_sendlogs"));

        sendLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClass(getApplicationContext(), SendMSG.class));
            }
        });


        startLayout = (LinearLayout) findViewById(R.id.footer_container_above);

        startLayout.setVisibility(View.INVISIBLE);
        startLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the first-start flag before leaving so the banner does not return, then
                // opens the camera screen and finishes this one.
                SharedPreferences.Editor editor = mSettings.getMSharedPrefs().edit();
                editor.putBoolean("shouldSetFirst", false);
                editor.commit();
                startLayout.setVisibility(View.INVISIBLE);
                Intent intent = Utils.GetDestActivityIntent("MobileWebCam");
                startActivity(intent);
                finish();
            }
        });
    }
    private LinearLayout startLayout = null;
    /**
     * Same action as the banner click, but writes the flag through a preferences file opened by
     * name.
     */
    public void gotoStart(View view) {
        SharedPreferences.Editor editor = getSharedPreferences("webcamsettings", Context.MODE_PRIVATE).edit();
        editor.putBoolean("shouldSetFirst", false);
        editor.commit();
        startLayout.setVisibility(View.INVISIBLE);
        Intent intent = Utils.GetDestActivityIntent("MobileWebCam");
        startActivity(intent);
        finish();
    }
    String oldString="";
    /**
     * Sends the folder rename without the backslash prefix that editFolderNameOnServer adds, and
     * stores the new name in "ftp_dir" in both outcomes. On failure it also posts message 1, which
     * refreshes the checkboxes and dismisses any spinner.
     */
    public void ensureFolderNameOnServer(final String from, final String to) {

        Thread webAsync = new Thread(new Runnable() {
            public void run() {
                FuncResult funcR = ApplicationBase.getInstance().apiUtil.NewEditFolder(from, to);
                oldString=from;
                if (!funcR.Result) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = funcR.Description;

                    settingsHandler.sendMessage(msg);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("ftp_dir", to);
                    editor.commit();
                } else {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("ftp_dir", to);
                    editor.commit();
                }
            }
        });
        webAsync.start();
    }
    /**
     * Shows a long centered toast only for non-empty text and only while the app is in the
     * foreground; errors while showing are printed and ignored.
     */
    public void showToastInCenter(String text){

        if (text!=null&&!text.isEmpty()) {
            if (!PackageUtil.isBackground(getApplicationContext())) {// only if fg
                try {
                    Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (Exception e0) {
                    e0.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a custom dialog about battery optimization unless the user has already asked not to
     * see it again. "Set" closes it and opens the standby settings, the close button only
     * dismisses, and the checkbox stores its state right away on every toggle.
     */
    private void showIgnorePowerDialog(){
        if (mSettings.support_showIgnorePower) return;
        View view = LayoutInflater.from(this).inflate(LocalResource.getInstance().GetLayoutID("view_content_other"), null);
        final CustomDialog customAd2 = new CustomDialog(this, view);

        final CheckBox chb = (CheckBox) view.findViewById(LocalResource.getInstance().GetIDID("chBsupportbkg"));
        chb.setText(R.string.notShowMSGAgain);

        TextView menuText = (TextView) view.findViewById(LocalResource.getInstance().GetIDID("menu_text"));
        menuText.setText(R.string.ignorepowercontent);
        TextView textView = ((TextView) view.findViewById(LocalResource.getInstance().GetIDID("recordingTip")));
        textView.setText(R.string.ignorepowertitle);

        Button button = (Button) view.findViewById(LocalResource.getInstance().GetIDID("recordingTipClose"));
        customAd2.show();
        Window window = customAd2.getWindow();
        if (window == null) return;
        window.setGravity(Gravity.CENTER);
        menuText.setWidth(this.getWindowManager().getDefaultDisplay().getWidth());
        final Button cancel = (Button) view.findViewById(LocalResource.getInstance().GetIDID("setBkgCancel"));
        cancel.setText(R.string.Set_text);

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                customAd2.dismiss();
                SettingsUtil.checkStandby(getApplicationContext(), getPackageName());
            }
        });

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                customAd2.dismiss();
            }
        });
        chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            boolean boxIsCheck = false;
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    boxIsCheck = true;
                    // Both branches change the settings button's label to OK and store the
                    // checkbox state, so unchecking again clears the stored choice.
                    cancel.setText(R.string.button_ok);

                    mSettings.SavePreferSettings("support_showIgnorePower",boxIsCheck);
                } else {
                    boxIsCheck = false;
                    cancel.setText(R.string.button_ok);
                    mSettings.SavePreferSettings("support_showIgnorePower",boxIsCheck);

                }
            }
        });

        customAd2.setCancelable(true);
    }

    /**
     * Wraps the whole text in one span with a fixed foreground color.
     */
    private SpannableString getColoredSpannedResolutionText(String text) {
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), 0, text.length(), 0);
        return ss;
    }

    /**
     * Returns true when the chosen resolution's area exceeds the camera's maximum. Example:
     * "1920x1080" (2073600) against a maximum of "1280x720" (921600) returns true. Empty inputs or
     * fewer than two parts return false, and non-numeric parts count as 0.
     */
    private boolean shouldResetSummaryColor(String summary, String previewSize) {
        boolean flag = false;
        if (!TextUtils.isEmpty(summary) && !TextUtils.isEmpty(previewSize)) {
            try {
                String[] summarySize = summary.toLowerCase().split("x");
                String[] currentSize = previewSize.toLowerCase().split("x");
                int[] summarySizeInt = convertStringArrayToIntArray(summarySize);
                int[] currentSizeInt = convertStringArrayToIntArray(currentSize);
                if (currentSizeInt.length >= 2 && summarySizeInt.length >= 2) {
                    int currentNum = currentSizeInt[0] * currentSizeInt[1];
                    int summaryNum = summarySizeInt[0] * summarySizeInt[1];
                    if (currentNum < summaryNum) {
                        flag = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * Parses each item, using 0 for anything that is not an integer, so a bad part never throws.
     */
    private int[] convertStringArrayToIntArray(String[] stringArray) {
        int[] intArray = new int[stringArray.length];
        for (int index = 0; index < stringArray.length; index++) {
            try {
                intArray[index] = Integer.parseInt(stringArray[index]);
            } catch (NumberFormatException e) {
                intArray[index] = 0;
            }
        }
        return intArray;
    }

    /**
     * Sets the resolution summary from the option table at index p and, when that size exceeds the
     * selected camera's maximum, appends a formatted note naming the rear or front camera and
     * switches to the alternate row layout. The preference passed in must not be null.
     */
    private void showResolutionSummary(ListPreference listCameraResolution, boolean isVideo, int p) {
        String camera_select = mPrefs.getString("camera_select", "0");
        if (camera_select.isEmpty()||camera_select.equals("null"))camera_select="0";
        int selectNum=Integer.parseInt(camera_select);
        String previewSize = "";
        String summary = "";
        if (isVideo) {
            previewSize = CameraUtils.getMaxPreviewSize(selectNum);
            summary = CommonParams.video_res[p];
        } else {
            previewSize = CameraUtils.getMaxImageSize(selectNum);
            summary = CommonParams.image_res[p];
        }
        if (shouldResetSummaryColor(summary, previewSize)) {
            String strCameraType = getString(R.string.invalidResolutionTip);
            // Camera index 0 is named rear; any other index is named front.
            String cameraTypeValue = selectNum==0?"rear":"front";
            String s = String.format(strCameraType, cameraTypeValue, previewSize);
            summary = summary + ", " + s;
            listCameraResolution.setLayoutResource(R.layout.my_preference3_2);
        } else {
            listCameraResolution.setLayoutResource(R.layout.my_preference3);
        }
        listCameraResolution.setSummary(summary);
    }

    /**
     * Fills the bottom links with localized text; views missing from the layout are skipped.
     */
    private void initializeStaticTexts() {
        TextView tutorialText = (TextView) findViewById(R.id.goWatchTutorial);
        if (tutorialText != null) {
            tutorialText.setText(R.string.watch_tutorial_video);
        }
        TextView subscribeText = (TextView) findViewById(R.id.viewer_subscribe);
        if (subscribeText != null) {
            subscribeText.setText(R.string.buy_camera);
        }
        TextView aboutText = (TextView) findViewById(R.id.login_aboutus);
        if (aboutText != null) {
            aboutText.setText(R.string.cameraprev_about);
        }
        TextView rateText = (TextView) findViewById(R.id.rate);
        if (rateText != null) {
            rateText.setText(R.string.Feedback_text);
        }
        TextView introText = (TextView) findViewById(R.id.myaccount_forgotme);
        if (introText != null) {
            introText.setText(R.string.introduction_text);
        }
        TextView supportText = (TextView) findViewById(R.id.myaccount_sendlogs);
        if (supportText != null) {
            supportText.setText(R.string.support_text);
        }
    }

    /**
     * Sets localized titles, summaries and entry arrays for every preference by key. Several lists
     * start with the camera-select arrays as entries; message 0 later replaces the frequency and
     * resolution entries for the current mode.
     */
    private void initializePreferenceTexts() {
        setTitleForCategory("basic", R.string.Category_basic);
        setTitleForCategory("advance", R.string.Category_Advanced);
        setTitleForCategory("audioEffects", R.string.Category_noise);
        setPreferenceTitleAndSummary("ftp_dir", R.string.Preference_cam_name, R.string.Preference_cam_name_des);
        setListPreferenceWithArrays("camera_select", R.string.Preference_cam_select, R.string.Preference_cam_select_des,
                R.string.Preference_cam_select_dialog, R.array.entries_list_cameraSelect,
                R.array.entryvalues_list_cameraSelect);
        setListPreferenceWithArrays("license_select", R.string.Preference_license_select, 0,
                R.string.Preference_license_select_dialog, R.array.entries_list_cameraSelect,
                R.array.entryvalues_list_cameraSelect);
        setListPreferenceWithArrays("model_select", R.string.Preference_cam_mode, R.string.Preference_cam_mode_des,
                R.string.Preference_cam_mode_dialog, R.array.entries_list_cameraModelSelect,
                R.array.entryvalues_list_cameraModelSelect);
        setListPreferenceWithArrays("camera_Resolution", R.string.Preference_cam_resolution,
                R.string.Preference_cam_resolution_des, R.string.Preference_cam_resolution_dialog,
                R.array.entries_list_cameraSelect, R.array.entryvalues_list_cameraSelect);
        setListPreferenceWithArrays("camera_Frequency", R.string.Preference_cam_frequency,
                R.string.Preference_cam_frequency_des, R.string.Preference_cam_frequency_dialog,
                R.array.entries_list_cameraSelect, R.array.entryvalues_list_cameraSelect);
        setListPreferenceWithArrays("motion_record_set", R.string.Preference_cam_motion,
                R.string.Preference_cam_Motion_des, 0, R.array.entries_list_motionandrecord,
                R.array.entries_list_motionandrecordvalue);
        setListPreferenceWithArrays("motion_record_set_noAudio", R.string.Preference_cam_motion_noAudio,
                R.string.Preference_cam_Motion_noAudio_des, 0, R.array.entries_list_motionandrecord_noAudio,
                R.array.entries_list_motionandrecordvalue_noAudio);
        setPreferenceTitleAndSummary("motion_value", R.string.Preference_cam_Sensitive,
                R.string.Preference_cam_Sensitive_des);
        setPreferenceTitleAndSummary("audio_value", R.string.Preference_cam_Sensitive_audio,
                R.string.Preference_cam_Sensitive_audio_des);
        setPreferenceTitleAndSummary("notify_set", R.string.notifysettings, R.string.notify_des2);
        setPreferenceTitleAndSummary("preview_rotate", R.string.BatteryOptimization, R.string.BatOpShouldToOff);
        setPreferenceTitleAndSummary("need_record_audio", R.string.Preference_cam_include_audio,
                R.string.Preference_cam_include_audio_des);
        setPreferenceTitleAndSummary("support_autorun", R.string.Preference_cam_Reboot_start,
                R.string.Preference_cam_Reboot_start_des);
        setPreferenceTitleAndSummary("support_keepScreenOn", R.string.Preference_cam_keep_on,
                R.string.Preference_cam_keep_on_des);
        setPreferenceTitleAndSummary("support_webrtc", R.string.Preference_cam_live_on,
                R.string.Preference_cam_live_on_des);
        setPreferenceTitleAndSummary("support_webrtc_2way", R.string.Preference_cam_call_on,
                R.string.Preference_cam_call_on_des);
        setPreferenceTitleAndSummary("need_send_audio", R.string.Preference_cam_call_with_audio,
                R.string.Preference_cam_call_with_audio_des);
        setPreferenceTitleAndSummary("support_webrtc_history", R.string.Preference_cam_local_record,
                R.string.Preference_cam_local_record_des);
        setPreferenceTitleAndSummary("support_set_property_remote", R.string.Preference_cam_control_remote,
                R.string.Preference_cam_control_remote_des);
        setPreferenceTitleAndSummary("setWaterParams", R.string.setWaterMarkTitle, R.string.setWaterMarkSummary);
        setPreferenceTitleAndSummary("auto_adjust_audioEffects", R.string.Preference_cam_noise_auto,
                R.string.Preference_cam_noise_auto_des);
        setPreferenceTitleAndSummary("adjust_audioNoise", R.string.Preference_cam_noise_reduce,
                R.string.Preference_cam_noise_reduce_des);
        setPreferenceTitleAndSummary("adjust_audioEcho", R.string.Preference_cam_noise_echo_cancel,
                R.string.Preference_cam_noise_echo_cancel_des);
    }

    /**
     * Missing categories are ignored.
     */
    private void setTitleForCategory(String key, int titleRes) {
        PreferenceCategory category = (PreferenceCategory) findPreference(key);
        if (category != null) {
            category.setTitle(titleRes);
        }
    }

    // a summary resource of 0 leaves the summary untouched
    private void setPreferenceTitleAndSummary(String key, int titleRes, int summaryRes) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setTitle(titleRes);
            if (summaryRes != 0) {
                preference.setSummary(summaryRes);
            }
        }
    }

    // summary and dialog title resources of 0 are skipped
    private void setListPreferenceWithArrays(String key, int titleRes, int summaryRes, int dialogTitleRes, int entriesRes, int entryValuesRes) {
        // Preferences passed here must be MyListPreference instances, since the cast would fail
        // for any other type; missing keys are ignored.
        MyListPreference listPreference = (MyListPreference) findPreference(key);
        if (listPreference != null) {
            listPreference.setTitle(titleRes);
            if (summaryRes != 0) {
                listPreference.setSummary(summaryRes);
            }
            if (dialogTitleRes != 0) {
                listPreference.setDialogTitle(dialogTitleRes);
            }
            listPreference.setEntries(getResources().getStringArray(entriesRes));
            listPreference.setEntryValues(getResources().getStringArray(entryValuesRes));
        }
    }

    // back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }

}
