// Stand-in for the GPS vendor's client SDK: the callback that gets each message the GPS server sends.
package com.ceiba.apis;

public interface IRegisterIOTCListener {
    void receviceSessionInfo(int cmd, byte[] inbuf, int length);
}
