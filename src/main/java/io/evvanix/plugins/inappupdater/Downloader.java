/*
 * Base class for HTTP POST downloads. load form-encodes postData, sends it with the extra headers
 * and timeouts, rejects non-2xx statuses and hands the response stream to the subclass's
 * getResultFromStream. loadAsync waits delay ms on a Handler, then starts an AsyncTask whose
 * background thread runs load and calls success or failOrig. Subclasses turn the internal
 * exception types into their own type E inside failOrig and pass it to fail. doCancel flags the
 * task and runs cancelProc; load sets cancelProc to disconnect the connection, which makes blocked
 * IO fail so that load reports a user cancel.
 */
package io.evvanix.plugins.inappupdater;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

abstract public class Downloader<T,E> {

	/**
	 * Root of the internal failure types; failOrig only ever receives instances of it.
	 */
	public static class BaseDownloaderException extends Exception{
	}
	public static class BadResponseException extends BaseDownloaderException{
		/**
		 * HTTP status outside 200–299, for example 404 or 500.
		 */
		public int code;
		public BadResponseException(int code){
			this.code = code;
		}
	}
	public static class DownloadException extends BaseDownloaderException{
	}
	public static class ConnectionException extends BaseDownloaderException{
	}
	public static class TimeoutException extends BaseDownloaderException{
	}
	public static class UserCancelException extends BaseDownloaderException{
	}


	/**
	 * Byte counts passed to progress; total comes from Content-Length and is -1 when the server
	 * sends none.
	 */
	class Progress {
		public int count;
		public int total;
	}
	
	/**
	 * Stays null until the delayed runnable in loadAsync fires; until then isCancelled returns
	 * false and doCancel only runs cancelProc.
	 */
	Downloader<T,E>.DownloadTask task = null;
	Object lock = new Object();
	Runnable cancelProc = null;
	
	public void setCancelProc(Runnable cancelProc){
		this.cancelProc = cancelProc;
	}
	public void removeCancelProc(){
		cancelProc = null;
	}

	public boolean isCancelled(){
		if(task != null){
			return task.isCancelled();
		}
		return false;
	}
	/**
	 * cancel(false) only sets the flag and does not interrupt the thread; the disconnect in
	 * cancelProc is what aborts IO that is in progress. cancelProc is cleared so it runs at most
	 * once.
	 */
	public void doCancel() throws IOException{
		if(task != null){
			task.cancel(false);
		}
		if(cancelProc != null){
			cancelProc.run();
			cancelProc = null;
		}
	}	
	
	abstract public void success(T result);
	abstract public void failOrig(BaseDownloaderException e);
	abstract public void fail(E e);

	/**
	 * No-op hook; ZipFileDownloader calls it after every chunk, on the background thread.
	 */
	public void progress(Progress prog){
	}

	abstract public T getResultFromStream(InputStream in, int contentLength) throws BaseDownloaderException, IOException;
	
	/**
	 * additionalHeaders is iterated without a null check, while a null postData gives an empty
	 * body. Timeouts of 0 or less keep the connection defaults. Example: {a:"1", b:"x y"} becomes
	 * "a=1&b=x+y", in the map's iteration order.
	 */
	public T load(String urlString, int connectTimeout, int readTimeout, Map<String,String> additionalHeaders, Map<String,String> postData) throws IOException, BaseDownloaderException{
		URL url = new URL(urlString);

		URLConnection connection = url.openConnection();

		if (connectTimeout > 0)
			connection.setConnectTimeout(connectTimeout);
		if (readTimeout > 0)
			connection.setReadTimeout(readTimeout);
		for (String key : additionalHeaders.keySet()) {
			connection.setRequestProperty(key, additionalHeaders.get(key));
		}
		byte[] encodedParam;
		StringBuilder encodedParamsBuilder = new StringBuilder();
		if (postData != null) {
			for (Map.Entry<String,String> entry : postData.entrySet()) {
				if (encodedParamsBuilder.length() != 0) {
					encodedParamsBuilder.append('&');
				}
				encodedParamsBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
						.append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		encodedParam = encodedParamsBuilder.toString().getBytes("UTF-8");
		// A URL that does not open an HttpURLConnection, such as file:, fails here.
		if (!(connection instanceof HttpURLConnection)) {
			throw new ConnectionException();
		}

		final HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
		httpURLConnection.setRequestMethod("POST");
		httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The length is the byte count of the UTF-8 body, not its character count.
		httpURLConnection.setRequestProperty("Content-Length", String.valueOf(encodedParam.length));
		httpURLConnection.setDoOutput(true);

		// Registered before any bytes are sent, so a cancel during the write, the status read or
		// the body read disconnects.
		setCancelProc(new Runnable(){
			public void run () {
				httpURLConnection.disconnect();				
			}
		});
		
		
		try{
			httpURLConnection.getOutputStream().write(encodedParam);
			httpURLConnection.getOutputStream().flush();
			int responseCode = httpURLConnection.getResponseCode();
			if(responseCode < 200 || responseCode >= 300){
				throw new BadResponseException(responseCode);
			}
			int contentLength = httpURLConnection.getContentLength();
			return getResultFromStream(httpURLConnection.getInputStream(), contentLength);
		}catch(BaseDownloaderException e){
			throw e;
		}catch(IOException e){
			// Cancellation is checked first: a disconnect from doCancel surfaces as an IOException
			// and is reported as a user cancel, not as a timeout or a download error.
			if(isCancelled()){
				throw new UserCancelException();
			}else if(e instanceof SocketTimeoutException){
				throw new TimeoutException();
			}else{
				e.printStackTrace();
				throw new DownloadException();
			}
		}finally{
			// Cleared on every exit, so a later doCancel cannot disconnect a finished connection.
			removeCancelProc();
		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so the caller needs one. The lock covers
	 * only the posting; task is assigned later, on that Looper thread.
	 */
	public void loadAsync(final String url, int delay, final int connectionTimeout, final int readTimeout, final Map<String, String> additionalHeaders,final Map<String,String>postData){
		synchronized(lock){
			new Handler().postDelayed( new Runnable() {
				@Override
				public void run() {
					task = new DownloadTask();
					task.execute(url,connectionTimeout,readTimeout, additionalHeaders, postData);
				}
			}, delay);
		}
	}

	/**
	 * success and failOrig run on the AsyncTask worker thread, not on the UI thread.
	 */
	private class DownloadTask extends AsyncTask<Object, Progress, Void> {
		@Override
		protected Void doInBackground(Object... args) {
			// Argument positions must match the execute call in loadAsync; the ints arrive boxed
			// as Integer.
			String url = (String)args[0];
			Integer connectTimeout = (Integer)args[1];
			Integer readTimeout = (Integer)args[2];
			Map<String, String> additionalHeaders = (Map<String, String>)args[3];
			Map<String,String> postData = (Map<String, String>)args[4];

			try{
				T result = load(url,connectTimeout,readTimeout, additionalHeaders, postData);
				success(result);
			}catch(BaseDownloaderException e){
				failOrig(e);
			}catch(IOException e){
				e.printStackTrace();
				failOrig(new DownloadException());
			}
			return null;
		}
	}

}
