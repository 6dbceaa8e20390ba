/*
 * Downloads an image over HTTP and decodes it into a Bitmap, returning null on any failure.
 */
package fi.lanrovia.hbx.api.client.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {

    private static final String TAG = DownloadUtil.class.getSimpleName();

    /**
     * Blocks on network I/O, so it must run off the main thread, which Android forbids for
     * networking. It returns null if the stream cannot be decoded or any exception is thrown; the
     * finally block closes the stream whenever it was opened.
     */
    public static Bitmap downloadBitmap(String url) {
        InputStream in = null;

        try {
            // Forge the HTTP request
            URL tempUrl = new URL(url);
            HttpURLConnection httpConn = (HttpURLConnection) tempUrl.openConnection();

            // Retrieve the response
            in = httpConn.getInputStream();
            Bitmap image = BitmapFactory.decodeStream(in);
            return image;
        } catch (IOException e) {
            Log.w(TAG, "I/O error while retrieving bitmap from " + url, e);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Incorrect URL: " + url);
        } catch (Exception e) {
            Log.w(TAG, "Error while retrieving bitmap from " + url, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return null;
    }
}
