package de.pelnevan.comunio2018;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class LoadingTask extends AsyncTask {
    private  WeakReference<Activity> activityRef;
    private ProgressDialog progressDialog;

    LoadingTask(Activity activity) {
        this.progressDialog = null;
        this.activityRef = new WeakReference(activity);
    }

    protected Void runTask(Void... unused) {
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

    protected Activity getActivity() {
        Activity activity = (Activity) this.activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    protected Object doInBackground(Object[] unused) {
        return runTask((Void[]) unused);
    }

    public void onPostExecute(Object result) {
        dismissProgress((Void) result);
    }

    public void onPreExecute() {
        Activity activity = (Activity) this.activityRef.get();
        if (activity != null) {
            this.progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.LoadingDialog), true);
        }
    }


}
