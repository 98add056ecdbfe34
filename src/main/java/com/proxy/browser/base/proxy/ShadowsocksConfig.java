/*
 * Holds one server entry: address, port, password, a load value, and a cipher method set to
 * aes-256-cfb by the constructor. It also gives the path of the JSON file ProxySettings writes
 * from an entry.
 */
package com.proxy.browser.base.proxy;

import com.proxy.browser.app.App;

import java.io.File;

public class ShadowsocksConfig {
    public static final String configFilePath = App.getAppContext().getFilesDir() + File.separator + "shadowsocks.conf";
    public String server;
    public int serverPort;
    public String password;
    public String method;
    /**
     * Kept in memory but not written to the config file.
     */
    public int load;

    public ShadowsocksConfig(String server, int serverPort, String password, int load) {
        this.server = server;
        this.serverPort = serverPort;
        this.password = password;
        this.load = load;
        this.method = "aes-256-cfb";
    }

    @Override
    public String toString() {
        return "server:" + server + " server_port:" + serverPort + " password:" + password + " method:" + method + " load:" + load;
    }
}
