/*
 * Re-serializes XML through an identity Transformer with indentation on, falling back to the input
 * on any error.
 */
package com.zebra.scannercontrol;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Indents the out-XML of the attribute commands.
 */
class XmlFormatter {
    private static final String TAG = "XmlFormatter";

    /**
     * Returns xml with one element per line, nested elements indented by 4 spaces. Text that does
     * not parse as XML is logged and returned unchanged.
     */
    public String formatXml(String xml) {
        try {
            // With no stylesheet the transformer copies the input tree unchanged apart from output
            // formatting.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This key belongs to the Xalan-based transformer; an implementation that rejects it
            // throws IllegalArgumentException, which the catch also turns into returning xml
            // unchanged.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            StringWriter formatted = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(formatted));
            return formatted.toString();
        } catch (Exception e) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "formatXml failed: " + e.getMessage());
            // A null xml also ends here, since StringReader fails on it, and null is returned.
            return xml;
        }
    }
}
