/*
 * Runs as a WorkManager background job that asks a server, once, whether a rating check applies,
 * and remembers a positive answer. It reads two flags from the "webcamsettings" preferences and
 * skips the request if rating UI is off or a positive answer is already stored. Otherwise it sends
 * the app version and stores true when the reply's value is true.
 */
package dhq.work;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import dhq.common.api.APICheckComment;
import dhq.common.data.FuncResult;
import dhq.common.util.ApplicationBase;
import dhq.common.util.PackageUtil;
import dhq.common.util.xlog.XLog;
import dhq.data.CommonParams;

public class RatingCheckWorker extends Worker {
    public RatingCheckWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean ratingwascheckedSp;
        SharedPreferences sp = ApplicationBase.getInstance().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE);

        // A missing key defaults to showing the rating UI, so a fresh install goes on to the
        // request.
        boolean showStarRating = sp.getBoolean(CommonParams.ShowRatingUI_spKey, true);

        boolean commentchecked = sp.getBoolean(CommonParams.RatingLastCheckValue_spKey, false);
        if (!showStarRating || commentchecked)
            return Result.success();

        // Version name and code are joined with a dot, so "2.1" and 15 give "2.1.15".
        APICheckComment apiCheckComment = new APICheckComment(PackageUtil.getVersion() + "." + PackageUtil.getVersionCode());
        FuncResult funcResult = apiCheckComment.StartRequest();
        // A failed request returns failure and leaves the stored flag unset.
        if (!funcResult.Result)
            return Result.failure();

        ratingwascheckedSp = (boolean) (funcResult.ObjValue);

        if (ratingwascheckedSp) {
            XLog.logINFOToFile("Rating worker === ", ratingwascheckedSp + "");
            // commit writes synchronously before returning, and once this is true the early return
            // above skips every later request.
            sp.edit().putBoolean(CommonParams.RatingLastCheckValue_spKey, true).commit();
            return Result.success();
        } else {
            return Result.success();
        }
    }
}
