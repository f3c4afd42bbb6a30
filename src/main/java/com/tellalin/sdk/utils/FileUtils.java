/*
 * Copies a file by streaming 8 KiB chunks from a FileInputStream to a FileOutputStream, which
 * creates or truncates target first. An IOException is logged with both paths and turned into
 * false. Both streams are closed in finally, and close failures are ignored.
 */
package com.tellalin.sdk.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Overwrites target with the bytes of source.
     *
     * @return true, if the whole file was copied, else false
     */
    public static boolean copyFile(File source, File target)
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                // Writes only the bytes just read, since the last chunk is usually shorter than
                // the buffer: a 20000-byte file goes as 8192, 8192, then 3616.
                out.write(buffer, 0, read);
            }
            return true;
        }
        catch (IOException e)
        {
            Log.e(TAG, "Could not copy " + source + " to " + target, e);
            return false;
        }
        finally
        {
            try
            {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}
