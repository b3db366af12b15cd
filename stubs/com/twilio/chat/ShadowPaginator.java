/*
 * STAND-IN: this file is part of the stand-in for the library's native core and the chat service,
 * which cannot be had (see the README). It answers Paginator's native methods under Robolectric.
 */
package com.twilio.chat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Paginator.class)
public class ShadowPaginator {
    @RealObject private Paginator<?> realPaginator;

    @Implementation
    @SuppressWarnings("rawtypes")
    protected void nativeRequestNextPage(Object parent, String nextPageToken, CallbackListener listener) {
        StandIn.page(parent, nextPageToken, listener);
    }

    @Implementation
    protected void nativeDispose() {
        StandIn.dispose(realPaginator);
    }
}
