/*
 * Downloader that streams the response body into tmpFile, reporting progress after every chunk. It
 * then renames tmpFile to zipFile, so zipFile appears only after the write completes. Failures map
 * to InAppUpdaterException as in VersionDownloader. The result type is Void, so success always
 * receives null.
 */
package io.evvanix.plugins.inappupdater;

import io.evvanix.plugins.inappupdater.model.InAppUpdaterException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract public class ZipFileDownloader extends Downloader<Void, InAppUpdaterException> {
	File tmpFile = null;
	File zipFile = null;
	static final int BUFFER_SIZE = 8192;

	@Override
	public void failOrig(BaseDownloaderException e) {
		InAppUpdaterException exception = null;
		if(e instanceof BadResponseException){
			BadResponseException be = (BadResponseException)e;
			exception = ExceptionGenerator.createBadResponseException(be.code);
		}else if(e instanceof DownloadException){
			exception = ExceptionGenerator.createDownloadException();
		}else if(e instanceof ConnectionException){
			exception = ExceptionGenerator.createConnectionException();
		}else if(e instanceof UserCancelException){
			exception = ExceptionGenerator.createUserCancel();
		}else if(e instanceof VersionDownloader.InvalidJsonException){
			exception = ExceptionGenerator.createInvalidJson();
		}else if(e instanceof TimeoutException){
			exception = ExceptionGenerator.createNetworkTimeoutException();
		}else{
			exception = ExceptionGenerator.createDownloadException();
		}
		fail(exception);
	}

	/**
	 * Overridable chunk size, used both for the buffer allocation and as the read length.
	 */
	protected int getBufferSize() {
		return BUFFER_SIZE;
	}

	@Override
	public Void getResultFromStream(InputStream in, int contentLength) throws BaseDownloaderException,
			IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
		Progress progress = new Progress();
		// Stays -1 when the server sends no Content-Length.
		progress.total = contentLength;
		progress.count = 0;
		int bufferSize = getBufferSize();
		byte[] buffer = new byte[bufferSize];
		int readCount;
		try{
			while ((readCount = in.read(buffer,0, bufferSize)) != -1) {
				out.write(buffer, 0, readCount);
				progress.count += readCount;
				// The same Progress instance is mutated and passed on every call, so a kept
				// reference shows later counts.
				progress(progress);
			}
		}finally{
			// The output is closed even when a read fails; the input is closed only on success.
			out.close();
		}
		in.close();
		// A failed rename becomes DownloadException and so reaches fail as the 404-coded download
		// error.
		if(!tmpFile.renameTo(zipFile)){
			throw new DownloadException();
		}
		return null;
	}
	public ZipFileDownloader(File tmpFile, File zipFile){
		this.tmpFile = tmpFile;
		this.zipFile = zipFile;
	}
}
