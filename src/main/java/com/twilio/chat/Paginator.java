package com.twilio.chat;

import com.twilio.chat.internal.CallbackListenerForwarder;
import com.twilio.messaging.internal.Logger;

import java.util.ArrayList;

/**
 * This class is the paginator for paginated data in client.
 * It holds one page of items and allows requesting the next page.
 *
 * @param <T> type of the items on a page
 */
public final class Paginator<T> implements Disposable {
    private static final Logger logger = Logger.getLogger(Paginator.class);
    private boolean isDisposed = false;

    private long nativeHandle;

    private final Object parent;
    private final String nextPageToken;
    private final ArrayList<T> items;

    /**
     * The constructor is private, so no other Java class creates a page. All four fields are set
     * only here.
     */
    private Paginator(long nativeHandle, Object parent,
                      ArrayList<T> items, String nextPageToken) {
        this.nativeHandle = nativeHandle;
        this.parent = parent;
        this.nextPageToken = nextPageToken;
        this.items = items;
    }

    /**
     * Returns this page's payload of {@link T} items
     *
     * @return list of {@link T} objects
     */
    public ArrayList<T> getItems() {
        checkDisposed("getItems");
        // Returns the held list itself, not a copy. Changes a caller makes show up on later calls.
        return this.items;
    }

    /**
     * Returns the number of items on this page.
     *
     * @return number of items
     */
    public long getPageSize() {
        checkDisposed("getPageSize");
        // The int size is widened to long. For example, a page of 50 items returns 50L.
        return this.items.size();
    }

    /**
     * A flag indicating if this page has a next page of data.
     * Returns true or false. If there is another page it returns true
     */
    public boolean hasNextPage() {
        checkDisposed("hasNextPage");
        // A null token and an empty token both mean this is the last page.
        return nextPageToken != null && !nextPageToken.isEmpty();
    }

    /**
     * Request next page
     *
     * @param listener {@link CallbackListener} gets called when page is gotten
     */
    public void requestNextPage(CallbackListener<Paginator<T>> listener) {
        checkDisposed("requestNextPage");
        // Asking past the last page throws IllegalStateException instead of reaching native code.
        if (!hasNextPage()) {
            throw new IllegalStateException(
                "Paginator.requestNextPage called when no next page available");
        }

        // The next page arrives at the listener as a new Paginator. This page keeps its own final
        // items and token, and parent is passed back along with the token.
        nativeRequestNextPage(parent, nextPageToken,
            new CallbackListenerForwarder<Paginator<T>>(listener));
    }

    @Override
    public void dispose() {
        synchronized (this) {
            checkDisposed("dispose");
            // A repeated dispose only logs. nativeDispose runs at most once.
            if (!isDisposed) {
                nativeDispose();
            }
            nativeHandle = 0L;
            isDisposed = true;
        }
    }

    private void checkDisposed(String functionName) {
        if (isDisposed) {
            logger.e("Attempt to dispose already disposed object in Paginator#" + functionName);
        }
    }

    private native void nativeRequestNextPage(Object parent, String nextPageToken,
                                              CallbackListener<Paginator<T>> listener);

    private native void nativeDispose();
}
