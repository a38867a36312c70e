package base;

import android.app.Application;

/**
 * The common base of the app's Application class.
 */
public abstract class BaseApplication extends Application {
}
