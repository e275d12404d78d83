/*
 * Reads files bundled in the app's assets. One method returns an asset as UTF-8 text and the other
 * streams an asset's bytes to a file path. Both catch I/O errors and report them only through the
 * return value: an empty string or false.
 */
package com.sellalia.utils;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 从assets中读取文本文件内容工具类
 */
public class AssetUtil {
    public static String readAssetText(Context context, String fileName) {
        try {
            StringBuffer sb = new StringBuffer();

            InputStream is;
            is = context.getAssets().open(fileName);
            // The UTF-8 reader, not the loop, decodes the bytes, so a multi-byte character is
            // never split at the 1024-char chunk boundary.
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            char[] inputBuffer = new char[1024];
            int charRead;
            while ((charRead = isr.read(inputBuffer)) != -1) {
                String readString = new String(inputBuffer, 0, charRead);
                sb.append(readString);
            }
            is.close();
            return sb.toString();
        } catch (IOException e) {
            DebugLog.logError(e.toString());
        }
        // Reached only after an IOException, so a caller cannot tell a failed read from an empty
        // asset.
        return "";
    }

    public static boolean copyAsset(Context context, String fileName, String newFileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            File toFile = new File(newFileName);
            // If the file already exists, createNewFile just returns false, and FileOutputStream
            // below truncates and overwrites it anyway.
            toFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(toFile);
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            // read returns -1 at the end of the stream, and the loop also stops on a zero-length
            // read.
            while ((byteCount = is.read(buffer)) > 0) {
                fos.write(buffer, 0, byteCount);
            }
            fos.close();
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
