package founder.com.xm.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

/**
 * Holds the app's one DownloadManager and keeps the process running while books download.
 */
public class DownloadService extends Service {

    private static DownloadManager DOWNLOAD_MANAGER;
    // The application the manager belongs to; a new application (a new test) gets a new manager.
    private static Context DOWNLOAD_MANAGER_CONTEXT;

    public static DownloadManager getDownloadManager(Context context) {
        Context appContext = context.getApplicationContext();
        // A service that is already running is not started twice; startService only delivers the
        // intent again.
        if (DOWNLOAD_MANAGER == null || DOWNLOAD_MANAGER_CONTEXT != appContext) {
            DOWNLOAD_MANAGER = new DownloadManager(appContext);
            DOWNLOAD_MANAGER_CONTEXT = appContext;
            appContext.startService(new Intent(appContext, DownloadService.class));
        }
        return DOWNLOAD_MANAGER;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound: no client binds to it.
        return null;
    }

    @Override
    public void onDestroy() {
        if (DOWNLOAD_MANAGER != null) {
            try {
                // When the system stops the service, every running download is paused and saved,
                // so the next manager finds them paused.
                DOWNLOAD_MANAGER.stopAllDownload();
            } catch (DbException e) {
                LogUtils.e(e.getMessage(), e);
            }
        }
        super.onDestroy();
    }
}
