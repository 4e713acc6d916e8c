/*
 * Collects plugin rules, device group names and a firmware-update flag from an .ldf XML file as a
 * SAX parser streams its elements. A rule without model_list opens a new plugin entry. Later
 * model_list rules and pluginpath text fill in whichever entry was opened last, so the entries
 * depend on element order. Text is buffered between callbacks and read back when a pluginpath
 * element closes.
 */
package com.zebra.barcode.sdk.sms;

import com.zebra.barcode.sdk.sms.entities.LdfPlugin;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LdfFileHandler extends DefaultHandler {

    /**
     * Text buffer for the current element. Every start tag replaces it, so pluginpath gets only
     * the text after its last start tag.
     */
    private StringBuilder data = null;
    private ArrayList<LdfPlugin> ldfPluginArrayList = new ArrayList<>();
    private ArrayList<String> deviceGroupList = new ArrayList<>();
    private LdfPlugin ldfPlugin;
    private static final String DEVICE = "device";
    private static final String RULE = "rule";
    private static final String PLUGIN_PATH = "pluginpath";
    boolean isFirmwareUpdateRequired = false;

    @Override
    public void startElement(String uri, String localName, String qualifiedName, Attributes attr) throws SAXException {
        switch (qualifiedName) {
            case RULE:
                // Each rule lacking model_list opens a new plugin entry. It must come before any
                // rule that carries a model_list, or latestPlugin has no entry to return.
                if (attr.getValue("model_list") == null) {
                    ldfPlugin = new LdfPlugin();
                    ldfPluginArrayList.add(ldfPlugin);
                }
                if (attr.getValue("model_list") != null) {
                    latestPlugin().setModelList(attr.getValue("model_list"));
                }
                // Group names are kept in first-seen order without duplicates. A second rule named
                // G1 adds nothing.
                if(attr.getValue("name") != null && !deviceGroupList.contains(attr.getValue("name"))) {
                    deviceGroupList.add(attr.getValue("name"));
                }
                break;
            case PLUGIN_PATH:
                data = new StringBuilder();
                break;
            case DEVICE:
                // Values other than "yes" or "no", or none, leave the flag as it was. With several device
                // elements, the last "yes" or "no" wins.
                if("yes".equals(attr.getValue("firmwareUpdate"))){
                    isFirmwareUpdateRequired = true;
                } else if("no".equals(attr.getValue("firmwareUpdate"))) {
                    isFirmwareUpdateRequired = false;
                }
                break;
        }
        data = new StringBuilder();
    }

    @Override
    public void endElement(String uri, String localName, String qualifiedName) throws SAXException {
        switch (qualifiedName) {
            case PLUGIN_PATH:
                latestPlugin().setPluginPath(data.toString());
                break;
        }
    }

    /**
     * Returns the most recently opened plugin entry. Needs at least one entry to exist.
     */
    private LdfPlugin latestPlugin() {
        int latestPluginIndex = ldfPluginArrayList.size() - 1;
        return ldfPluginArrayList.get(latestPluginIndex);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        data.append(new String(ch, start, length));
    }

    public ArrayList<LdfPlugin> getLdfPluginArrayList() {
        return ldfPluginArrayList;
    }

    public ArrayList<String> getDeviceGroupsArrayList() {
        return deviceGroupList;
    }

    public boolean getIsFirmwareUpdateRequired() {
        return isFirmwareUpdateRequired;
    }
}
