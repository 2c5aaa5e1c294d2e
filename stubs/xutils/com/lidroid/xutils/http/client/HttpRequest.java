// Replacement for xUtils 2's HttpRequest, written for this app from its calls (not the original library).
package com.lidroid.xutils.http.client;

/** Only holds the request methods; the request itself runs in HttpHandler over HttpURLConnection. */
public class HttpRequest {

    private HttpRequest() {
    }

    public enum HttpMethod {
        /**
         * Only GET and POST; xUtils 2 also has PUT, DELETE and others.
         */
        GET, POST
    }
}
