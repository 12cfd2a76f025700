/*
 * Posts a string body to a URI on a background thread while a non-cancelable wait dialog covers
 * the activity, then reports one of three result codes. The caller builds the task, optionally
 * sets the response and completion listeners, and executes it. onPreExecute shows the dialog,
 * doInBackground does the post and lets the response listener judge the reply, and onPostExecute
 * dismisses the dialog and hands the code to the completion listener. The activity is held weakly,
 * so a task that outlives it neither keeps it alive nor shows a dialog.
 */
package sg.com.gartetec.mtcs.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import sg.com.gartetec.mtcs.R;

public class PostAsyncTask extends AsyncTask<Void, Integer, Integer> {
	
	public static final int RESPONSE_CODE_SUCCEED = 0;
	public static final int RESPONSE_CODE_FAILED = 1;
	public static final int RESPONSE_CODE_NETWORK_ERROR = 2;
	
	/**
	 * If the activity has been collected before doInBackground runs, no request is sent and the
	 * result is RESPONSE_CODE_FAILED.
	 */
	private WeakReference<Activity> weakActivity;
	
	private ProgressDialog progressDialog;
	
	private ServerResponseListener serverResponseListener;
	
	private PostCompleteListener postCompleteListener;
	
	private String uri;
	private String data;
	
	public PostAsyncTask(Activity activity, String uri, String data) {
		this.weakActivity = new WeakReference<Activity>(activity);
		
		this.uri = uri;
		this.data = data;
	}
	
	public PostAsyncTask(Activity activity, String uri, String data, ServerResponseListener serverResponseListener) {
		this(activity, uri, data);
		
		this.serverResponseListener = serverResponseListener;
	}
	
	public void setServerResponseListener(ServerResponseListener serverResponseListener) {
		this.serverResponseListener = serverResponseListener;
	}
	
	public void setOnPostCompleteListener(PostCompleteListener postCompleteListener) {
		this.postCompleteListener = postCompleteListener;
	}
	
	@Override
	protected void onPreExecute() {
		Activity activity = weakActivity.get();
		if(activity != null){
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(activity.getString(R.string.msg_please_wait));
			progressDialog.show();
		}
	}
	
	@Override
	protected final Integer doInBackground(Void... arg0) {
		Activity activity = weakActivity.get();
		if(activity == null){
			return RESPONSE_CODE_FAILED;
		}
		
		NetworkClient networkClient = 
			new NetworkClient(activity.getApplicationContext());
		
		Response response = 
			networkClient.post(uri, null, data.getBytes());
		
		// Only a non-null response with no client error and HTTP 200 reaches the listener;
		// anything else is a network error. The listener runs on the background thread, and when
		// no listener is set any 200 counts as success.
		if(response != null && networkClient.errorMessage() == null && response.status == 200){
			if(serverResponseListener != null){
				if(serverResponseListener.handleServerResponse(response)){
					return RESPONSE_CODE_SUCCEED;
				}
				return RESPONSE_CODE_FAILED;
			}
			return RESPONSE_CODE_SUCCEED;
		}
		return RESPONSE_CODE_NETWORK_ERROR;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		
		if(postCompleteListener != null){
			postCompleteListener.onPostComplete(result);
		}
	}
	
	public interface ServerResponseListener {
		public boolean handleServerResponse(Response response);
	}

	public interface PostCompleteListener {
		public void onPostComplete(int result);
	}
}
