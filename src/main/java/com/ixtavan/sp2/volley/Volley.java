package com.ixtavan.sp2.volley;

/**
 * The app's access to the shared queue: init and getRequestQueue come from the hotspot wrapper.
 */
public class Volley extends com.gartario.hotspot.volley.Volley {

    private static final Volley sInstance = new Volley();

    public static Volley getInstance() {
        return sInstance;
    }
}
