/*
 * Validates a scanner configuration XML file and pushes its attributes to a connected scanner
 * through the SDK handler taken from the command packet. A self-hash check compares the file's
 * self-hash element with an MD5 computed over a normalized copy of the file text, and a SAX parse
 * turns the file into a ScannerConfig. loadConfiguration then reads the scanner's model and serial
 * number and checks the model against the file. It sets attribute 20010, stores exception
 * attributes one at a time with retries and the rest in batches, stores the configuration-name
 * attribute last, and finally sets attribute 20010 back to 0. Start, progress, status and end are
 * reported as configuration update events through the command packet's delegate.
 */
package com.zebra.barcode.sdk.sms;

import android.content.Context;
import android.util.Log;

import com.zebra.barcode.sdk.sms.entities.ScannerConfig;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigAttribute;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigModel;
import com.zebra.scannercontrol.CommandPacket;
import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.RMDAttributes;
import com.zebra.scannercontrol.SDKHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConfigHelper {

    /**
     * Lazily created by getInstance with the no-argument constructor, so that instance has no
     * command packet or SDK handler; methods that send commands or events need an instance built
     * from a CommandPacket.
     */
    private static ConfigHelper configHelper = null;
    SDKHandler sdkHandler;
    CommandPacket commandPacket;
    /**
     * Number of store attempts for each exception attribute before loadConfiguration gives up;
     * each failed attempt is followed by a one-second sleep.
     */
    private int storeAttrGiveUpCount = 5;
    /**
     * Its MD5 hex is appended to the normalized file text before hashing, so a file's self-hash
     * only matches when it was computed with this same constant.
     */
    private static final String PROGRAM_CONSTANT_TO_GENERATE_HASH = "HASH_CONSTANT_PLACEHOLDER";
    public static final String SCANNER_MODEL_CS4070 = "CS4070";
    /**
     * Used as count minus one to space progress events: the push loop fires one every total/7
     * attributes, as traced in loadConfiguration.
     */
    private static final int CONFIGURATION_PUSH_PROGRESS_EVENT_COUNT = 8;

    /**
     * Static, so it holds the most recently loaded configuration for every ConfigHelper instance;
     * loadConfiguration overwrites it on each call, with null when parsing fails.
     */
    public static ScannerConfig scannerConfig;

    public static ConfigHelper getInstance() {
        if (configHelper == null) {
            configHelper = new ConfigHelper();
        }
        return configHelper;
    }

    public ConfigHelper() {
    }

    /**
     * Both the SDK handler and the command packet come from the packet; every scanner command and
     * event in this class goes through these two fields.
     */
    public ConfigHelper(CommandPacket commandPacket) {
        sdkHandler = commandPacket.getSdkHandler();
        this.commandPacket = commandPacket;
    }

    /**
     * Filled by getScannerDetails with spaces removed and copied into every event; they stay empty
     * for events raised before that query, such as those for an empty path or a failed hash check.
     */
    private String scannerModelNumber = "";
    private String scannerSerialNumber = "";


    /**
     * @param filePath XML file path
     * @return true if self-hash is valid, false otherwise
     */
    public boolean validateConfigurationSelfHash(String filePath) {

        // Starts false, so a parse or read exception, a missing self-hash element or a mismatch
        // all yield false.
        boolean selfHashValidationStatus = false;
        String selfHashValue = "";
        Reader fileReader = null;
        BufferedReader bufReader = null;

        try {


            File file = new File(filePath);
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // Do not resolve external entities
            documentBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));


            // The file is read twice: once as a DOM only to pull out the self-hash text, and again
            // as raw lines below, because the hash is taken over the text rather than the parsed
            // tree.
            Document document = documentBuilder.parse(file);
            document.getDocumentElement().normalize();

            //Extracting self-hash value
            NodeList selfHashNodes = document.getDocumentElement().getElementsByTagName("self-hash");
            // Only the first self-hash element under the root is used; with none the value stays
            // empty and the comparison below fails.
            selfHashValue = selfHashNodes.getLength() == 0 ? "" : selfHashNodes.item(0).getTextContent();

            //Reading file content
            fileReader = new FileReader(file);
            bufReader = new BufferedReader(fileReader);
            StringBuilder stringBuilder = new StringBuilder();

            // readLine drops the original line endings, so every line, including the last, gets a
            // single \n appended; CRLF and LF files produce the same text here.
            String line = bufReader.readLine();
            while (line != null) {
                stringBuilder.append(line).append("\n");
                line = bufReader.readLine();
            }

            //Generating String content of config file
            String xmlString = stringBuilder.toString();

            if (xmlString != null) {
                /** Preprocessing file content to generate hash in all platforms as
                 * per the configuration self hash valid standards **/
                String configString = xmlString.replaceAll(">[\\s\r\n]*<", "><");
                // Example of the steps so far: text with <a>\n  <b> and encoding="UTF-8" becomes
                // <a><b> with encoding="utf-8"; this replace is case-sensitive and changes every
                // occurrence of UTF-8 in the text, not only the declaration.
                configString = configString.replace("UTF-8", "utf-8");

                /** Removes configuration self hash value before proceeding
                 * with generating hash for the entire configuration**/
                configString = configString.replaceAll("<self-hash>.*?</self-hash>", "");

                // Removing Byte Order Mark (BOM) if present
                configString = configString.replaceFirst("\ufeff", "");

                // Normalize the file contents by removing leading/trailing whitespace
                configString = configString.trim();

                // The hash is md5(normalizedText + md5(constant)), each as 32 lowercase hex
                // characters, so the file's self-hash must be lowercase hex for equals to match.
                String hashForConstant = md5(PROGRAM_CONSTANT_TO_GENERATE_HASH);
                String generatedSelfHash = md5(configString + hashForConstant);

                // generatedSelfHash is empty only when md5 could not get an MD5 digest; both
                // emptiness checks keep two empty strings from counting as a match.
                if (!selfHashValue.isEmpty() && !generatedSelfHash.isEmpty() && selfHashValue.equals(generatedSelfHash)) {
                    //Self hash is valid as selfHashValue and generatedSelfHash match
                    selfHashValidationStatus = true;
                    Log.d("TAG", "validateConfigurationSelfHash: passed ");
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            // Exceptions are only logged; the method then returns false, which
            // ConfigurationUpdateManager reports as an invalid configuration file.
            Log.d(e.getClass().getSimpleName(), e.getMessage());
        } finally {
            // Both the FileReader and the BufferedReader wrapping it are handed to closeSafely;
            // either is still null if parsing failed before the file was reopened.
            SmsPackageUpdateManager.getInstance().closeSafely(fileReader);
            SmsPackageUpdateManager.getInstance().closeSafely(bufReader);
        }
        return selfHashValidationStatus;
    }

    /**
     * @param scannerModels       supported scanner model mentioned in config file
     * @param currentScannerModel scanner model to which configuration is to be pushed
     * @return true if scanner model is valid, false otherwise
     */
    public boolean validateScannerModel(List<ScannerConfigModel> scannerModels, String currentScannerModel) {
        // Exact, case-sensitive comparison of each model value with the scanner's model number,
        // which getScannerDetails has already stripped of spaces; an empty list returns false.
        for (ScannerConfigModel scannerModel : scannerModels) {
            if (scannerModel.getModelValue().equals(currentScannerModel)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param input input String
     * @return MD5 hash of input String
     */
    private String md5(String input) {
        try {

            // getBytes uses the platform default charset, so non-ASCII text is hashed according to
            // that charset.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a negative byte into 0 to 255 before formatting, and a
                // single hex digit is padded, so byte 0x0A gives "0a" and every digest has 32
                // characters.
                String hex = Integer.toHexString(0xFF & messageDigest[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.d(e.getClass().getSimpleName(), e.getMessage());
        }
        // Reached only when MD5 is unavailable; the empty result makes
        // validateConfigurationSelfHash return false.
        return "";
    }

    /**
     * @param scannerConfig ScannerConfig Object
     * @return Provide exception list
     */
    public List<Integer> getExceptionList(ScannerConfig scannerConfig) throws NumberFormatException {
        // The value is a comma-separated list of decimal attribute IDs; for " 12, ,34" the result
        // is [12, 34], blank entries skipped and surrounding spaces trimmed.
        String exceptionAttributeString = scannerConfig.getSCNCNFGMetaData().getRsmAttrExcList();
        String[] exceptionElements = exceptionAttributeString.split(",");
        List<String> exceptionElementList = Arrays.asList(exceptionElements);
        ArrayList<Integer> exceptionAttributeList = new ArrayList<>();
        for (String element : exceptionElementList) {
            if (!element.trim().isEmpty()) {
                // A non-numeric entry throws NumberFormatException out of this method;
                // loadConfiguration catches it and returns failure.
                exceptionAttributeList.add(Integer.parseInt(element.trim()));
            }
        }
        return exceptionAttributeList;
    }

    /**
     * @return Result of  update
     */

    public DCSSDKDefs.DCSSDK_RESULT loadConfiguration(Context context) {
        // Initialize attributeListForBatchProcessing as blank
        String attributeListForBatchProcessing = "";
        // Initialize batchIterations as zero
        int batchIterations = 0;
        // Initialize noOfConfigurationsPushed as zero
        int noOfConfigurationsPushed = 0;
        // Initialize attributeXMLForConfigurationName as blank
        String attributeXMLForConfigurationName = "";


        //Config Name.
        scannerConfig = fileReadWithHandler(commandPacket.getConfigurationFilePath());

        // Only NumberFormatException is caught, coming from the exception list, the batch size or
        // an attribute ID; any of them ends the push with failure.
        try {
            // A null config means the SAX parse failed, and the method falls through to failure
            // without sending any scanner command or event.
            if (scannerConfig != null) {
                // Extract all supported models from config file to a vector
                ArrayList<ScannerConfigModel> supportedModelList = scannerConfig.getSCNCNFGMetaData().getModels();

                // Get scanner details (model number and serial number) by querying scanner
                DCSSDKDefs.DCSSDK_RESULT scannerDetailsResult = getScannerDetails();

                // If unable to get scanner details, return the status to the calling API.
                if (scannerDetailsResult != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
                    // No event is published on this path, unlike the unsupported-model path below.
                    return scannerDetailsResult;
                }

                // Check if current scanner model is supported by config file
                boolean scannerSupported = validateScannerModel(supportedModelList, scannerModelNumber);
                if (!scannerSupported) { // If scanner is not supported
                    DCSSDKDefs.DCSSDK_RESULT result = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INCOMPATIBLE_CONFIG_FILE;
                    // Counts are 0 of 0 because nothing has been sent to the scanner yet.
                    generateConfigurationEvent(DCSSDKDefs.DCSSDK_UC_EVENT_TYPE.SCANNER_UC_STATUS, result, 0, 0);
                    return result;
                } else { // If model is a valid one
                    // Load exception attributes into exception list
                    ArrayList<Integer> exceptionAttributeList = (ArrayList) getExceptionList(scannerConfig);
                    // Load all attributes into attribute list
                    ArrayList<ScannerConfigAttribute> attributeList = scannerConfig.getAttrList();
                    // Set batch size as configured in config file
                    int configurationBatchSize = Integer.parseInt(scannerConfig.getSCNCNFGMetaData().getRsmAttrBatchSize());
                    // Set no of configurations to push
                    int totalConfigurationsToPush = attributeList.size();
                    // Worked example: 21 attributes give an interval of 21/7 = 3, so progress
                    // events fire at indexes 3, 6, up to 18; with fewer than 7 attributes the
                    // interval is 0 and no in-loop progress event is sent.
                    int progressEventInterval = totalConfigurationsToPush / (CONFIGURATION_PUSH_PROGRESS_EVENT_COUNT - 1);

                   // Attribute 20010 is set before any store; if enableSupervisorMode does not
                   // succeed, nothing has been stored and failure is returned without a status
                   // event.
                   DCSSDKDefs.DCSSDK_RESULT supervisorModeResult = enableSupervisorMode(commandPacket.getScannerInfo().getScannerID());
                    if (supervisorModeResult == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
                        // Update GUI on config push started.
                        generateConfigurationEvent(DCSSDKDefs.DCSSDK_UC_EVENT_TYPE.SCANNER_UC_SESS_START, DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, noOfConfigurationsPushed, totalConfigurationsToPush);
                    } else {
                        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                    }

                    // Push every attribute of the configuration file
                    for (int index = 0; index < totalConfigurationsToPush; index++) {

                        // Check if attribute is for configuration name.
                        if (Integer.parseInt(attributeList.get(index).getId()) == RMDAttributes.RMD_ATTR_CONFIG_NAME) {
                            // If current attribute is to name configuration, generate xml.
                            attributeXMLForConfigurationName = generateAttribute(attributeList.get(index).getId(), attributeList.get(index).getDataType(), attributeList.get(index).getValue());
                        }

                        // Check if current attribute is an exceptional attribute
                        if (exceptionAttributeList.contains(Integer.parseInt(attributeList.get(index).getId()))) {   // If current attribute is an exception
                            // Exception attributes are stored one per command, outside any batch,
                            // and counted as pushed one at a time.
                            String attributeXml = generateAttribute(attributeList.get(index).getId(), attributeList.get(index).getDataType(), attributeList.get(index).getValue());
                            DCSSDKDefs.DCSSDK_RESULT exceptionalConfigPushStatus = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                            // Loop as per storeAttrGiveUpCount
                            int executeCount = 0;
                            // Worked trace with storeAttrGiveUpCount 5: attempts run at
                            // executeCount 0 to 4, each failure followed by a one-second sleep;
                            // when executeCount reaches 5 the last failure status is reported,
                            // attribute 20010 is set back to 0 and that status is returned.
                            while (exceptionalConfigPushStatus != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {  // Failed to push configuration successfully.
                                if (executeCount >= storeAttrGiveUpCount) {  // Retry count exceeded
                                    generateConfigurationEvent(DCSSDKDefs.DCSSDK_UC_EVENT_TYPE.SCANNER_UC_STATUS, exceptionalConfigPushStatus, noOfConfigurationsPushed, totalConfigurationsToPush);
                                    disableSupervisorMode(commandPacket.getScannerInfo().getScannerID());
                                    return exceptionalConfigPushStatus;
                                } else {
                                    // The model passed is the one in the packet's scanner info,
                                    // which decides between the SSI and standard store commands.
                                    exceptionalConfigPushStatus = executeStoreAttribute(commandPacket.getScannerInfo().getScannerID(), commandPacket.getScannerInfo().getScannerModel(), attributeXml);
                                    if (exceptionalConfigPushStatus != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
                                        // Wait before retry.
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            // Restores the interrupt flag so callers can still see
                                            // the interruption; the retry loop itself carries on.
                                            Thread.currentThread().interrupt();
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                executeCount++;
                            }
                            noOfConfigurationsPushed++;
                        } else {
                            // Generate batch for every (configurationBatchSize)th attribute
                            batchIterations++;
                            // Ordinary attributes accumulate as XML fragments; batchIterations
                            // counts fragments added since the last successful store.
                            String appendedAttributeString = generateAttribute(attributeList.get(index).getId(), attributeList.get(index).getDataType(), attributeList.get(index).getValue());
                            attributeListForBatchProcessing += appendedAttributeString;
                            // Example with batch size 3 and five ordinary attributes: one store
                            // carries the first three, and the remaining two stay in the buffer
                            // until after the loop. A batch size of 0 or less never matches, so
                            // then all ordinary attributes go out after the loop in one command.
                            if (batchIterations == configurationBatchSize) {
                                DCSSDKDefs.DCSSDK_RESULT batchConfigPushStatus = executeStoreAttribute(commandPacket.getScannerInfo().getScannerID(), commandPacket.getScannerInfo().getScannerModel(), attributeListForBatchProcessing);
                                if (batchConfigPushStatus == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
                                    batchIterations = 0;
                                    attributeListForBatchProcessing = "";
                                    // The pushed count only advances on success, so failure events
                                    // report how many attributes reached the scanner before the
                                    // failing batch.
                                    noOfConfigurationsPushed += configurationBatchSize;
                                } else {  // Failed to push configuration successfully.
                                    // A batch failure is final: there is no retry, a status event
                                    // carries the counts so far, attribute 20010 is set back to 0,
                                    // and the SDK's result is returned.
                                    generateConfigurationEvent(DCSSDKDefs.DCSSDK_UC_EVENT_TYPE.SCANNER_UC_STATUS, batchConfigPushStatus, noOfConfigurationsPushed, totalConfigurationsToPush);
                                    disableSupervisorMode(commandPacket.getScannerInfo().getScannerID());
                                    return batchConfigPushStatus;
                                }
                            }
                        }

                        // Publish configuration push progress status
                        if (progressEventInterval != 0 && (index % progressEventInterval == 0) && (index != 0)) {
                            // Progress reports noOfConfigurationsPushed, which lags index while a
                            // batch is still filling, so the reported count can be below the loop
                            // position.
                            generateConfigurationEvent(DCSSDKDefs.DCSSDK_UC_EVENT_TYPE.SCANNER_UC_PROGRESS, DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, noOfConfigurationsPushed, totalConfigurationsToPush);
                        }
                    }

                    // Process the remaining configurations
                    if (!attributeListForBatchProcessing.equals("")) {
                        // Fragments left from an unfilled last batch are stored in one command and
                        // fail the same way as a full batch.
                        DCSSDKDefs.DCSSDK_RESULT remainingAttributeStatus = executeStoreAttribute(commandPacket.getScannerInfo().getScannerID(), commandPacket.getScannerInfo().getScannerModel(), attributeListForBatchProcessing);
                        if (remainingAttributeStatus != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
                            generateConfigurationEvent(DCSSDKDefs.DCSSDK_UC_EVENT_TYPE.SCANNER_UC_STATUS, remainingAttributeStatus, noOfConfigurationsPushed, totalConfigurationsToPush);
                            disableSupervisorMode(commandPacket.getScannerInfo().getScannerID());
                            return remainingAttributeStatus;
                        }
                    }

                    // Push the configuration name attribute (616) last.
                    DCSSDKDefs.DCSSDK_RESULT nameConfigPushStatus = executeStoreAttribute(commandPacket.getScannerInfo().getScannerID(), commandPacket.getScannerInfo().getScannerModel(), attributeXMLForConfigurationName);
                    // The configuration-name attribute was also sent in its batch or exception
                    // store inside the loop; this store sends it once more after every other
                    // attribute.
                    if (nameConfigPushStatus != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
                        generateConfigurationEvent(DCSSDKDefs.DCSSDK_UC_EVENT_TYPE.SCANNER_UC_STATUS, nameConfigPushStatus, noOfConfigurationsPushed, totalConfigurationsToPush);
                        disableSupervisorMode(commandPacket.getScannerInfo().getScannerID());
                        return nameConfigPushStatus;
                    }
                    // Update progress as 100%.
                    generateConfigurationEvent(DCSSDKDefs.DCSSDK_UC_EVENT_TYPE.SCANNER_UC_PROGRESS, DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, totalConfigurationsToPush, attributeList.size());

                    // Inform operation success.
                    generateConfigurationEvent(DCSSDKDefs.DCSSDK_UC_EVENT_TYPE.SCANNER_UC_SESS_END, DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, totalConfigurationsToPush, attributeList.size());
                    // Close supervisor mode.
                    disableSupervisorMode(commandPacket.getScannerInfo().getScannerID());
                    // Success is returned only after the final progress event, the session-end
                    // event and setting attribute 20010 back to 0.
                    return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
            }
        } catch (NumberFormatException e) {
            // The stack trace is printed and the method falls through to failure.
            e.printStackTrace();
        }

        // Also returned when the configuration file could not be parsed.
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
    }


    // Method to simplify publishing configuration update events.
    public void generateConfigurationEvent(DCSSDKDefs.DCSSDK_UC_EVENT_TYPE event, DCSSDKDefs.DCSSDK_RESULT result, int currentConfigRecord, int totalConfigurationsCount) {
        // The event constructor takes the total before the current record, the reverse of this
        // method's parameter order.
        ConfigurationUpdateEvent configurationUpdateEvent = new ConfigurationUpdateEvent(event, totalConfigurationsCount, currentConfigRecord, result, scannerModelNumber, scannerSerialNumber,commandPacket.getScannerInfo());
        commandPacket.getiDcsSdkApiDelegate().dcssdkEventConfigurationUpdate(configurationUpdateEvent);
    }

    // Method to enable supervisor mode.
    private DCSSDKDefs.DCSSDK_RESULT enableSupervisorMode(int scannerId) {

        // Attribute 20010 is set to 1 and then, only if that succeeds, to 2; the result of the
        // second command is what the caller sees.
        String supervisorModeAttributeXml = generateAttribute(String.valueOf(20010), "B", "1");
        String inXml = prepareAttributeStoreInXML(scannerId, supervisorModeAttributeXml);

        StringBuilder outXML = new StringBuilder();

        // Enable scanner supervisor mode.
        DCSSDKDefs.DCSSDK_RESULT supervisorModeResult = sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_SET, inXml, outXML);

        if (supervisorModeResult != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }

        // Enable scanner host mode.
        String hostModeAttributeXml = generateAttribute(String.valueOf(20010), "B", "2");
        String hostModeInXml = prepareAttributeStoreInXML(scannerId, hostModeAttributeXml);

        StringBuilder hostModeOutXML = new StringBuilder();
        return sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_SET, hostModeInXml, hostModeOutXML);

    }

    // Method to disable supervisor mode.
    private DCSSDKDefs.DCSSDK_RESULT disableSupervisorMode(int scannerId) {
        // Sets attribute 20010 to 0; loadConfiguration calls this on each store failure and after
        // a successful push.
        String attributeXml = generateAttribute(String.valueOf(20010), "B", "0");
        String inXml = prepareAttributeStoreInXML(scannerId, attributeXml);

        StringBuilder outXML = new StringBuilder();
        return sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_SET, inXml, outXML);
    }

    // Method to generate each attribute
    public String generateAttribute(String attrId, String attrDataType, String attrValue) {
        // Values are inserted verbatim; for example ("1", "B", "0") gives
        // <attribute><id>1</id><datatype>B</datatype><value>0</value></attribute>.
        return "<attribute>" + "<id>" + attrId + "</id>" + "<datatype>" + attrDataType + "</datatype>" + "<value>" + attrValue + "</value>" + "</attribute>";
    }

    // Execute command to fetch scanner details (model number, serial number etc.).
    private DCSSDKDefs.DCSSDK_RESULT getScannerDetails() {
        String inXml;
        // Requests the model number and serial number attributes in one GET as a comma-separated
        // ID list.
        inXml = "<inArgs><scannerID>" + commandPacket.getScannerInfo().getScannerID() + " </scannerID>";
        inXml = inXml + "<cmdArgs><arg-xml><attrib_list>";
        inXml = inXml + RMDAttributes.RMD_ATTR_MODEL_NUMBER;
        inXml = inXml + ",";
        inXml = inXml + RMDAttributes.RMD_ATTR_SERIAL_NUMBER;
        inXml = inXml + "</attrib_list></arg-xml></cmdArgs>" + "</inArgs>";

        StringBuilder outXML = new StringBuilder();

        DCSSDKDefs.DCSSDK_RESULT scannerDetailResult = sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET, inXml, outXML);

        // Only a successful GET is parsed; any other SDK result is returned unchanged and the two
        // fields keep their previous values.
        if (scannerDetailResult == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
            try {
                Document document = loadXMLFromString(outXML.toString());

                NodeList attributeList = document.getDocumentElement().getElementsByTagName("attribute");

                for (int i = 0; i < attributeList.getLength(); i++) {
                    Node node = attributeList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) node;

                        // Takes the first id and value child of each attribute element; a missing
                        // child or a non-numeric id throws and the catch below turns it into
                        // failure.
                        String id = eElement.getElementsByTagName("id").item(0).getTextContent();
                        String value = eElement.getElementsByTagName("value").item(0).getTextContent();
                        int attributeId = Integer.parseInt(id);

                        // Other attribute IDs in the reply are ignored.
                        switch (attributeId) {
                            case RMDAttributes.RMD_ATTR_MODEL_NUMBER: {
                                scannerModelNumber = value;
                                break;
                            }
                            case RMDAttributes.RMD_ATTR_SERIAL_NUMBER: {
                                scannerSerialNumber = value;
                                break;
                            }
                        }
                    }
                }
                // All spaces are removed, inner ones included, so padded values from the scanner
                // compare exactly with the model values in the config file.
                scannerModelNumber = scannerModelNumber.replace(" ", "");
                scannerSerialNumber = scannerSerialNumber.replace(" ", "");
            } catch (Exception e) {
                // Any parse problem turns even a successful GET into failure.
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
            }
        }
        return scannerDetailResult;
    }

    // Load xml from string.
    public static Document loadXMLFromString(String xml) throws javax.xml.parsers.ParserConfigurationException, IOException, org.xml.sax.SAXException {

        // Parses the SDK's reply string into a DOM; parse errors are thrown to the caller, which
        // getScannerDetails turns into failure.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Do not resolve external entities
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        InputSource inputSource = new InputSource(new StringReader(xml));

        return builder.parse(inputSource);
    }


    // Reads the configuration file (the one whose self-hash was checked).
    public ScannerConfig fileReadWithHandler(String filePath) {

        // Returns null when parser setup, reading or parsing fails, and loadConfiguration treats
        // null as failure; ConfigFileHandler builds the ScannerConfig while SAX walks the file.
        ScannerConfig scannerConfig = null;

        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        try {
            // External general and parameter entities are switched off on the factory before the
            // parser is created, so the parser made from it gets these settings.
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            ConfigFileHandler handler = new ConfigFileHandler();
            saxParser.parse(new File(filePath), handler);
            // This local shadows the static scannerConfig field; only loadConfiguration's own
            // assignment stores the result there.
            scannerConfig = handler.getScannerConfig();

        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        return scannerConfig;
    }


    // Create XML to store attribute
    public String prepareAttributeStoreInXML(int scannerId, String attributes) {
        // With several attribute fragments the attrib_list simply holds them back to back, which
        // is how batches are sent in one command.
        return "<inArgs><scannerID>" + scannerId + "</scannerID>" + "<cmdArgs><arg-xml><attrib_list>" + attributes + "</attrib_list></arg-xml></cmdArgs>" + "</inArgs>";
    }

    // Attempt to push configuration/s to scanner.
    public DCSSDKDefs.DCSSDK_RESULT executeStoreAttribute(int scannerId, String scannerModel, String attributes) {
        // The model tested here is the one passed in from the packet's scanner info, not the one
        // read by getScannerDetails.
        String inXML = prepareAttributeStoreInXML(scannerId, attributes);
        StringBuilder outXML = new StringBuilder();
        // CS4070 scanners receive the store attribute command as an SSI command.
        if (scannerModel.startsWith(SCANNER_MODEL_CS4070)) {
            return sdkHandler.dcssdkExecuteSSICommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_STORE, inXML, outXML, scannerId);
        } else {
            return sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_STORE, inXML, outXML, scannerId);
        }
    }


}
