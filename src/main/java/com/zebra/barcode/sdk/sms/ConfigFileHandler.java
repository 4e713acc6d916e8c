/*
 * Builds one ScannerConfig while a SAX parser walks the file. startElement opens a new attribute
 * entry and clears the text buffer, characters collects text, and endElement stores that text
 * under the element's name. The ScannerConfig is created with the handler and only grows, so a
 * second parse with the same handler appends to it; read the result with getScannerConfig after
 * parsing ends.
 */
package com.zebra.barcode.sdk.sms;

import com.zebra.barcode.sdk.sms.entities.ScannerConfig;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigAttribute;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigModel;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a configuration file (.scncfg). It reads the elements by name wherever they
 * stand: each model, the exception list and the batch size of the metadata, and each attribute
 * with its id, datatype and value. Other elements (the root, self-hash, containers) are ignored.
 */
public class ConfigFileHandler extends DefaultHandler {

    private static final String MODEL = "model";
    private static final String EXCEPTION_LIST = "rsm-attr-exc-list";
    private static final String BATCH_SIZE = "rsm-attr-batch-size";
    private static final String ATTRIBUTE = "attribute";
    private static final String ID = "id";
    private static final String DATA_TYPE = "datatype";
    private static final String VALUE = "value";
    /**
     * Holds the text seen since the last start tag. Because it is reset at every start tag, only
     * leaf elements give clean text.
     */
    private StringBuilder data = new StringBuilder();
    private final ScannerConfig scannerConfig = new ScannerConfig();
    /**
     * The attribute started most recently; id, datatype and value always fill this one, so they
     * must follow an attribute start tag.
     */
    private ScannerConfigAttribute attribute;

    @Override
    public void startElement(String uri, String localName, String qualifiedName, Attributes attr) {
        // Elements are matched on the qualified name exactly as written, so a namespace prefix
        // would stop a match.
        if (ATTRIBUTE.equals(qualifiedName)) {
            attribute = new ScannerConfigAttribute();
            // The attribute is added to the list at its start tag, before its fields are known,
            // which keeps the attributes in file order.
            scannerConfig.getAttrList().add(attribute);
        }
        data = new StringBuilder();
    }

    @Override
    public void endElement(String uri, String localName, String qualifiedName) {
        // Whitespace and indentation line breaks around the text are trimmed, and an empty element
        // gives an empty string. A repeated exception list or batch size overwrites the earlier
        // one, while each model element adds a new model.
        String text = data.toString().trim();
        switch (qualifiedName) {
            case MODEL:
                scannerConfig.getSCNCNFGMetaData().getModels().add(new ScannerConfigModel(text));
                break;
            case EXCEPTION_LIST:
                scannerConfig.getSCNCNFGMetaData().setRsmAttrExcList(text);
                break;
            case BATCH_SIZE:
                scannerConfig.getSCNCNFGMetaData().setRsmAttrBatchSize(text);
                break;
            case ID:
                attribute.setId(text);
                break;
            case DATA_TYPE:
                attribute.setDataType(text);
                break;
            case VALUE:
                attribute.setValue(text);
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        data.append(ch, start, length);
    }

    public ScannerConfig getScannerConfig() {
        return scannerConfig;
    }
}
