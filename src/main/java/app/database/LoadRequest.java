/*
 * One queued preview request: a target object and the callback to notify.
 */
package app.database;

import loading.LoadCallback;

class LoadRequest {
    final Object target;
    final LoadCallback callback;

    LoadRequest(Object target, LoadCallback callback) {
        this.target=target;
        this.callback=callback;
    }
}
