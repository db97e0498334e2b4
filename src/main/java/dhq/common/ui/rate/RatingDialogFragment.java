/*
 * Shows a bottom-anchored dialog that collects a star rating, a comment, a publish flag, a name
 * and a website, and posts them through APIPostRating on a background AsyncTask. A previous
 * submission arrives in the arguments as one string joined by linkStr. It pre-fills the form, and
 * refreshSubmitState disables the submit button while every field still matches it. On a confirmed
 * success the dialog cancels WorkManager work tagged mTaskTag and hands the rating and a newly
 * joined string to the host activity, which must implement the nested callback interface. The
 * click handlers and the background task share mRateNum and isDoingInBack.
 */
package dhq.common.ui.rate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.fragment.app.DialogFragment;
import androidx.work.WorkManager;

import com.google.android.material.snackbar.Snackbar;

import dhq.common.api.APIPostRating;
import dhq.common.data.FuncResult;
import dhq.common.ui.IconTextView;
import dhq.common.ui.LoadingInfo;
import dhq.common.ui.R;
import dhq.common.util.LocalResource;

public class RatingDialogFragment extends DialogFragment {

    private Context mContext;
    /**
     * Rating that will be submitted; stays 0 until the bar reports a value, and the submit handler
     * refuses anything below 1.
     */
    private float mRateNum =0;
    private String mTaskTag;
    /**
     * Host activity cast in onAttach; only the success path of a submit calls it.
     */
    private RatingDialogFragment.DialogFragmentRateCallbackWithActions dataCallback;
    /**
     * Submit task from the most recent click; the close button, the cancel confirmation and
     * onCancel inspect it.
     */
    AsyncTask<Void, String, FuncResult<Boolean>> mAsyncTask;

    /**
     * True while the network request runs; the close button reads it to choose between confirming
     * and dismissing.
     */
    private boolean isDoingInBack = false;
    /**
     * Separator between the five fields of a stored submission, in the order stars, name, website,
     * publish flag, comment.
     */
    final String linkStr = "-_###_-";

    /**
     * Field values of the previous submission; all empty means none was passed, which keeps the
     * button labelled and enabled as for a first rating.
     */
    private String starNum_old="";
    private String contentStr_old ="";
    private String ifPublishStr_old ="";
    private String yourName_old="";
    private String webaddress_old="";

    /**
     * Public no-argument constructor, which the fragment framework needs to re-create the
     * fragment; settings come through getArguments instead.
     */
    public RatingDialogFragment() {

    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement the callback interface, so attaching to any other
        // activity fails at once rather than when a submit later succeeds.
        if (!(getActivity() instanceof DialogFragmentRateCallbackWithActions)) {
            throw new IllegalStateException("DialogFragment of activity implements " +
                    "DialogFragmentDataCallback");
        }
        mContext = context;
        isDoingInBack = false;
        dataCallback = (DialogFragmentRateCallbackWithActions) getActivity();
        super.onAttach(context);
    }

    /**
     * Runs on every resume, so it overrides the MATCH_PARENT width set in onCreateDialog each time
     * the dialog comes back.
     */
    @Override
    public void onResume() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        android.view.WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();  //获取对话框当前的参数值
        // Width is the shorter screen side: on 1080x2340 portrait it is the full 1080, and on
        // 2340x1080 landscape it is 1080 instead of stretching across.
        p.width =Math.min(screenHeight, screenWidth);
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) p);

        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog mDialog = new Dialog(getActivity(), R.style.BottomDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.rate_view);
        // Touching outside does nothing, so closing goes through the close button or the back key,
        // which reaches onCancel.
        mDialog.setCanceledOnTouchOutside(false);

        Window w = mDialog.getWindow();
        if (w != null) {
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            w.setAttributes(lp);
        }

        // Default name, replaced by the argument when arguments exist even if that argument is
        // null; the empty check below falls back to the same resource.
        String appName = dhq.common.util.LocalResource.getInstance().GetString("this_APP");
        String hasShowedStr="";
        boolean goInnerRate=false;
        Bundle b = getArguments();
        if(b!=null) {
            appName = b.getString("appName");
            mTaskTag = b.getString("mTaskTag");
            hasShowedStr=b.getString("hasShowedStr");
            goInnerRate=b.getBoolean("goInnerRate");
        }

        // Stays null when no history was passed, which skips the pre-fill below.
        String[] arrayRatingHistory = null;
        if(!TextUtils.isEmpty(hasShowedStr)) {
            arrayRatingHistory = hasShowedStr.split(linkStr);
        }

        final LoadingInfo loading = (LoadingInfo) mDialog.findViewById(R.id.rating_loading);

        TextView ti = (TextView) w.findViewById(R.id.description);
        if(!TextUtils.isEmpty(appName)){
            ti.setText(String.format(getString(R.string.commentContent), appName));
        }
        else{
            ti.setText(String.format(getString(R.string.commentContent), LocalResource.getInstance().GetString("this_APP")));
        }

        // The close button is set up only when onAttach has stored a context.
        if (mContext != null) {
            IconTextView backBtn = (IconTextView) w.findViewById(R.id.closeBtn);
            backBtn.setBackground(mContext.getDrawable(LocalResource.getInstance().GetDrawableID("bg_edittext_clickable2")));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                backBtn.setForeground(mContext.getDrawable(LocalResource.getInstance().GetDrawableID("cus_ripple")));
            }
            backBtn.setText(LocalResource.getInstance().GetString("selectback"));

            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While a request runs, closing asks for confirmation first; showMessageDialog
                    // then cancels the task and dismisses.
                    if(mAsyncTask!=null && isDoingInBack){
                        showMessageDialog(getString(R.string.cancelFeedBackMsg));
                    }
                    else {
                        dismissAllowingStateLoss();
                    }
                }
            });
        }

        final AppCompatRatingBar bar = (AppCompatRatingBar) w.findViewById(R.id.rateBar);
        final TextView rateResult = (TextView)w.findViewById(R.id.rateResult);
        bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
        {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
            {

                // A user can drag the bar to zero; it is clamped to one star, e.g. a drag to 0.5
                // stores 1.0 and shows "1.0 ★". The setRating call re-enters this listener with
                // fromUser false and sets the same 1.0.
                if(fromUser && rating < 1.0f)
                {

                    mRateNum = 1.0f;
                    bar.setRating(mRateNum);
                }
                else
                {
                    mRateNum=rating;
                }

                // The rating also counts toward whether the form differs from the stored
                // submission.
                rateResult.setText(mRateNum+" ★");
                refreshSubmitState(w);

            }
        });
        final Button butn = (Button)w.findViewById(R.id.sendMsg);
        final EditText msgTX = (EditText)w.findViewById(R.id.contentMSG);
        final AppCompatCheckBox ifPublish = (AppCompatCheckBox)w.findViewById(R.id.checkbox);
        final EditText yourWebsite = (EditText) w.findViewById(R.id.website);
        final EditText userNick = (EditText)w.findViewById(R.id.username);

         // Only a history with exactly five parts is used; the trailing space added when joining
         // keeps the last part non-empty, so an empty comment still splits into five.
         if (arrayRatingHistory!=null &&arrayRatingHistory.length==5){
             starNum_old=arrayRatingHistory[0].trim();
             contentStr_old=arrayRatingHistory[4].trim();
             ifPublishStr_old=arrayRatingHistory[3].trim();
             yourName_old=arrayRatingHistory[1].trim();
             webaddress_old=arrayRatingHistory[2].trim();

             // The rating listener registered above receives this change with fromUser false, so
             // mRateNum and the star label take the stored value.
             bar.setRating(Float.parseFloat(starNum_old));
             msgTX.setText(contentStr_old);
             ifPublish.setChecked(ifPublishStr_old.equalsIgnoreCase("True"));
             yourWebsite.setText(webaddress_old);
             userNick.setText(yourName_old);
         }


        // Sets the button state once for the pre-filled values; the listeners below repeat it on
        // each later edit.
        refreshSubmitState(w);

        // Every editable input calls refreshSubmitState, so the button follows any difference from
        // the stored submission.
        ifPublish.setOnCheckedChangeListener(new AppCompatCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                refreshSubmitState(w);
            }
        });

        msgTX.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                refreshSubmitState(w);
            }
        });

        yourWebsite.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                refreshSubmitState(w);
            }
        });

        userNick.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                refreshSubmitState(w);
            }
        });

        // Copied into a final local so the click handler can pass the creation-time argument to
        // the host.
        final boolean finalGoInnerRate = goInnerRate;
        butn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A rating of zero means the user never touched the bar, so nothing is sent.
                if( mRateNum<1.0f)
                {
                    Snackbar.make(mDialog.findViewById(R.id.outer), getString(R.string.rate_it_firstly), Snackbar
                            .LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }
                // Values are read and trimmed once at click time; later edits do not affect a
                // request already started.
                String mAlias=userNick.getText().toString().trim();
                String mWebSiteURL=yourWebsite.getText().toString().trim();
                // The publish flag is written as "True" or "false"; the pre-fill and
                // refreshSubmitState compare it ignoring case.
                String ifPublished = ifPublish.isChecked()?"True":"false";
                String contentStr=msgTX.getText().toString().trim();

                final float rateNum = mRateNum;
                // Built in the same order the history is split. Example: 4.0, name "me", empty
                // website, published, comment "good" gives
                // "4.0-_###_-me-_###_--_###_-True-_###_-good ".
                final String rateStr= rateNum + linkStr+mAlias+linkStr+mWebSiteURL+linkStr+ifPublished+linkStr+contentStr+" ";

                // Each click creates a new task and overwrites mAsyncTask; the pool executor lets
                // tasks run alongside other AsyncTasks.
                mAsyncTask =new AsyncTask<Void, String, FuncResult<Boolean>>()
                {

                    @Override
                    protected void onPreExecute()
                    {

                        // Runs on the UI thread before the request starts; loading.hide in
                        // onPostExecute ends it.
                        loading.updateText(getString(R.string.submit_ing));
                        super.onPreExecute();
                    }

                    @Override
                    protected FuncResult<Boolean> doInBackground(Void... voids)
                    {
                        // Set on the worker thread and cleared right after the blocking request;
                        // onPostExecute clears it again on the UI thread.
                        isDoingInBack =true;

                        FuncResult<Boolean> rv = new APIPostRating(rateNum, mAlias,mWebSiteURL,ifPublished,contentStr).StartRequest();
                        isDoingInBack =false;

                        return rv;
                    }

                    @Override
                    protected void onProgressUpdate(String... values)
                    {

                        super.onProgressUpdate(values);
                    }

                    @Override
                    protected void onPostExecute(FuncResult<Boolean> funcResult)
                    {
                        // A null result is shown as a generic server error; a result that failed
                        // or returned false shows the server's Description.
                        if(funcResult ==null)
                        {
                            Snackbar.make(mDialog.findViewById(R.id.outer),  mContext.getString(R.string.some_server_error), Snackbar
                                    .LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else if(funcResult.Result)
                        {
                            // Result only says the call completed; ObjValue says whether the
                            // rating was accepted, and only then does the host hear of it.
                            if(funcResult.ObjValue)
                            {
                                Snackbar.make(mDialog.findViewById(R.id.outer), mContext.getString(R.string.Successfully_text), Snackbar
                                        .LENGTH_LONG)
                                        .setAction("Action", null).show();

                                // After a confirmed success, pending work under mTaskTag is
                                // cancelled. The host then gets the same joined string this dialog
                                // parses from "hasShowedStr". The strings come from mContext and
                                // the dismiss is skipped when the dialog was closed or the screen
                                // rotated while the request ran, since the fragment is no longer
                                // attached then.
                                if (isAdded())
                                    dismissAllowingStateLoss();
                                WorkManager.getInstance(mContext).cancelAllWorkByTag(mTaskTag);

                                // Passes the rating, the joined string and the goInnerRate
                                // argument read when the dialog was created.
                                dataCallback.showMsgToUser(rateNum,rateStr,finalGoInnerRate);


                            }
                            else {
                                // Completed call that was not accepted: the server's text is shown
                                // and the dialog stays open for another try.
                                Snackbar.make(mDialog.findViewById(R.id.outer), funcResult.Description, Snackbar
                                        .LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        }
                        else
                        {
                            Snackbar.make(mDialog.findViewById(R.id.outer), funcResult.Description, Snackbar
                                    .LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                        // Reached for every outcome except a cancelled task, since AsyncTask skips
                        // onPostExecute after cancel.
                        loading.hide();

                        isDoingInBack =false;
                        super.onPostExecute(funcResult);
                    }
                };
                mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        return mDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * A back press while a submit task exists and is not cancelled is absorbed here; only without
     * a running task does cancellation proceed.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        if(mAsyncTask ==null ||mAsyncTask.isCancelled()==true) {
            super.onCancel(dialog);
        }
    }
    /**
     * Confirmation shown from the close button while a submit runs; its title comes from the
     * app_name resource.
     */
    public void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dhq.common.util.LocalResource.getInstance().GetString("app_name"));
        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.rate_ok),  new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // OK interrupts the running task and closes the rating dialog; if the task already
                // finished or was cancelled, nothing happens.
                if(mAsyncTask!=null && !mAsyncTask.isCancelled()) {
                    mAsyncTask.cancel(true);
                    dismissAllowingStateLoss();
                }

            }
        });

        // The neutral button does nothing besides the alert closing, so the submit keeps running.
        builder.setNeutralButton(getString(R.string.rate_cancel),new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        });
        builder.create().show();
    }
    /**
     * Called from every input listener and once after pre-fill; it reads the current widget values
     * from the window, not from fields.
     */
    public void refreshSubmitState(Window w){
        String contentStr;
        final TextView ratedStr = (TextView) w.findViewById(R.id.ratedStr);
        final Button butn = (Button)w.findViewById(R.id.sendMsg);

        boolean itemsHasChg=false;
        boolean hasRatedBefore =false;

        String userNickStr = ((EditText) w.findViewById(R.id.username)).getText().toString().trim();
        String webSiteStr = ((EditText) w.findViewById(R.id.website)).getText().toString().trim();
        // Same "True"/"false" spelling as the submit handler, so it can match the stored flag.
        String ifPublishedStr = ((AppCompatCheckBox) w.findViewById(R.id.checkbox)).isChecked() ? "True" : "false";
        contentStr = ((EditText) w.findViewById(R.id.contentMSG)).getText().toString().trim();

        // Any non-empty stored value counts as an earlier submission.
        if(!TextUtils.isEmpty(starNum_old) || !TextUtils.isEmpty(contentStr_old) || !TextUtils.isEmpty(ifPublishStr_old)
                || !TextUtils.isEmpty(yourName_old) || !TextUtils.isEmpty(webaddress_old)){
            hasRatedBefore=true;
        }

        // Set when all five current values equal the stored ones ignoring case. The rating is
        // compared as text, so a stored "4.0" matches 4.0f, while a stored "4" does not match
        // "4.0".
        if(starNum_old.equalsIgnoreCase(""+mRateNum)
        && contentStr_old.equalsIgnoreCase(contentStr)
        && ifPublishStr_old.equalsIgnoreCase(ifPublishedStr)
        && yourName_old.equalsIgnoreCase(userNickStr)
        && webaddress_old.equalsIgnoreCase(webSiteStr)){
            itemsHasChg=true;
        }

        // With an earlier submission the button reads as an update.
        if(hasRatedBefore){
            butn.setText(getString(R.string.update_text));
        }

        // The button is disabled only when there is an earlier submission and nothing differs from
        // it; the ratedStr label is hidden in both branches.
        if(itemsHasChg && hasRatedBefore) {
            ratedStr.setVisibility(View.GONE);
            butn.setClickable(false);
            butn.setEnabled(false);
        }
        else{
            ratedStr.setVisibility(View.GONE);
            butn.setClickable(true);
            butn.setEnabled(true);
        }

    }

    /**
     * Host activities implement this to learn of an accepted rating; the string uses the same
     * separator layout that "hasShowedStr" expects.
     */
    public interface DialogFragmentRateCallbackWithActions {
        void showMsgToUser(float ratingNum, String contentStr, boolean goInnerRate);
    }

}
