/*
 * Carries the webclient ip and port from a balance-server answer; ip is null and port 0 when the
 * answer lacks them.
 */
package com.pridelix.schoolbus.entity;

/**
 * Balance server answer (serversforclient/BalanceServer.ashx): the web server to use.
 */
public class BalanceIfonEntity {

    private WebclientBean webclient;

    public WebclientBean getWebclient() {
        return webclient;
    }

    public static class WebclientBean {
        private String ip;
        private int port;

        public String getIp() {
            return ip;
        }

        public int getPort() {
            return port;
        }
    }
}
