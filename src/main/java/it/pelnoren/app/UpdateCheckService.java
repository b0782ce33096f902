/*
 * Runs an update check as a scheduled job. onStartJob hands the work to a single-thread executor
 * and returns true, so the job stays active until jobFinished is called without a reschedule;
 * onDestroy interrupts the executor.
 */
package it.pelnoren.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateCheckService extends JobService {
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override public boolean onStartJob(JobParameters parameters) {
        io.execute(() -> {
            try {
                new CommercialClient(this, io, status -> { }).checkUpdate();
            } catch (Exception ignored) {
            }
            jobFinished(parameters, false);
        });
        return true;
    }

    /**
     * Returning true asks the scheduler to retry a job that was stopped early.
     */
    @Override public boolean onStopJob(JobParameters parameters) { return true; }

    @Override public void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }
}
