package dhq.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import dhq.common.util.LocalResource;

/**
 * The audio-detection dialog of AudioDetectActivity: shows the sound sensitivity and closes its
 * host when dismissed.
 */
public class AudioDetectDFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(LocalResource.getInstance().GetString("Preference_cam_Sensitive_audio"))
                .setMessage(LocalResource.getInstance().GetString("Preference_cam_Sensitive_audio_des"))
                .setPositiveButton(LocalResource.getInstance().GetString("button_ok"), null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Implemented by the host activity.
     */
    public interface DataCallbackWithActions {
    }
}
