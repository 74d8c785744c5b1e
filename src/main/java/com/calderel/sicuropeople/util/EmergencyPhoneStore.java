/*
 * Keeps the emergency number in a hidden ".EmergencyPhone" file in the app's external files
 * directory. saveEmergencyPhone replaces the file with the given text, and loadEmergencyPhone
 * reads back its first line. Both do nothing when external storage is not mounted. Loading returns
 * "" unless that line begins with "tel:", so a number saved without that prefix never loads.
 */
package com.calderel.sicuropeople.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class EmergencyPhoneStore {

    public static String loadEmergencyPhone(Context context) {
        Log.d("External Store", "Load Phone started");

        String strNumber = "";
        boolean isExistExternalStorage = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isExistExternalStorage) {
            File mFile = context.getExternalFilesDir(null);
            // Null when the storage is not available just now, as on saving.
            if ( mFile != null && mFile.exists() ) {
                Log.d("External Store", "Load Phone - getExternalFilesDir exists");
                File file = new File(mFile + "/" + ".EmergencyPhone");
                try {
                    if(file.exists()){
                        BufferedReader bufferedReader =  new BufferedReader(new FileReader(file));
                        String line = bufferedReader.readLine();
                        // The second line is read and discarded; only the first line counts.
                        bufferedReader.readLine();

                        // The whole line, prefix included, is returned, e.g. "tel:123".
                        // An empty file gives a null first line.
                        if ( line != null && line.startsWith("tel:") ) strNumber = line;
                        bufferedReader.close();

                        Log.d("External Store", "Load Phone - successful");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("External Store", "Exception");
                }
            }
            Log.d("External Store", "Load Phone - return value - " + strNumber);

        } // if (isExistExternalStorage)
        // Returns "" rather than null when storage is unmounted, the file is missing or
        // unreadable, or the line lacks the prefix.
        return strNumber;
    }


    public static void saveEmergencyPhone(Context context, String digits) {
        boolean isExistExternalStorage = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isExistExternalStorage) {
            File mFile = context.getExternalFilesDir(null);
            // Missing directories are created; a null directory means the storage is unavailable,
            // and nothing is written.
            if (mFile != null && !mFile.exists()) {
                mFile.mkdirs();
            }

            if (mFile == null ) {
                return;
            }

            File tempDir = new File(mFile + "/");
            BufferedWriter mWriter;
            File file = new File(tempDir, ".EmergencyPhone");

            try {

                // Deleting first makes the append writer start on an empty file, so the file holds
                // only this value, with no newline added.
                if (file.exists()) {

                    file.delete();

                }

                file.createNewFile();

                mWriter = new BufferedWriter(new FileWriter(file, true));

                mWriter.append(digits);

                mWriter.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } // if (isExistExternalStorage)
    }


}
