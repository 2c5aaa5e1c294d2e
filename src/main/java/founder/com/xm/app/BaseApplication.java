package founder.com.xm.app;

import android.app.Application;
import android.content.Context;

import founder.com.xm.util.FileSystem;

/**
 * The application: sets up once what the app needs (the book and cache folders of FileSystem) and
 * keeps the application context for the code that has no screen at hand (ReadingSetting).
 */
public class BaseApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before FileSystem starts, so anything initNewInstance reaches can already use
        // getContext.
        context = getApplicationContext();
        FileSystem.initNewInstance(context);
    }

    public static Context getContext() {
        return context;
    }
}
