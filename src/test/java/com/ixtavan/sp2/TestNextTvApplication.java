package com.ixtavan.sp2;

import java.security.Permission;

/**
 * The app's own Application, for Robolectric, which ends every test with onTerminate: the app's
 * onTerminate ends the process with System.exit, so the exit is stopped here and only recorded.
 */
public class TestNextTvApplication extends NextTvApplication {
    static boolean exited;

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
