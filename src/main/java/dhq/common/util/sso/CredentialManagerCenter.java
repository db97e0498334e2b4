package dhq.common.util.sso;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import dhq.common.util.LocalResource;

/**
 * Google sign-in for Login and Signup over Play services' sign-in library: the Google account
 * signed in on this device gives the id token that the app's server checks. Without one the
 * caller is told (accountNotInGPS) and may start Google's own sign-in screen, after which the
 * caller asks again.
 */
public class CredentialManagerCenter {

    /**
     * The server application the id token is made for (its OAuth web client id).
     */
    public enum ApiSet {
        CameraFTP("cameraftp-server.apps.example");

        final String serverClientId;

        ApiSet(String serverClientId) {
            this.serverClientId = serverClientId;
        }
    }

    public interface SignInCallBack {
        void trySignIn(String signInTipMessage, String idToken, String confirmEmail);

        void hideProgressMessage();

        void showAlert(String message, boolean accountNotInGPS, boolean userCancelled, boolean userDisabledCredentialFeature);
    }

    private final Activity mActivity;
    private SignInCallBack mCallBack;

    public CredentialManagerCenter(Activity activity) {
        mActivity = activity;
    }

    public void setSignInCallBack(SignInCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Hands the id token of the signed-in Google account to trySignIn, or reports why there is
     * none. requireEmail: an account without an e-mail address is refused.
     */
    public void signInViaGoogle(ApiSet apiSet, boolean requireEmail) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (mCallBack == null) {
            return;
        }
        mCallBack.hideProgressMessage();
        if (account == null || account.isExpired() || TextUtils.isEmpty(account.getIdToken())
                || (requireEmail && TextUtils.isEmpty(account.getEmail()))) {
            mCallBack.showAlert(LocalResource.getInstance().GetString("signIn_third_issue_content1"), true, false, false);
            return;
        }
        mCallBack.trySignIn(LocalResource.getInstance().GetString("login_logon_tip"), account.getIdToken(), account.getEmail());
    }

    /**
     * Opens Google's sign-in screen; the result comes to the activity's onActivityResult with the
     * given request code.
     */
    public static void startGoogleSignUp(Activity activity, int requestCode) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(ApiSet.CameraFTP.serverClientId)
                .requestEmail()
                .build();
        Intent intent = GoogleSignIn.getClient(activity, options).getSignInIntent();
        activity.startActivityForResult(intent, requestCode);
    }
}
