/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: a result that is made when it is first asked for, then kept.
 */
package adsupport;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public final class LazyProvider {
    public final Callable<Object> source;
    public Object value;

    public LazyProvider(Callable<Object> source) {
        this.source = source;
    }

    public synchronized Object get() throws ExecutionException {
        try {
            if (value == null)
                value = source.call();
            return value;
        } catch (Exception e) {
            throw new ExecutionException(e);
        }
    }
}
