/*
 * Writes complete HTML responses to Jetty callback requests. There are three variants: a 308
 * redirect with a fallback link, a 500 error page and a 200 page. Each one encodes the body as
 * UTF-8 and sets a byte-accurate Content-Length, an HTML content type and no-cache. It then writes
 * the body as the last chunk, so the response is finished and the callback is notified when the
 * write ends.
 */
package t3.common.oidc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.ContentType;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class RedirectResponses {

    /**
     * Sends a permanent redirect. The Location header does the redirect, and the body's link is a
     * fallback for clients that do not follow it. The URL is placed into the HTML exactly as
     * given.
     */
    public static void sendRedirect(Response response, Callback callback, String url) {
        String html = "<html><body>Redirecting to <a href=\"" + url + "\">" + url + "</a></body></html>";

        // The length comes from the encoded bytes, not the characters. For example, "é" is one
        // character but two bytes.
        ByteBuffer content = StandardCharsets.UTF_8.encode(html);
        response.setStatus(HttpStatus.PERMANENT_REDIRECT_308);
        HttpFields.Mutable responseHeaders = response.getHeaders();
        responseHeaders.put(HttpHeader.LOCATION.asString(), url);
        responseHeaders.put(HttpHeader.CONTENT_TYPE, ContentType.TEXT_HTML.withCharset(StandardCharsets.UTF_8).toString());
        responseHeaders.put(HttpHeader.CONTENT_LENGTH, String.valueOf(content.remaining()));
        responseHeaders.put(HttpHeader.CACHE_CONTROL, "no-cache");
        // Passing true marks this write as the last, which completes the response.
        response.write(true, content, callback);
    }

    /**
     * Sends the given HTML with status 500. The header order here does not matter, since nothing
     * is written until the call below.
     */
    public static void sendServerError(Response response, Callback callback, String html) {
        ByteBuffer content = StandardCharsets.UTF_8.encode(html);
        HttpFields.Mutable responseHeaders = response.getHeaders();
        response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
        responseHeaders.put(HttpHeader.CONTENT_TYPE, ContentType.TEXT_HTML.withCharset(StandardCharsets.UTF_8).toString());
        responseHeaders.put(HttpHeader.CONTENT_LENGTH, String.valueOf(content.remaining()));
        responseHeaders.put(HttpHeader.CACHE_CONTROL, "no-cache");
        response.write(true, content, callback);
    }
    /**
     * Sends the given HTML with status 200.
     */
    public static void sendHtml(Response response, Callback callback, String html) {
        ByteBuffer content = StandardCharsets.UTF_8.encode(html);
        HttpFields.Mutable responseHeaders = response.getHeaders();
        response.setStatus(HttpStatus.OK_200);
        responseHeaders.put(HttpHeader.CONTENT_TYPE, ContentType.TEXT_HTML.withCharset(StandardCharsets.UTF_8).toString());
        responseHeaders.put(HttpHeader.CONTENT_LENGTH, String.valueOf(content.remaining()));
        responseHeaders.put(HttpHeader.CACHE_CONTROL, "no-cache");
        response.write(true, content, callback);
    }
}
