/*
 * Fetches a URL with a blocking HTTP GET through the Apache HttpClient and returns the response
 * body as one string. fetchText builds the client, readBody decodes the entity using the charset
 * chosen by getEntityCharset, and any exception on that path is swallowed so the caller gets an
 * empty string instead.
 */
package unnamed;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpHelper {
    public static String fetchText(String url)
    {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params,
                "UTF-8");
        // Turns off the Expect: 100-continue handshake, so the client does not wait for an interim
        // response before sending.
        params.setBooleanParameter("http.protocol.expect-continue", false);
        // A new client is built on every call; nothing is pooled or reused between fetches.
        HttpClient client = new DefaultHttpClient(params);
        HttpGet get = new HttpGet(url);
        String txt = "";
        try {
            HttpResponse resp = client.execute(get);
            txt = readBody(resp);
        } catch (Exception e) {
            // Any failure yields an empty result.
        }
        return txt;
    }

    private static final String readBody(final HttpResponse response)
            throws Exception {
        String ret = "";
        InputStream stream = null;
        BufferedReader reader;
        StringBuilder sb;
        String line;
        final String charset = getEntityCharset(response.getEntity());

        stream = response.getEntity().getContent();
        reader = new BufferedReader(new InputStreamReader(stream,
                charset));
        sb = new StringBuilder();
        // readLine strips line terminators and nothing adds them back, so a multi-line body comes
        // back joined into a single line.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        ret = sb.toString();
        stream.close();
        return ret;
    }

    private static String getEntityCharset(HttpEntity entity)
            throws ParseException {
        // A response without an entity ends here; fetchText catches the exception and returns the
        // empty string.
        if (entity == null) {
            throw new IllegalArgumentException(
                    "HTTP entity may not be null");
        }
        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                // Only the charset parameter of the first Content-Type element is read; for
                // example text/html; charset=ISO-8859-1 gives ISO-8859-1, and a missing or empty
                // value falls back to UTF-8.
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }

        if (TextUtils.isEmpty(charset)) {
            charset = "UTF-8";
        }
        return charset;
    }
}
