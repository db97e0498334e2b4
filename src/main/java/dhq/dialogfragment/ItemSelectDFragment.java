/*
 * Shows a centered, untitled dialog from the layout_bind_license layout, with a title from the
 * fragment arguments and a close button. onAttach stores the context, and onCreateDialog uses it
 * to build the window and wire the close button. onResume resizes the window each time the
 * fragment resumes, and pausing the fragment dismisses it, so the dialog never outlives a trip to
 * the background.
 */
package dhq.dialogfragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import dhq.common.ui.IconTextView;
import dhq.common.util.LocalResource;
import dhq.ui.R;

public class ItemSelectDFragment extends DialogFragment {


    /**
     * Set in onAttach, which runs before onCreateDialog, so the close-button branch below normally
     * sees a non-null value.
     */
    Context      mContext;
    @Override
    public void onAttach(@NonNull Context context) {
        mContext = context;
        super.onAttach(context);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        // Auto size the dialog based on it's parents size
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The width is the shorter screen side, so the dialog fits in either orientation; on a
        // 1080 x 2340 screen it is 1080 pixels wide whatever the rotation.
        params.width  = Math.min(screenHeight, screenWidth);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on every pause means a resumed activity does not show this dialog again;
        // callers must show it anew.
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LocalResource.getInstance().GetLayoutID("layout_bind_license"));
        dialog.setCanceledOnTouchOutside(false);
        Window win =  dialog.getWindow();
        if(win!= null) {
            WindowManager.LayoutParams params = win.getAttributes();
            params.gravity = Gravity.CENTER;
            params.width = Math.min(params.width, params.height);
            win.setAttributes(params);
        }
        String accs = "Bind one License";
        // Any argument bundle replaces the default title with its "title" entry, so the default
        // text appears only when no arguments were set.
        Bundle args = getArguments();
        if(args != null) {
            accs = args.getString("title");
        }

        ((TextView) win.findViewById(LocalResource.getInstance().GetIDID("bindTitle"))).setText(accs);
        if(mContext!=null) {
            // Close button.
            IconTextView cb = win.findViewById(LocalResource.getInstance().GetIDID("closeBtn"));
            cb.setBackground(mContext.getDrawable(LocalResource.getInstance().GetDrawableID("bg_edittext_clickable2")));
            // View.setForeground exists only from API 23, so older devices get the background
            // without the ripple foreground.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cb.setForeground(mContext.getDrawable(LocalResource.getInstance().GetDrawableID("cus_ripple")));
            }
            cb.setText(LocalResource.getInstance().GetString("selectback"));
            cb.setVisibility(View.VISIBLE);
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Allowing state loss lets the button close the dialog even after the host has
                    // saved its state, where a plain dismiss would throw.
                    dismissAllowingStateLoss();
                }
            });
        }


        return dialog;
    }

    public interface DataCallbackWithActions {

    }
}
