/*
 * Periodic WorkManager job that only writes a heartbeat log line on each run. schedulePeriodicWork
 * enqueues it under one unique name, and cancelPeriodicWork removes that same name. Both static
 * methods need AppBase.onCreate to have run first, since they get WorkManager from the stored
 * application instance.
 */
package dhq.util;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import dhq.ui.AppBase;

import java.util.concurrent.TimeUnit;

public class APPLiveMsgWorker extends Worker {
    static final String HereMsgWorker_Tag = "ImHereTag";

    public APPLiveMsgWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Utils.log(HereMsgWorker_Tag, "-------------------App is live------------------------");

        return Result.success();
    }

    public static void schedulePeriodicWork(int minutes) {
        // WorkManager raises any interval below its 15-minute minimum to that minimum.
        PeriodicWorkRequest liveMsgWork = new PeriodicWorkRequest.Builder(APPLiveMsgWorker.class,
                minutes, TimeUnit.MINUTES)
                .build();

        // KEEP leaves an already queued job untouched, so calling again with a different minutes
        // value keeps the old interval until the job is cancelled.
        WorkManager.getInstance(AppBase.getAppBaseInstance())
                .enqueueUniquePeriodicWork(HereMsgWorker_Tag, ExistingPeriodicWorkPolicy.KEEP, liveMsgWork);
    }

    public static void cancelPeriodicWork() {
        WorkManager.getInstance(AppBase.getAppBaseInstance())
                .cancelUniqueWork(HereMsgWorker_Tag);
    }
}
