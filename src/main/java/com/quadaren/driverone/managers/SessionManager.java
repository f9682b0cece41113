package com.quadaren.driverone.managers;

import android.app.Activity;

import com.quadaren.driverone.util.MyReceiver;

import java.util.ArrayList;

public class SessionManager extends RemoteManager {

    static String RESOURCE_URL = "sessions";
    /**
     * A shared instance is created eagerly. The public constructor still allows separate
     * instances.
     */
    private static SessionManager sessionManager = new SessionManager();

    public SessionManager(){
        super(RESOURCE_URL);
    }

    public static SessionManager getInstance(){
        return sessionManager;
    }

    /**
     * Sends a request to ".../sessions/destroy" with retry on. No extra args and no session token
     * are added here.
     */
    public void cancel(Activity context, MyReceiver.Receiver receiver){
        String action = "/destroy";
        ArrayList<String> args = new ArrayList<String>();
        super.customPatch(context, action, args, receiver, true);
    }
}
