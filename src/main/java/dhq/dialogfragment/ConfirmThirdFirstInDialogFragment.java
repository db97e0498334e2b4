package dhq.dialogfragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import dhq.common.util.LocalResource;
import dhq.ui.R;

/**
 * Shown on the camera screen the first time: tells which account the camera now belongs to
 * (userInfo, empty right after an account was created through Google or Apple).
 */
public class ConfirmThirdFirstInDialogFragment extends DialogFragment {

    public static String userInfo = "";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LocalResource.getInstance().GetLayoutID("dialog_fragment_firstin_layout"));
        dialog.setCanceledOnTouchOutside(false);

        ((TextView) dialog.findViewById(LocalResource.getInstance().GetIDID("dialog_title"))).setText(LocalResource.getInstance().GetString("newCreateConfirm_title"));
        ((TextView) dialog.findViewById(LocalResource.getInstance().GetIDID("contentMSG"))).setText(LocalResource.getInstance().GetString("newCreateConfirm"));
        ((TextView) dialog.findViewById(LocalResource.getInstance().GetIDID("user_info"))).setText(userInfo == null ? "" : userInfo);

        TextView ok = dialog.findViewById(LocalResource.getInstance().GetIDID("quitOK"));
        ok.setText(LocalResource.getInstance().GetString("button_ok"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return dialog;
    }
}
