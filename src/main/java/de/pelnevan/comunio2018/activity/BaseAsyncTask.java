package de.pelnevan.comunio2018.activity;

import android.support.v4.app.Fragment;

import de.pelnevan.comunio2018.LoadingTask;

import java.lang.ref.WeakReference;

/**
 * A {@link LoadingTask} of an {@link ActivityBase} screen, optionally for one of its fragments:
 * the work goes in fetchItems (or doInBackground), the result is shown in dismissDialog.
 */
public class BaseAsyncTask<Params, Progress, Result> extends LoadingTask<Params, Progress, Result> {
	/**
	 * Held weakly so that a running task does not keep a closed fragment alive.
	 */
	private final WeakReference<Fragment> fragmentRef;

	public BaseAsyncTask(ActivityBase activity) {
		this(activity, null);
	}

	public BaseAsyncTask(ActivityBase activity, Fragment fragment) {
		super(activity);
		fragmentRef = new WeakReference<Fragment>(fragment);
	}

	@Override
	public ActivityBase getActivity() {
		return (ActivityBase) super.getActivity();
	}

	/** The fragment the task was started for, or null once it is gone. */
	public Fragment getFragment() {
		Fragment fragment = fragmentRef.get();
		// A fragment that is no longer attached to an activity counts as gone, so callers get null
		// instead.
		return fragment == null || fragment.getActivity() == null ? null : fragment;
	}

	/**
	 * By default this does no work and returns null.
	 */
	protected Result fetchItems(Params... params) {
		return null;
	}

	@Override
	protected Result doInBackground(Params... params) {
		return fetchItems(params);
	}

	protected void dismissDialog(Void result) {
		dismissProgress(result);
	}

	@Override
	protected void onPostExecute(Result result) {
		dismissDialog(null);
	}
}
