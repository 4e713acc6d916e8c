/*
 * Runs an SMS package for one scanner. It unzips the package from a content Uri into the cache
 * under ZebraSMS/temp and copies the files to ZebraSMS/work. It then parses the .ldf there with
 * LdfFileHandler to decide whether firmware is needed and which plugin file fits the scanner
 * model. A firmware run goes update command, then launchNewFirmware after the update event, then
 * onScannerConnected to load the model's configuration file; without firmware the configuration
 * loads at once. The singleton keeps the context, command packet and flags between these calls, so
 * executeSmsPackage must run first.
 */
package com.zebra.barcode.sdk.sms;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.zebra.barcode.sdk.sms.entities.LdfPlugin;
import com.zebra.scannercontrol.CommandPacket;
import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DebugConfig;
import com.zebra.scannercontrol.FirmwareUpdateEvent;
import com.zebra.scannercontrol.SDKHandler;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class SmsPackageUpdateManager {

    private static final String TAG = "SmsPackageUpdateManager";
    /**
     * Created lazily on first getInstance, so every caller shares the stored context, packet and
     * flags.
     */
    private static SmsPackageUpdateManager instance;
    public static final String READ_WRITE_PERMISSION = "rw";
    public static final String ZEBRA_SMS_DIRECTORY = "ZebraSMS";
    public static final String TEMP_DIRECTORY = ZEBRA_SMS_DIRECTORY+"/temp";
    public static final String WORK_DIRECTORY = ZEBRA_SMS_DIRECTORY+"/work";
    public static final String CONFIG_FILES_DIRECTORY = "config_files";
    /**
     * Set by executeSmsPackage. isNewSmsPackageAvailable reads it to tell whether a new package
     * was supplied.
     */
    private String mSmsPackagePath;
    private Context mContext;
    /**
     * Kept so that callbacks arriving later can reach the SDK handler and scanner info.
     */
    private CommandPacket mCommandPacket;
    private boolean isWaitingForFirmwareUpdateCompletion = false;
    /**
     * Must be true, together with firmwareExecutionFromSMS, before onScannerConnected starts
     * loading the configuration.
     */
    private boolean isWaitingForConfigUpdate = false;
    /**
     * Set when an SMS run starts firmware work. launchNewFirmware and onScannerConnected do
     * nothing without it. It is cleared when the configuration load begins, so each run loads the
     * configuration at most once.
     */
    private boolean firmwareExecutionFromSMS = false;

    /**
     * Points at the temp directory after a fresh extraction or when an earlier extraction is
     * reused.
     */
    private String extractedToPath;
    public String getExtractedToPath() {
        return extractedToPath;
    }
    public void setExtractedToPath(String extractedToPath) {
        this.extractedToPath = extractedToPath;
    }

    private SmsPackageUpdateManager(){}
    public static SmsPackageUpdateManager getInstance() {
        if(instance == null){
            instance = new SmsPackageUpdateManager();
            return instance;
        }else {
            return instance;
        }
    }

    /**
     * Stores the context, packet and package path first, because isAlreadyExtracted relies on them
     * through isNewSmsPackageAvailable. Returns failure if the cache directories cannot be made or
     * extraction fails; otherwise it returns the firmware step's result.
     */
    public DCSSDKDefs.DCSSDK_RESULT executeSmsPackage(Context context, CommandPacket commandPacket) {
        String smsPackageUri = commandPacket.getSmsPackagePath();
        mContext = context;
        mCommandPacket = commandPacket;
        mSmsPackagePath = smsPackageUri;
        String unzipLocation = context.getCacheDir().getAbsolutePath() + File.separator + TEMP_DIRECTORY;
        if(createDirectoryStructure(context)){
            // Short-circuits: the package is unzipped only when temp holds no reusable .ldf, or a
            // new .smspkg path caused the old files to be deleted.
            if (isAlreadyExtracted(unzipLocation) || extractSmsPackage(context, Uri.parse(smsPackageUri))) {
                return updateFirmwareSMS(context, commandPacket);
            }else {
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
            }
        }else {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
    }

    /**
     * Marks the run as SMS-driven before anything else, so that later callbacks act on it. If
     * firmware is needed but no plugin matches the model, it returns failure without sending a
     * command.
     */
    public DCSSDKDefs.DCSSDK_RESULT updateFirmwareSMS(Context context, CommandPacket commandPacket) {
        firmwareExecutionFromSMS = true;
        DCSSDKDefs.DCSSDK_RESULT fwUpdateResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        String pluginFilePath = null;
        if(isFirmwareUpdateRequired(context)){
            pluginFilePath = getFirmwarePluginFilePath(context, commandPacket);
            // Plugin filepath is needed as arguments to install the firmware
            if (!TextUtils.isEmpty(pluginFilePath)) {
                SDKHandler sdkHandler = commandPacket.getSdkHandler();
                // The scanner ID and the absolute plugin path become the single string argument of
                // the update command.
                String inXml = "<inArgs>"
                        + "<scannerID>" + commandPacket.getScannerInfo().getScannerID() + "</scannerID>"
                        + "<cmdArgs>"
                        + "<arg-string>"
                        + pluginFilePath
                        + "</arg-string>"
                        + "</cmdArgs>"
                        + "</inArgs>";
                StringBuilder outXML = new StringBuilder();
                // Returns as soon as the SDK reports the command's result. Starting the new
                // firmware follows later through launchNewFirmware.
                fwUpdateResult = sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_FIRMWARE,
                        inXml, outXML, commandPacket.getScannerInfo().getScannerID());
            }
        }else {
            fwUpdateResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            // Set before the call so that onScannerConnected's two-flag check passes and the
            // configuration load starts immediately.
            isWaitingForConfigUpdate = true;
            onScannerConnected();
        }
        return fwUpdateResult;
    }

    private String getFirmwarePluginFilePath(Context context, CommandPacket commandPacket) {
        /*
         * The extracted sms package is in the cache dir of the Application.
         * Each plugin rule in the .ldf file has a list of model numbers that it will update.
         * If the scanner model is in that list, the plugin file of the rule is used.
         * If the scanner is not in any model list of the ldf file, null is returned.
         * */
        String workDirectoryPath = context.getCacheDir().getAbsolutePath() + File.separator + WORK_DIRECTORY;
        String pluginFilePath = null;
        // Trimmed so that stray spaces in the scanner's model string do not stop a match.
        String scannerModel = commandPacket.getScannerInfo().getScannerModel().trim();
        ArrayList<LdfPlugin> ldfPluginArrayList = getSupportedModelListFromLdf(context);
        // There is no break, so if several rules match, the last one's plugin path wins.
        for (LdfPlugin ldfPlugin : ldfPluginArrayList) {
            if (ldfPlugin.getModelList().contains(scannerModel)) {
                // Windows-style separators in the .ldf are turned into forward slashes. For
                // example, Plugins\X.SCNPLG becomes work/Plugins/X.SCNPLG.
                String ldfPath = ldfPlugin.getPluginPath().replace("\\", "/");
                pluginFilePath = workDirectoryPath + File.separator + ldfPath;
            }
        }
        return pluginFilePath;
    }

    /**
     * The list is taken from the handler only after a full parse. A parse or I/O error therefore
     * yields an empty list, and the caller then finds no plugin path.
     */
    private ArrayList<LdfPlugin> getSupportedModelListFromLdf(Context context){
        String ldfFilePath = getLdfFilePath(context);
        // instantiate empty array list
        ArrayList<LdfPlugin> ldfPluginArrayList = new ArrayList<>();
        // obtain SAXParserFactory instance
        SAXParserFactory saxParserFactory  = SAXParserFactory.newInstance();
        try {
            //Security
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // obtain SAXParser instance
            SAXParser saxParser = saxParserFactory.newSAXParser();
            // instantiate our custom handler
            LdfFileHandler handler = new LdfFileHandler();
            // parse the XML
            saxParser.parse(new File(ldfFilePath), handler);
            // getting list of Xml plugins
            ldfPluginArrayList = handler.getLdfPluginArrayList();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        return ldfPluginArrayList;
    }

    /**
     * Any parse or I/O error returns false. The run then skips firmware and goes straight to the
     * configuration load.
     */
    private boolean isFirmwareUpdateRequired(Context context){
        /*
         * The firmwareUpdate attribute of the device element in the .ldf file
         * tells whether the firmware needs to be updated.
         * */

        String ldfFilePath = getLdfFilePath(context);
        boolean isCheckedFirmwareUpdate = false;
        // obtain SAXParserFactory instance
        SAXParserFactory saxParserFactory  = SAXParserFactory.newInstance();
        try {
            //Security
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // obtain SAXParser instance
            SAXParser saxParser = saxParserFactory.newSAXParser();
            // instantiate our custom handler
            LdfFileHandler handler = new LdfFileHandler();
            // parse the XML
            saxParser.parse(new File(ldfFilePath), handler);
            // getting the firmware update flag
            isCheckedFirmwareUpdate = handler.getIsFirmwareUpdateRequired();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        return isCheckedFirmwareUpdate;
    }

    /**
     * Returns the rule names in document order without duplicates. Errors yield an empty list.
     */
    public ArrayList<String> getDeviceGroupListFromLdf(Context context){
        String ldfFilePath = getLdfFilePath(context);
        // instantiate empty array list
        ArrayList<String> deviceArrayList = new ArrayList<>();
        // obtain SAXParserFactory instance
        SAXParserFactory saxParserFactory  = SAXParserFactory.newInstance();
        try {
            //Security
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // obtain SAXParser instance
            SAXParser saxParser = saxParserFactory.newSAXParser();
            // instantiate our custom handler
            LdfFileHandler handler = new LdfFileHandler();
            // parse the XML
            saxParser.parse(new File(ldfFilePath), handler);
            // getting list of device groups
            deviceArrayList = handler.getDeviceGroupsArrayList();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        return deviceArrayList;
    }

    /**
     * Returns an empty string when work holds no .ldf, and the parsers then receive that empty
     * path. Since listFiles has no fixed order, which .ldf counts as last depends on the file
     * system.
     */
    private String getLdfFilePath(Context context) {
        // Uses the last .ldf file found in the work directory.
        String ldfFilePath = "";
        File workDirectory = new File(context.getCacheDir().getAbsolutePath() + File.separator + WORK_DIRECTORY);
        for (File file : workDirectory.listFiles()) {
            if (file.getAbsolutePath().toLowerCase().endsWith(".ldf")) {
                ldfFilePath = file.getAbsolutePath();
            }
        }
        return ldfFilePath;
    }


    /**
     * Acts only for SMS-driven updates. The start command is posted to the main looper after a
     * 1000 ms delay.
     */
    public void launchNewFirmware(FirmwareUpdateEvent firmwareUpdateEvent) {
        if(firmwareExecutionFromSMS){
            Handler handler = new Handler(Looper.getMainLooper());
            // Start the new firmware after 1 second
            handler.postDelayed(() -> startNewFirmware(firmwareUpdateEvent), 1000);
        }
    }

    /**
     * Uses the stored command packet's SDK handler, so executeSmsPackage must have run. It sets
     * both waiting flags so that the next onScannerConnected loads the configuration.
     */
    public DCSSDKDefs.DCSSDK_RESULT startNewFirmware(FirmwareUpdateEvent firmwareUpdateEvent) {
        // Updated Firmware needs to be booted now by
        // calling start new firmware
        int scannerId = firmwareUpdateEvent.getScannerInfo().getScannerID();
        String inXml = "<inArgs><scannerID>" + scannerId + "</scannerID></inArgs>";
        StringBuilder outXML = new StringBuilder();
        DCSSDKDefs.DCSSDK_RESULT startNewFirmwareResult = mCommandPacket.getSdkHandler().dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_START_NEW_FIRMWARE, inXml, outXML, scannerId);
        isWaitingForFirmwareUpdateCompletion = true;
        isWaitingForConfigUpdate = true;
        return startNewFirmwareResult;
    }

    /**
     * Fires at most once per SMS run, because the first call that passes clears
     * firmwareExecutionFromSMS.
     */
    public void onScannerConnected() {
        if (firmwareExecutionFromSMS && isWaitingForConfigUpdate) {
            firmwareExecutionFromSMS = false;
            configUpdate();
        }
    }

    /**
     * Posts to the main looper, which then hands the work to AsyncTask's background executor. The
     * LOAD_CONFIGURATION command therefore runs off the main thread, and its result is only
     * logged.
     */
    private void configUpdate() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() ->
                AsyncTask.execute(() -> {
                    // Is an empty string when no configuration file matches the model, and that
                    // value is still sent as the argument.
                    String configFilePath = getConfigFilePath(mContext);

                    SDKHandler sdkHandler = mCommandPacket.getSdkHandler();
                    String inXml = "<inArgs>"
                            + "<scannerID>" + mCommandPacket.getScannerInfo().getScannerID() + "</scannerID>"
                            + "<cmdArgs>"
                            + "<arg-string>"
                            + configFilePath
                            + "</arg-string>"
                            + "</cmdArgs>"
                            + "</inArgs>";
                    StringBuilder outXML = new StringBuilder();
                    DCSSDKDefs.DCSSDK_RESULT configUpdateResult = sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_LOAD_CONFIGURATION,
                            inXml, outXML, mCommandPacket.getScannerInfo().getScannerID());

                    Log.i(DebugConfig.DEBUG_TYPE.TYPE_DEBUG.toString(), configUpdateResult.toString());
                }));

    }

    /**
     * Returns true only for an existing directory that holds an .ldf while no new package is
     * pending. Checking for a new package can delete the whole ZebraSMS tree as a side effect.
     */
    public boolean isAlreadyExtracted(String extractPath) {
        File directory = new File(extractPath);
        if (directory.exists()) {
            File[] fList = directory.listFiles();
            // Returns at the first .ldf found. Other files are not checked.
            for (File file : fList) {
                if (file.getPath().toLowerCase().endsWith(".ldf")) {
                    if(isNewSmsPackageAvailable()){
                        return false;
                    }else {
                        setExtractedToPath(extractPath);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Any stored path containing .smspkg counts as new. The whole ZebraSMS cache tree is removed
     * first, because copyToDirectory keeps files that are absent from the new package.
     */
    public boolean isNewSmsPackageAvailable() {
        if(mSmsPackagePath != null && mSmsPackagePath.contains(".smspkg")){
            File cacheDir = new File(mContext.getCacheDir().getAbsolutePath()+ File.separator + ZEBRA_SMS_DIRECTORY);
            deleteDirectory(cacheDir);
            return true;
        }
        return false;
    }

    /**
     * Searches work/config_files. When several files match the model prefix, the last one listed
     * wins.
     */
    private String getConfigFilePath(Context context) {
        String configFilePath = "";
        File configFiles = new File(context.getCacheDir().getAbsolutePath() + File.separator + WORK_DIRECTORY+File.separator+CONFIG_FILES_DIRECTORY);
        if(configFiles!=null && configFiles.length() > 0) {
            for (File file : configFiles.listFiles()) {
                // The configuration file of this scanner's model, e.g. Config_File_AB1234....scncfg for an AB1234-SR20
                if (file.getName().startsWith("Config_File_" + mCommandPacket.getScannerInfo().getScannerModel().split("-")[0]) && file.getAbsolutePath().toLowerCase().endsWith(".scncfg")) {
                    configFilePath = file.getAbsolutePath();
                }
            }
        }
        return configFilePath;
    }

    /**
     * Streams the zip entry by entry into temp. Only a complete extraction is copied to work and
     * deletes the package document.
     */
    public boolean extractSmsPackage(Context context, Uri smsPackageUri) {
        boolean result = false;
        String unzipLocation = context.getCacheDir().getAbsolutePath() + File.separator + TEMP_DIRECTORY;
        InputStream inputStream = null;
        ZipInputStream zipInputStream = null;
        // The descriptor is opened in read-write mode and closed by try-with-resources. The two
        // streams built on it are closed in the finally block.
        try (ParcelFileDescriptor parcelFileDescriptor = context.getApplicationContext().getContentResolver().openFileDescriptor(smsPackageUri, READ_WRITE_PERMISSION)) {
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            inputStream = new FileInputStream(fileDescriptor);
            zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry zipEntry;
            int count;
            byte[] buffer = new byte[1024];
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String filename = zipEntry.getName();
                File targetDirectory = new File(unzipLocation);
                File unZippedFile = new File(unzipLocation + File.separator + filename);
                String canonicalDestinationPath = unZippedFile.getCanonicalPath();
                // Reject entries that would be written outside the target directory
                if (!canonicalDestinationPath.startsWith(targetDirectory.getCanonicalPath())) {
                    throw new IOException("Entry is outside of the target directory");
                }else {
                    if (zipEntry.isDirectory()) {
                        unZippedFile.mkdirs();
                    } else {
                        // Parent directories must exist before the file can be created
                        File parentDir = new File(unZippedFile.getParent());
                        parentDir.mkdirs();
                        if (!unZippedFile.createNewFile()) {
                            result = false;
                        }
                        try (FileOutputStream unZippedFileOutputStream = new FileOutputStream(unZippedFile)) {
                            // A read returning 0 or less marks the end of the current entry. The
                            // loop then moves to the next entry.
                            while ((count = zipInputStream.read(buffer)) > 0) {
                                unZippedFileOutputStream.write(buffer, 0, count);
                            }
                        }
                    }
                    // Closes the current entry so that getNextEntry moves cleanly to the following
                    // one.
                    zipInputStream.closeEntry();
                }
            }
            setExtractedToPath(unzipLocation);
            result = true;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        } finally {
            // The streams are always closed. Only a whole extraction deletes the package document
            // and is copied from temp to work, so a failed one can be run again.
            closeSafely(inputStream);
            closeSafely(zipInputStream);
            if (result) {
            // delete the smspkg file after extraction.
            deleteFile(context,smsPackageUri);
            // now copy the files from tmp to work directory.
            File sourceLocation= new File(context.getCacheDir().getAbsolutePath() + File.separator + TEMP_DIRECTORY);
            File targetLocation= new File(context.getCacheDir().getAbsolutePath() + File.separator + WORK_DIRECTORY);
            // The method's final result becomes the copy's result, so a failed copy reports the
            // whole extraction as failed.
            result = copyToDirectory(sourceLocation,targetLocation);
            }
        }
        return result;
    }

    /**
     * Copies recursively and overwrites files of the same name. Files in the target that are
     * absent from the source remain. mkdir creates only one level, and the recursion supplies the
     * parents. Returns false if a file could not be copied.
     */
    private boolean copyToDirectory(File sourceLocation, File targetLocation) {
        boolean copied = true;
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            // Children are matched by index to the names from list, and each one is copied into a
            // target child of the same name.
            for (int i=0; i<sourceLocation.listFiles().length;i++) {
                copied &= copyToDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {
            try (
                    InputStream inputStream = new FileInputStream(sourceLocation);
                    OutputStream outputStream = new FileOutputStream(targetLocation))
            {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            } catch (IOException e) {
                e.printStackTrace();
                copied = false;
            }
        }
        return copied;
    }

    /**
     * Wraps the single document Uri and deletes it. The delete result is not checked.
     */
    public void deleteFile(Context context, Uri targetUri) {
        DocumentFile smsPackageFile = DocumentFile.fromSingleUri(context,targetUri);
        smsPackageFile.delete();
    }

    /**
     * Deletes depth-first so that each directory is empty before its own delete. Failures are
     * logged, not thrown, and the walk continues.
     */
    public static void deleteDirectory(File directoryToDelete) {
        if (!directoryToDelete.exists())
            return;

        if (directoryToDelete.isDirectory()) {
            for (File child : directoryToDelete.listFiles())
                deleteDirectory(child);
        }

        if (!directoryToDelete.delete()) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Error while deleting " + directoryToDelete.getPath());
        }
    }

    /**
     * Returns true only when close succeeds. It returns false for null or for an IOException,
     * which it prints and does not rethrow.
     */
    public boolean closeSafely(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * ZebraSMS is created before its subdirectories because createDirectory makes only one level.
     * The first failure stops the chain.
     */
    private boolean createDirectoryStructure(Context context) {
        if(createDirectory(context,ZEBRA_SMS_DIRECTORY)){
            if(createDirectory(context,TEMP_DIRECTORY)){
                if(createDirectory(context,WORK_DIRECTORY)){
                    return true;
                }else {
                    return false;
                }
            }else {
                return false;
            }
        }else {
            return false;
        }
    }

    /**
     * Returns true if the directory already exists or mkdir creates it. Its parent must already
     * exist.
     */
    private boolean createDirectory(Context context, String filePath) {
        String toLocation = context.getCacheDir().getAbsolutePath() + File.separator + filePath;
        File directory = new File(toLocation);
        if(!directory.exists()){
            return directory.mkdir();
        }else {
            return true;
        }
    }
}
