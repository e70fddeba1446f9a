/*
 * Runs work off the main thread behind a spinner dialog that cannot be cancelled. Subclasses
 * override runInBackground, which doInBackground calls. onPreExecute shows the dialog, and
 * onPostExecute dismisses it through finishProgress.
 */
package com.ralderix.appuninstaller.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ralderix.appuninstaller.R;

public class ProgressTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	/**
	 * Created on first use in showProgress and reused on later calls.
	 */
	private ProgressDialog progressDialog = null;

	public ProgressTask(Context context) {
		this.context = context;
		this.progressDialog = null;
	}

	private void dismissProgress() {
		try {
			// isShowing leaves a dialog that was never shown or is already dismissed alone; any
			// error here is only printed.
			if (this.progressDialog != null && this.progressDialog.isShowing())
				this.progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showProgress() {
		try {
			if (this.progressDialog == null) {
				this.progressDialog = new ProgressDialog(context);
				this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				this.progressDialog.setMessage(context.getString(R.string.all_app_progress_wait));
				this.progressDialog.setIndeterminate(true);
				this.progressDialog.setCancelable(false);
			}
			this.progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing by default; subclasses override it with the real work.
	 */
	protected Void runInBackground(Void... params) {
		return null;
	}

	protected void finishProgress(Void result) {
		dismissProgress();
		super.onPostExecute(result);
	}

	protected void onPreExecute() {
		showProgress();
		super.onPreExecute();
	}

	protected Void doInBackground(Void... params) {
		return runInBackground(params);
	}

	protected void onPostExecute(Void result) {
		finishProgress(result);
	}
}
