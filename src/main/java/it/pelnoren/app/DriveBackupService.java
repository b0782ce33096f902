/*
 * Runs the scheduled backup job: each start submits AutoBackup.perform to a single background
 * thread and reports jobFinished on the main thread with perform's retry flag. current holds the
 * live job parameters, so a job already stopped or replaced is never finished twice.
 */
package it.pelnoren.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class DriveBackupService extends JobService {
    private ExecutorService executor;
    private Future<?> running;
    private volatile JobParameters current;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        current = parameters;
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        running = executor.submit(() -> {
            Context context = getApplicationContext();
            boolean retry = AutoBackup.perform(context);
            new Handler(Looper.getMainLooper()).post(() -> {
                // After onStopJob or onDestroy, current is null, so a late result is dropped
                // instead of finishing a job the system already ended.
                if (current == parameters) {
                    current = null;
                    jobFinished(parameters, retry);
                }
            });
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        current = null;
        if (running != null) {
            running.cancel(true);
        }
        // The job is rescheduled only if backups are still enabled.
        return AutoBackup.prefs(this).getBoolean("enabled", false);
    }

    @Override
    public void onDestroy() {
        current = null;
        if (executor != null) {
            executor.shutdownNow();
        }
        super.onDestroy();
    }
}
