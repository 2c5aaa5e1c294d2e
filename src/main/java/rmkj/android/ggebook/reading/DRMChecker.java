/*
 * Decrypts a shelf book in the background and installs the result for reading. startDecrypt stores
 * the book in a field and launches a CheckTask, which reports the start on the UI thread, runs
 * doDecrypt off it, then reports done or an error to the listener. doDecrypt decrypts into a
 * per-book cache folder with the current user's key and hands the first file found there to
 * installBook. installBook converts EPUB files to the RZP format or copies other types, then
 * points the book at its installed path.
 */
package rmkj.android.ggebook.reading;

import android.os.AsyncTask;

import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.FileSystem;
import founder.com.xm.util.UserManager;

import java.io.File;

import rmkj.lib.drm.zip.RMZIPDRM;
import rmkj.lib.rzp.converter.RZPConverter;
import rmkj.lib.rzp.exception.RZPException;
import rmkj.lib.utils.RMFileUtil;

public class DRMChecker {
	private DRMCheckerListener listener;
	/**
	 * Book being processed. startDecrypt sets it and doDecrypt reads it on the worker thread, so
	 * it must be set before the task runs.
	 */
	private ShelfBook book;
	public DRMChecker(DRMCheckerListener listener) {
		super();
		this.listener = listener;
	}

	public static interface DRMCheckerListener {
		public void onDecryptBegin(DRMChecker decrypter);

		public void onDecryptDone(DRMChecker decrypter);

		public void onDecryptError(DRMChecker decrypter, String message);
	}

	public ShelfBook getCheckingBook() {
		return this.book;
	}

	public void startDecrypt(ShelfBook book) {
		this.book = book;
		final CheckTask task = new CheckTask();
		task.execute();
	}

	
	/***
	 * 检测文件是否被DRM加密或者解密
	 */
	public boolean checkFile(ShelfBook book) {
		String srcFilePath = book.getBookLocalPath();
		return RMZIPDRM.checkFile(srcFilePath);
	}
	
	protected boolean doDecrypt() throws Exception {
		String srcFilePath = book.getBookLocalPath();
		String destFolder = FileSystem.sharedInstance().getBookDRMCachesDir(book);

		File folder = new File(destFolder);
		// 读取当前用户密钥
		String publicKeyString = UserManager.currentUserInfo.getCurrentUserKey();
		boolean decryptRet = RMZIPDRM.decrypt(srcFilePath, destFolder,publicKeyString);
		if (decryptRet) {
			// A decrypt that reports success but leaves the cache folder empty is still treated as
			// a failure.
			if (folder.listFiles().length <= 0) {
				decryptRet = false;
			} else {
				File destFile = folder.listFiles()[0];
				installBook(book, destFile);
			}
		}
		return decryptRet;
	}

	protected void installBook(ShelfBook book, File decryptedFile)
			throws RZPException {
		String userName = UserManager.currentUserInfo.getUserId();
		String installPath = FileSystem.sharedInstance().getUserBookInstalledPath(
				book.getBookId(), book.getBookFileType());
		// Only the lowercase "epub" type is converted, and its decrypted copy is deleted
		// afterwards. Other types are copied, and their decrypted file stays in the cache.
		if (book.getBookFileType().equals("epub")) {
			String tmpFilePath = FileSystem.sharedInstance().getUserBookInstalledTmpFolder(
					userName, book.getBookId());
			RZPConverter.zip2rzp(decryptedFile.getPath(), installPath,
					tmpFilePath);
			decryptedFile.delete();
		} else {
			RMFileUtil.copyFile(decryptedFile.getPath(), installPath);
		}
		// The book now points at the installed file, so later reads use it instead of the
		// encrypted source.
		book.setBookLocalPath(installPath);
	}

	class CheckTask extends AsyncTask<Void, Integer, Void> {
		private boolean ret = false;
		/**
		 * Set only when the exception message matches the out-of-space text exactly. It decides
		 * which error message onPostExecute sends.
		 */
		boolean isError = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (listener != null) {
				listener.onDecryptBegin(DRMChecker.this);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// ret stays false when doDecrypt throws, so exceptions also end in onDecryptError.
			if (!ret) {
				if (listener != null) {
					if (isError) {
						listener.onDecryptError(DRMChecker.this, "文件阅读所需空间不足");
					} else {
						listener.onDecryptError(DRMChecker.this, "解密错误");
					}
				}
			} else {
				if (listener != null) {
					listener.onDecryptDone(DRMChecker.this);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			isError = false;
			try {
				ret = doDecrypt();
			} catch (Exception e) {
				if ("write failed: ENOSPC (No space left on device)".equals(
						e.getMessage())) {
					isError = true;
				}
				e.printStackTrace();
			}
			return null;
		}
	}
}
