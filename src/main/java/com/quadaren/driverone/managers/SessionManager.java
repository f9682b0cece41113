/*
 * Targets the server's stx/sessions resource and exposes one shared instance through getInstance.
 */
package com.quadaren.driverone.managers;

import android.app.Activity;

import com.quadaren.driverone.util.MyReceiver;

import java.util.ArrayList;

public class SessionManager extends RemoteManager {

    static String RESOURCE_URL = "sessions";
    /**
     * getInstance always returns this object, which is created when the class loads. The public
     * constructor still allows separate instances.
     */
    private static SessionManager sessionManager = new SessionManager();

    public SessionManager(){
        super(RESOURCE_URL);
    }

    public static SessionManager getInstance(){
        return sessionManager;
    }

    /**
     * Sends a request to ".../sessions/destroy" with the stored session token, retry on.
     */
    public void cancel(Activity context, MyReceiver.Receiver receiver){
        ArrayList<String> args = new ArrayList<String>();
        // The token comes from the same stx.driver preferences key that the other requests use,
        // with nokey when it is unset.
        args.add("session_token:" + context.getSharedPreferences("stx.driver", Activity.MODE_PRIVATE).getString("token", "nokey"));
        super.customPatch(context, "/destroy", args, receiver, true);
    }
}
