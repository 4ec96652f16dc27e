package com.lorsavio.base;

import android.app.Application;
import android.content.Context;

/**
 * Root Application class of the framework. It publishes the running application in the static
 * field {@link #app}, so helpers without a Context of their own (database, toasts, paths) can
 * reach it.
 */
public abstract class AbstractBasicApplication extends Application {

    /**
     * The running application. Set as soon as the base context is attached, before any
     * ContentProvider or onCreate runs; BaseApplication.initialize sets it again.
     */
    public static Application app;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        app = this;
    }
}
