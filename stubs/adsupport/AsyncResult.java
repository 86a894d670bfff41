/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: a result
 * that is already there.
 */
package adsupport;

public final class AsyncResult {
    public final Object value;

    public AsyncResult(Object value) {
        this.value = value;
    }

    public Object get() {
        return value;
    }
}
