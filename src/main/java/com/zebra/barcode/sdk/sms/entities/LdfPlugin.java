/*
 * Holds a plugin path and a model list as plain strings, each with a getter and setter and no
 * checks, so either may be null.
 */
package com.zebra.barcode.sdk.sms.entities;

public class LdfPlugin {
    private String pluginPath;
    private String modelList;

    public String getPluginPath() {
        return pluginPath;
    }

    public void setPluginPath(String pluginPath) {
        this.pluginPath = pluginPath;
    }

    public String getModelList() {
        return modelList;
    }

    public void setModelList(String modelList) {
        this.modelList = modelList;
    }

}
