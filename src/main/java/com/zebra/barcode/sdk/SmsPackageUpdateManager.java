package com.zebra.barcode.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.zebra.scannercontrol.CommandPacket;
import com.zebra.scannercontrol.DCSSDKDefs;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts an SMS package into the application cache
 * and copies the extracted content into the work directory.
 */
public class SmsPackageUpdateManager {

    /**
     * getInstance does no locking, so the single-instance rule holds only when callers come from
     * one thread.
     */
    private static SmsPackageUpdateManager instance = null;
    String readWritePermission = "rw";
    String tempDirectory = "temp";
    String workDirectory = "work";
    private String extractedToPath;

    public String getExtractedToPath() {
        return extractedToPath;
    }

    public void setExtractedToPath(String extractedToPath) {
        this.extractedToPath = extractedToPath;
    }

    private SmsPackageUpdateManager() {
    }

    /**
     * Get instance of SmsPackageUpdateManager
     */
    public static SmsPackageUpdateManager getInstance() {
        if (instance == null) instance = new SmsPackageUpdateManager();
        return instance;
    }

    /**
     * Execute SMS package update
     */
    public DCSSDKDefs.DCSSDK_RESULT executeSmsPackage(Context context,
                                                      CommandPacket commandPacket) {

        String smsPackageUri = commandPacket.getSmsPackagePath();
        // Same directory that extractSmsPackage unpacks into, so the early-return check below
        // looks at the previous extraction.
        String unzipLocation = context.getCacheDir().getAbsolutePath() + File.separator + tempDirectory;

        //Make sure directory structure was created, before files are extracted.
        if (this.createDirectoryStructure(context)) {
            //If the sms file was already extracted
            if (isAlreadyExtracted(unzipLocation)) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            //Unzip package into provided directory
            if (this.extractSmsPackage(context, Uri.parse(smsPackageUri)))
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        }

        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;

    }

    /**
     * Check if file is already extracted
     */
    private boolean isAlreadyExtracted(String extractPath) {
        // One file ending in ".ldf" in any case, e.g. "PKG.LDF", counts as a finished extraction;
        // other leftover files do not.
        File cacheDirectory = new File(extractPath);
        for (File file : cacheDirectory.listFiles()) {
            if (file.getPath().toLowerCase().endsWith(".ldf")) {
                setExtractedToPath(extractPath);
                return true;
            }
        }
        return false;
    }

    /**
     * Extract a given sms package
     */
    private boolean extractSmsPackage(Context context, Uri smsPackageUri) {
        byte[] buffer = new byte[1024];
        ZipInputStream zipInputStream = null;
        InputStream fileInputStream = null;
        String unzipLocation = context.getCacheDir().getAbsolutePath() + File.separator + tempDirectory;
        boolean zipExtracted = false;

        // Opened in "rw" mode although only read here; if the provider refuses write access, the
        // exception is caught below and the method returns false.
        try (ParcelFileDescriptor parcelFileDescriptor = context.getApplicationContext().getContentResolver().openFileDescriptor(smsPackageUri, readWritePermission);) {

            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            fileInputStream = new FileInputStream(fileDescriptor);
            zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
            ZipEntry currentZipFile;

            while ((currentZipFile = zipInputStream.getNextEntry()) != null) {
                String fileName = currentZipFile.getName();

                // Entry names come from the archive and may contain "../". The separator appended
                // in the check below matters: "../temp2/a" resolves to a path starting with
                // ".../temp" but not ".../temp/", so it is skipped.
                File outgoingFile = new File(unzipLocation + File.separator + fileName);

                // Skip entries that would resolve outside the extraction directory
                if (!outgoingFile.getCanonicalPath().startsWith(new File(unzipLocation).getCanonicalPath() + File.separator)) {
                    // Closing the entry discards its unread data before moving to the next one.
                    zipInputStream.closeEntry();
                    continue;
                }

                if (currentZipFile.isDirectory()) {
                    outgoingFile.mkdirs();
                } else {
                    // The parent is created even when the archive has no directory entry for it,
                    // e.g. "a/b/c.txt" listed alone.
                    File parent = new File(outgoingFile.getParent());
                    parent.mkdirs();

                    outgoingFile.createNewFile();

                    // Reads stop at the end of the current entry, so each file gets only its own
                    // bytes; an existing file of the same name is overwritten.
                    try (FileOutputStream unZippedFileOutputStream = new FileOutputStream(outgoingFile)) {
                        int count;

                        while ((count = zipInputStream.read(buffer)) > 0) {
                            unZippedFileOutputStream.write(buffer, 0, count);
                        }
                    }
                }

                zipInputStream.closeEntry();
            }
            setExtractedToPath(unzipLocation);
            zipExtracted = true;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        } finally {
            // The streams are closed on success and failure alike; only a whole extraction deletes
            // the source document and is copied from temp into work, so a failed one can be run again.
            closeSafely(fileInputStream);
            closeSafely(zipInputStream);
            if (zipExtracted) {
            deleteFile(context, smsPackageUri);

            // The extra "/" after File.separator gives a doubled separator, which File collapses,
            // so these name the same temp and work directories as above.
            File sourceLocation = new File(context.getCacheDir().getAbsolutePath() + File.separator + "/temp");
            File targetLocation = new File(context.getCacheDir().getAbsolutePath() + File.separator + "/work");
            copyToDirectory(sourceLocation, targetLocation);
            }
        }

        return zipExtracted;
    }

    /**
     * Function to copy the content from one folder to
     * another directory
     *
     * @param sourceLocation The source location
     * @param targetLocation The target location
     */
    private void copyToDirectory(File sourceLocation, File targetLocation) {
        // Depth-first recursion; mkdir creates one level only, which is enough because the parent
        // was made one level up.
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < sourceLocation.listFiles().length; i++) {
                copyToDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {
            try {
                // Existing target files are overwritten; a failed copy is logged and the remaining
                // files are still copied.
                try (InputStream in = new FileInputStream(sourceLocation)) {
                    try (OutputStream out = new FileOutputStream(targetLocation)) {
                        // Copy the bits from input stream to output stream
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delete file from URI
     *
     * @param context   Context
     * @param targetUri Document file uri
     */
    public void deleteFile(Context context, Uri targetUri) {
        // The boolean result of delete is not checked.
        DocumentFile smsPackageFile = DocumentFile.fromSingleUri(context, targetUri);
        smsPackageFile.delete();
    }

    /**
     * Safely close a closeable
     *
     * @param closeable Closeable object
     * @return True if closable closed false otherwise
     */
    private boolean closeSafely(Closeable closeable) {
        // Returns false both for null and for a close that threw.
        boolean closed = false;

        if (closeable != null) {
            try {
                closeable.close();
                closed = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return closed;
    }

    /**
     * Create directory structure
     */
    private boolean createDirectoryStructure(Context context) {
        // && short-circuits, so work is not created when temp fails.
        if (this.createDirectory(context, tempDirectory) && this.createDirectory(context, workDirectory))
            return true;

        Toast.makeText(context, "Error occurred during directory structure creation...", Toast.LENGTH_SHORT).show();

        return false;
    }

    /**
     * Create directory with given path
     */
    private boolean createDirectory(Context context, String filePath) {
        String toLocation = context.getCacheDir().getAbsolutePath() + File.separator + filePath;
        File directory = new File(toLocation);

        if (!directory.exists()) {
            // mkdir creates one level only, which is enough because getCacheDir() already exists.
            return directory.mkdir();
        }

        return true;
    }
}
