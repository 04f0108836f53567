/*
 * Static file helpers that report their outcome as a boolean and log exceptions instead of
 * throwing them. copy is the byte loop beneath copyToFolder and move, and both of those call
 * createFolder first to make sure the destination directory exists. move copies and then deletes
 * the source, falling back to deleting the destination when the copy fails. pathExists and
 * existsInAssets only probe: the first checks the file system, the second tries to open an app
 * asset.
 */
package com.seldera.dating;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.seldera.gear.GearActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DSUtils {

    private static final String LOG_TAG = "Utils";
    

    /**
     * The nested class is named File, so code inside it has to write java.io.File in full.
     */
    public static class File {

        private static final String LOG_TAG = "Utils.File";



        //Note: streams are not closed here, the caller owns them
        public static boolean copy(InputStream inputStream, OutputStream outputStream) {
            // Stays false if any read or write throws, and bytes already written are left in
            // outputStream.
            boolean success = false;

            try {
                byte[] buffer = new byte[1024];
                int bytesRead;
                
                // The 1024-byte buffer splits a 2500-byte stream into writes of 1024, 1024 and
                // 452; read returns -1 at end of stream, which ends the loop.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                
                success = true;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while copying file: " + e.getMessage());
                e.printStackTrace();
            }

            return success;
        }



        public static AssetManager getAssetManager() {
            // Unlike the other helpers this has no try block, so anything thrown by getInstance or
            // getAssets reaches the caller.
            return GearActivity.getInstance().getAssets();
        }



        /**
         * An existing target counts as success and is not overwritten; in that case inputStream is
         * never read, and it is never closed here.
         */
        public static boolean copyToFolder(String toFolder, String filename, InputStream inputStream) {
            Log.d(LOG_TAG, "Preparing to copy " + filename + " to " + toFolder);

            boolean success = false;

            try {
                boolean fileAlreadyExists = new java.io.File(toFolder, filename).exists();

                if (!fileAlreadyExists) {
                    // The result is not checked; if the folder cannot be made, FileOutputStream
                    // throws and the catch below returns false.
                    createFolder(toFolder);

                    // try-with-resources closes the output file before success is logged, while
                    // inputStream stays open for the caller.
                    try (FileOutputStream outputStream = new FileOutputStream(new java.io.File(toFolder, filename))) {
                        success = copy(inputStream, outputStream);
                    }

                    if (success) {
                        Log.d(LOG_TAG, "File " + filename + " successfully copied to " + toFolder);
                    }
                }
                else {
                    Log.d(LOG_TAG, "File " + filename + " already exists in " + toFolder);
                    success = true;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while copying file " + filename + " to " + toFolder + " : " + e.getMessage());
                e.printStackTrace();
            }

            return success;
        }



        public static boolean move(String fromFilenameFullPath, String toFilenameFullPath) {
            boolean success = false;

            // The comparison ignores case, so "/a/B.txt" and "/a/b.txt" count as the same place
            // and false is returned without touching either file. Null paths skip this check.
            if (fromFilenameFullPath != null && toFilenameFullPath != null && fromFilenameFullPath.toLowerCase().equals(toFilenameFullPath.toLowerCase())) {
                Log.d(LOG_TAG, "Tried to move a file to its current location: from = " + fromFilenameFullPath + "    to = " + toFilenameFullPath);
                return success;
            }

            Log.d(LOG_TAG, "Preparing to move file from " + fromFilenameFullPath + " to " + toFilenameFullPath);

            java.io.File fromFile;
            java.io.File toFile;

            try {
                // new java.io.File(null) throws NullPointerException, which ends up here and
                // returns false.
                fromFile = new java.io.File(fromFilenameFullPath);
                toFile = new java.io.File(toFilenameFullPath);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while preparing to move file from " + fromFilenameFullPath + " to " + toFilenameFullPath + " : " + e.getMessage());
                e.printStackTrace();
                return false;
            }

            // getParent() is null for a bare file name; createFolder then catches the resulting
            // exception and returns false, so move returns false without copying.
            String toFolder = toFile.getParent();

            if (createFolder(toFolder)) {
                try {
                    // The source is opened first, so a missing source throws before any
                    // destination file is created, and the outer catch handles it.
                    try (InputStream inputStream = new FileInputStream(fromFilenameFullPath); OutputStream outputStream = new FileOutputStream(toFilenameFullPath)) {
                        success = copy(inputStream, outputStream);
                    }

                    if (success) {
                        Log.d(LOG_TAG, "File successfully copied to " + toFilenameFullPath);

                        try {
                            //Delete original file after successful copying
                            fromFile.delete();
                            Log.d(LOG_TAG, "Original file deleted from " + fromFilenameFullPath);
                        }
                        catch (Exception e) {
                            Log.e(LOG_TAG, "Couldn't delete " + ((success == true) ? "original" : "destination") + " file: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    else {
                        try {
                            //Delete destination file after failed moving while leaving the original one as is
                            toFile.delete();
                        }
                        catch (Exception e) {
                            Log.e(LOG_TAG, "Couldn't delete " + ((success == true) ? "original" : "destination") + " file: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception while moving file from " + fromFilenameFullPath + " to " + toFilenameFullPath + " : " + e.getMessage());
                    e.printStackTrace();
                }
            }

            return success;
        }



        /**
         * Returns true when the path existed or mkdirs created it; it checks only exists(), so an
         * existing regular file at that path also yields true.
         */
        public static boolean createFolder(String folderFullPath) {
            boolean success = false;

            try {
                java.io.File folder = new java.io.File(folderFullPath);

                if (!folder.exists()) {
                    folder.mkdirs();
                }

                success = folder.exists();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while trying to create folder " + folderFullPath + " : " + e.getMessage());
                e.printStackTrace();
            }

            return success;
        }



        public static boolean pathExists(String path, boolean isFolder) {
            boolean exists = false;

            try {
                java.io.File file = new java.io.File(path);
                // A missing path gives false either way, and so does a path of the other kind,
                // such as a folder checked with isFolder false.
                exists = (isFolder) ? file.isDirectory() : file.isFile();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while checking whether " + ((isFolder) ? "folder " : "file ") + path + " exists: " + e.getMessage());
                e.printStackTrace();
            }

            return exists;
        }



        public static boolean existsInAssets(String filenameFullPath, Activity mainActivity) {
            boolean exists = false;

            String substitutedFilenameFullPath = filenameFullPath;
            // This runs outside the try, so a null path throws NullPointerException to the caller.
            // The suffix test is case-sensitive: "maps/x.PK2" is looked up as "maps/x.PK2.jpg".
            if (substitutedFilenameFullPath.endsWith(".P00") || substitutedFilenameFullPath.endsWith(".PK2"))
                substitutedFilenameFullPath += ".jpg";

            try {
                AssetManager assetManager = mainActivity.getResources().getAssets();
                // open throws when the asset is missing, which leaves exists false; the stream is
                // closed at once because only its existence matters.
                InputStream is = assetManager.open(substitutedFilenameFullPath);

                if (is != null)
                    is.close();

                exists = true;
            } catch(Exception e) {}

            return exists;
        }



    }

}
