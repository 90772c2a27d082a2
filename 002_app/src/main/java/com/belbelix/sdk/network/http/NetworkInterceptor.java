package com.belbelix.sdk.network.http;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Interceptors can observe and transform requests and responses. Typically a interceptor will
 * do one of the following:
 *
 * Rewrite the request before it is sent to the server.
 * Rewrite the response before it is read by the app.
 */
interface NetworkInterceptor {

    @NonNull
    HttpResponse intercept(@NonNull Chain chain) throws IOException;

    /**
     * Passed to each interceptor; getRequest and getFactory give what this step received.
     */
    interface Chain {

        @NonNull
        HttpRequest getRequest();

        /**
         * Hands a request, possibly rewritten, and a content factory onward, and returns the
         * response that comes back.
         */
        @NonNull
        HttpResponse proceed(@NonNull HttpRequest request, @NonNull ResponseContentFactory<?> factory) throws IOException;

        @NonNull
        ResponseContentFactory<?> getFactory();
    }
}
