/*
 * Keeps a single client for the GPS server, created on first use, and passes each message the
 * client reports on to every registered listener, in registration order. The other methods hand
 * their arguments straight to that client and return its result. The calls after LoginServer take
 * a long handle, the same type LoginServer returns.
 */
package com.pridelix.schoolbus.utils;

import com.ceiba.apis.CeibaClient;
import com.ceiba.apis.IRegisterIOTCListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one GPS-server client. Each message the server sends goes to every registered listener.
 */
public class MyCeibaAPIs {
    private static MyCeibaAPIs myCeibaAPIs;
    /**
     * Copy-on-write, so each dispatch loops over a snapshot. A listener can register or
     * unregister, even from inside its own callback, without breaking the loop, but a removal
     * during a dispatch still lets that snapshot reach it once.
     */
    private final CopyOnWriteArrayList<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<>();
    private final CeibaClient client = new CeibaClient((cmd, inbuf, length) -> {
        for (IRegisterIOTCListener listener : listeners) {
            listener.receviceSessionInfo(cmd, inbuf, length);
        }
    });

    private MyCeibaAPIs() {
    }

    /**
     * Synchronized so that two threads making the first call cannot build two instances, which
     * would mean two clients.
     */
    public static synchronized MyCeibaAPIs getInstance() {
        if (myCeibaAPIs == null) {
            myCeibaAPIs = new MyCeibaAPIs();
        }
        return myCeibaAPIs;
    }

    public long LoginServer(String ip, int port, int p3, String user, String password, int p6, String[] info) {
        return client.LoginServer(ip, port, p3, user, password, p6, info);
    }

    public int LogoutServer(long handle) {
        return client.LogoutServer(handle);
    }

    public int StartRecvAlarm(long handle, int type, int flag) {
        return client.StartRecvAlarm(handle, type, flag);
    }

    public int StartRecvDevOnline(long handle) {
        return client.StartRecvDevOnline(handle);
    }

    public int DynamicGpsSub(long handle, Object[] terids) {
        return client.DynamicGpsSub(handle, terids);
    }

    public void registerIOListener(IRegisterIOTCListener listener) {
        // addIfAbsent means registering the same listener twice still gives it one call per
        // message.
        listeners.addIfAbsent(listener);
    }

    public void unregisterIOListener(IRegisterIOTCListener listener) {
        listeners.remove(listener);
    }
}
