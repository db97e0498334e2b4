package dhq.dialogfragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import dhq.Iface.DialogFragmentDataCallbackWithActions;
import dhq.common.util.LocalResource;
import dhq.data.MenuActionTypes;
import dhq.ui.R;

/**
 * Asks whether an account should be created for the Google or Apple account given in the
 * argument "userInfo". Continue hands confirmCreate to the host activity.
 */
public class ConfirmThirdSignupDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LocalResource.getInstance().GetLayoutID("dialog_fragment_confirmsignup_layout"));
        dialog.setCanceledOnTouchOutside(false);

        String userInfo = "";
        if (getArguments() != null && getArguments().getString("userInfo") != null) {
            userInfo = getArguments().getString("userInfo");
        }
        ((TextView) dialog.findViewById(LocalResource.getInstance().GetIDID("dialog_title"))).setText(LocalResource.getInstance().GetString("signIn_third_signup_confirm_title"));
        ((TextView) dialog.findViewById(LocalResource.getInstance().GetIDID("contentMSG"))).setText(LocalResource.getInstance().GetString("signIn_third_signup_confirm_content"));
        ((TextView) dialog.findViewById(LocalResource.getInstance().GetIDID("user_info"))).setText(userInfo);

        TextView ok = dialog.findViewById(LocalResource.getInstance().GetIDID("quitOK"));
        ok.setText(LocalResource.getInstance().GetString("signIn_third_signup_confirm_btn"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                if (getActivity() instanceof DialogFragmentDataCallbackWithActions) {
                    ((DialogFragmentDataCallbackWithActions) getActivity()).doAction(MenuActionTypes.confirmCreate, 0);
                }
            }
        });
        TextView cancel = dialog.findViewById(LocalResource.getInstance().GetIDID("quitCancel"));
        cancel.setText(LocalResource.getInstance().GetString("button_cancel"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return dialog;
    }
}
