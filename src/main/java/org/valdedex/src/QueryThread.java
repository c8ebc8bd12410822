package org.valdedex.src;

/**
 * Runs one HTTP request off the UI thread and reports the result through the owner's listener.
 */
final class QueryThread extends Thread {

    private HttpRequester owner;

    private final Object payload;

    private final HttpRequester target;

    private final byte kind;

    private final String query;

    private final String baseUrl;

    private final StringPair[] fields;

    private final String label;

    QueryThread(HttpRequester owner, Object payload, HttpRequester target,
            byte kind, String query, String baseUrl, StringPair[] fields,
            String label) {
        this.owner = owner;
        this.payload = payload;
        this.target = target;
        this.kind = kind;
        this.query = query;
        this.baseUrl = baseUrl;
        this.fields = fields;
        this.label = label;

    }

    public final void run() {
        byte[] data = null;

        try {
            int[] dataSize = new int[1];
            ConnectionState state = new ConnectionState(this.owner,
                    this.target);
            state.kind = this.kind;
            state.worker = this;
            // Registers the request under the owner's lock so other code can close it. If
            // state.closed is set after the request, the result is dropped.
            synchronized (this.owner.getConnections()) {
                this.owner.getConnections().addElement(state);
            }
            data = null;
            // If query, baseUrl or fields is null, no request is made and data stays null, which
            // is reported as a failure.
            if (this.query != null && this.baseUrl != null && this.fields != null) {
                data = this.owner.performRequestOf(this.query, this.baseUrl,
                        this.fields, this.label, dataSize, state, null);
            }
            if (state.closed) {
                return;
            }

            // Without a payload, results are keyed by kind. With one, they are keyed by payload.
            // The listener is read again at each step, and a null listener drops the result.
            if (this.payload == null) {
                if (data == null && this.owner.getListener() != null) {
                    this.owner.getListener().onFailure(this.kind);
                } else {
                    if (this.owner.getListener() == null) {
                        return;
                    }
                    this.owner.getListener().onReply(data, this.kind);
                }
            } else {
                if (data == null && this.owner.getListener() != null) {
                    this.owner.getListener().onFailureWith(this.kind, this.payload);
                } else {
                    if (this.owner.getListener() != null) {
                        this.owner.getListener().onReplyWith(data, this.payload);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is reported through the kind-only onFailure, even when a payload was
            // given.
            if (this.owner.getListener() != null) {
                this.owner.getListener().onFailure(this.kind);
            }
        }
    }
}
