/*
 * Shows a centered dialog with a transparent window background, built from the order_list layout,
 * with two service descriptions whose first twelve characters are bold. onAttach rejects any host
 * activity that does not implement DialogFragmentDataCallbackWithActions. onCreateDialog builds
 * the dialog and wires its close actions, and onResume sizes the window on each resume. The inner
 * clickable span opens terms or privacy pages in a browser, and showMessageDialog pops a separate
 * alert over the host activity.
 */
package dhq.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import dhq.Iface.DialogFragmentDataCallbackWithActions;
import dhq.common.ui.IconTextView;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;
import dhq.ui.R;

public class OrderInAppDialogFragment extends DialogFragment {

	@Override
	public void onAttach(@NonNull Context context) {
		// make sure the given activity implements DialogFragmentDataCallbackWithActions
		if (!(getActivity() instanceof DialogFragmentDataCallbackWithActions)) {
			// Throwing here stops the attach, so this fragment can only be shown from activities
			// that implement the callback interface.
			throw new IllegalStateException("DialogFragment of activity implements DialogFragmentDataCallback");
		}

		super.onAttach(context);
	}

	@Override
	public void onResume() {
		// Auto size the dialog based on it's parents size
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width  = Math.min(screenHeight, screenWidth);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// WRAP_CONTENT is a negative constant, so this test holds for any positive width and the
		// dialog ends up 85% of the shorter screen side: on a 1080 x 2340 screen, 1080 * 85 / 100
		// = 918 pixels; multiplying first keeps 85 / 100 from truncating to zero.
		if(params.width > params.height) {
			params.width = params.width * 85 / 100;
		}
		getDialog().getWindow().setAttributes(params);
		super.onResume();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(LocalResource.getInstance().GetLayoutID("order_list"));
		dialog.setCanceledOnTouchOutside(false);
		Window win =  dialog.getWindow();
		if(win!= null) {
			win.setGravity(Gravity.CENTER);
		}

		// The outer layout and the back icon both close the dialog, allowing state loss so a tap
		// after the host saved its state does not throw.
		LinearLayout cl1 = dialog.findViewById(LocalResource.getInstance().GetIDID("third_confirm_outer"));
		IconTextView cl2 = dialog.findViewById(LocalResource.getInstance().GetIDID("third_confirm_back"));
		cl2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});
		cl1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					dismissAllowingStateLoss();
			}
		});
		//Transparent the background of the dialog.
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}

		TextView tipView = dialog.findViewById(LocalResource.getInstance().GetIDID("select_service_tip"));
		String string1 = getString(LocalResource.getInstance().GetStringID("select_video_service"));
		SpannableString ss1 = new SpannableString(string1);
		// setSpan throws IndexOutOfBoundsException when the string is shorter than 12 characters,
		// so both service strings must be at least that long in every translation.
		ss1.setSpan(new StyleSpan(Typeface.BOLD), 0,
				12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tipView.setText(ss1);

		TextView tipView2 = dialog.findViewById(LocalResource.getInstance().GetIDID("select_service_tip2"));
		String string2 = getString(LocalResource.getInstance().GetStringID("select_image_service"));
		SpannableString ss2 = new SpannableString(string2);
		ss2.setSpan(new StyleSpan(Typeface.BOLD), 0,
				12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tipView2.setText(ss2);

		return dialog;
	}

	/**
	 * An inner, non-static class, so onClick can call the fragment's getString and startActivity;
	 * it works only while the fragment is attached.
	 */
	class MyClickableSpan extends ClickableSpan {
		private String toWhere;

		public MyClickableSpan(String to) {
			toWhere = to;
		}

		/**
		 * Only the underline is set; super is not called, so the text keeps its normal color
		 * rather than the link color.
		 */
		@Override public void updateDrawState(@NonNull TextPaint ds) {
			ds.setUnderlineText(true);
		}

		@Override public void onClick(View view) {
			// Matching is case-insensitive; the terms link joins the application URL base with a
			// relative path, the policy string is used as a full URI, and any other target does
			// nothing.
			if (toWhere.equalsIgnoreCase("terms")) {
				Uri uri = Uri.parse( ApplicationBase.getInstance().GetUrlBase() +
						getString(LocalResource.getInstance().GetStringID("API_terms")));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else if (toWhere.equalsIgnoreCase("policy")) {
				Uri uri = Uri.parse(getString(LocalResource.getInstance().GetStringID("API_privacy")));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
	}

	/**
	 * Builds an alert with a fixed title; both buttons have empty listeners, so either one just
	 * closes the alert. It needs an attached activity.
	 */
	public void showMessageDialog(String m) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle("CameraFTP Viewer");
		dialog.setMessage(m);
		dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.create().show();
	}

}
