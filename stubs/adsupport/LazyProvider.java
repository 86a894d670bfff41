/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: a result
 * that is made each time it is asked for.
 */
package adsupport;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public final class LazyProvider {
    public final Callable<Object> source;

    public LazyProvider(Callable<Object> source) {
        this.source = source;
    }

    public Object get() throws ExecutionException {
        try {
            return source.call();
        } catch (Exception e) {
            throw new ExecutionException(e);
        }
    }
}
