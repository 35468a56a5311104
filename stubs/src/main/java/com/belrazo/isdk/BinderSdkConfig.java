/*
 * Stand-in for the core library com.belrazo.isdk (the maker's native libmxisdkcore and its cloud
 * server, which cannot be had): the settings a client is initialised with.
 */
package com.belrazo.isdk;

/**
 * Settings for one core client, given to {@link MxBinderSdk#init(BinderSdkConfig)}.
 */
public class BinderSdkConfig {
    public String appName;
    public String appPackageName;
    /** Server address, "https://" and the domain. */
    public String domainUrl;
    /** Websocket address, "wss://" and the domain. */
    public String domainWss;
    /** Folder for the client's local data. */
    public String cachePath;
}
