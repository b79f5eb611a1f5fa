/*
 * Fetches an image over HTTP with a new DefaultHttpClient for each call and decodes it to a
 * Bitmap, returning null instead of throwing on any failure.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class BitmapDownloader {
    public static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG ;

    /**
     * Blocks on network I/O, so callers need a background thread; returns null when the URL is
     * malformed, the request fails or the body cannot be decoded as an image.
     */
    public static Bitmap downloadBitmap(final String urlString) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(urlString);
            HttpUriRequest request = new HttpGet(url.toURI());
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            // Reads the whole response body into memory before decoding.
            final BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
            InputStream contentStream = bufferedEntity.getContent();
            bitmap = BitmapFactory.decodeStream(contentStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


}
