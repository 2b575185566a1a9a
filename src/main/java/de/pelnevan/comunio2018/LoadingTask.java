/*
 * Runs an AsyncTask behind a modal loading dialog tied to an activity that is held only weakly.
 * onPreExecute shows the dialog, doInBackground delegates to assignInBackground, which subclasses
 * override, and onPostExecute dismisses the dialog. execute() with no arguments starts this chain.
 */
package de.pelnevan.comunio2018;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class LoadingTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private  WeakReference<Activity> activityRef;
    private ProgressDialog progressDialog;

    public LoadingTask(Activity activity) {
        this.progressDialog = null;
        this.activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * The default does no work and returns null, so onPostExecute receives null.
     */
    protected Void assignInBackground(Void... unused) {
        return null;
    }

    public void dismissProgress(Void result) {
        if (getActivity() == null) {
            return;
        }
        if (this.progressDialog != null) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            this.progressDialog = null;
        }
    }

    /**
     * An activity that was collected or is finishing counts as gone, so callers get null instead
     * of touching a dead window.
     */
    protected Activity getActivity() {
        Activity activity = this.activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    protected Result doInBackground(Params... unused) {
        // The cast holds when the task is started through execute(), which passes a Void array.
        return (Result) assignInBackground((Void[]) unused);
    }

    protected void onPostExecute(Result result) {
        dismissProgress(null);
    }

    /** Runs the task without parameters. */
    public final AsyncTask<Params, Progress, Result> execute() {
        return execute((Params[]) new Void[0]);
    }

    protected void onPreExecute() {
        // Without an activity no dialog is shown, and dismissProgress then has nothing to close.
        Activity activity = this.activityRef.get();
        if (activity != null) {
            this.progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.LoadingDialog), true);
        }
    }


}
