/*
 * Receives the Response of a request queued by API, on OkHttp's background thread.
 */
package com.draralio.api;

import okhttp3.Response;

public interface Callback {

    void onResponse(Response response);
}
