package com.ixtavan.sp2;

import java.security.Permission;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's own Application, for Robolectric, which ends every test with onTerminate: the app's
 * onTerminate ends the process with System.exit, so the exit is stopped here and only recorded.
 * Each test is a new process to the app, so its shared Volley queue is built anew.
 */
public class TestNextTvApplication extends NextTvApplication {
    static boolean exited;

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(com.gartario.hotspot.volley.Volley.class, "mRequestQueue", null);
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            super.onTerminate();
        } catch (SecurityException e) {
            exited = true;
        } finally {
            System.setSecurityManager(null);
        }
    }
}
