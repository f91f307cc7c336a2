/*
 * Runs a two-step load through RoboSpice for one result type E. execute() queues a request that
 * calls retrieveFromDatabase on a worker. Still inside that request, it queues a second request
 * whose work is retrieveFromNetwork, cached under the subclass's key and duration. The caller's
 * listener may get a database result, a network result, and onRequestFailure from either step, and
 * no order between them is enforced here. Subclasses supply only the four abstract methods.
 */
package com.zenbelio.connact.services.handler;

import com.zenbelio.connact.services.ServiceCallResultListener;
import com.zenbelio.connact.services.requests.BaseSpiceRequest;
import com.zenbelio.connact.utils.Logger;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

public abstract class ServiceHandler<E> {

    private static final String TAG = ServiceHandler.class.getSimpleName();
    final SpiceManager spiceManager;
    /**
     * The result type passed to both RoboSpice requests.
     */
    final Class clazz;
    final ServiceCallResultListener<E> serviceCallResultListener;
    /**
     * Read only when the network step starts, where it clears the cached network result first.
     */
    private boolean forceRefresh = false;

    public ServiceHandler(Class clazz, SpiceManager spiceManager,
                          ServiceCallResultListener<E> serviceCallResultListener, boolean forceRefresh) {
        this.clazz = clazz;
        this.spiceManager = spiceManager;
        this.serviceCallResultListener = serviceCallResultListener;
        this.forceRefresh = forceRefresh;
    }

    public void execute() {
        // Only the database step is started here; the network step is queued from inside it.
        internalRetrieveFromDatabase();
    }

    /**
     * Make a database query and then start the network request.
     * A non-null database result is passed to onDatabaseRequestSuccess();
     * a null result is only logged.
     */
    private void internalRetrieveFromDatabase() {
        SpiceRequest<E> spiceRequest = new SpiceRequest<E>(clazz) {
            @Override
            public E loadDataFromNetwork() throws Exception {
                Logger.d(TAG, "Retrieve from database.");
                // Retrieve from the db AND then execute the request towards the server.
                E result = retrieveFromDatabase();
                // This runs before the database result is returned. If it throws, for example when
                // the forced cache removal fails, this request fails and the caller gets
                // onRequestFailure instead of the database result.
                internalRetrieveFromNetwork();
                return result;
            }
        };
        RequestListener<E> requestListener = new RequestListener<E>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Logger.d(TAG, "Error retrieve from database. Error: " + spiceException.getMessage());
                // Both steps report every failure with code 0; only the message differs.
                serviceCallResultListener.onRequestFailure(0, spiceException.getMessage());
            }

            @Override
            public void onRequestSuccess(E result) {
                if (result != null) {
                    Logger.d(TAG, "Retrieve from database success.");
                    serviceCallResultListener.onDatabaseRequestSuccess(result);
                } else {
                    Logger.d(TAG, "Retrieve from database success but result is null. No onRequestSuccess called.");
                }
            }
        };
        // ALWAYS_EXPIRED means no cached value is ever used, so the database read and the network
        // step run on every execute().
        spiceManager.execute(spiceRequest, null, DurationInMillis.ALWAYS_EXPIRED, requestListener);
    }

    private void internalRetrieveFromNetwork() throws Exception {
        BaseSpiceRequest request = new BaseSpiceRequest<E>(clazz) {
            @Override
            public String getCacheKey() {
                return getSpiceCacheKey();
            }

            @Override
            public long getCacheDuration() {
                return getSpiceCacheDuration();
            }

            @Override
            public E loadDataFromNetwork() throws Exception {
                Logger.d(TAG, "Retrieve from network.");
                return retrieveFromNetwork(this);
            }
        };

        // Example: with forceRefresh true and key "_api_1_feed_connact_events", that entry is
        // removed first. The .get() blocks until removal ends, so the execute below cannot be
        // answered from the old entry.
        if (forceRefresh) {
            String cacheKey = request.getCacheKey();
            if (cacheKey != null) {
                Logger.d(TAG, "removeDataFromCache. cacheKey: " + request.getCacheKey());
                spiceManager.removeDataFromCache(request.getResultType(), request.getCacheKey()).get();
            }
        }

        // RoboSpice returns a cached value younger than getCacheDuration() if one exists under the
        // key. Otherwise it calls loadDataFromNetwork, which hands this request to the subclass
        // for its HTTP factory and headers.
        spiceManager.execute(request, request.getCacheKey(), request.getCacheDuration(), new RequestListener<E>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Logger.d(TAG, "Error retrieve from network. Error: " + spiceException.getMessage());
                serviceCallResultListener.onRequestFailure(0, spiceException.getMessage());
            }

            @Override
            public void onRequestSuccess(E result) {
                Logger.d(TAG, "Retrieve from network success.");
                // Unlike the database step, a null network result is passed on too.
                serviceCallResultListener.onNetworkRequestSuccess(result);
            }
        });
    }

    /**
     * A null return is logged and not reported to the listener.
     */
    public abstract E retrieveFromDatabase();

    /**
     * Any exception thrown here reaches the listener as onRequestFailure.
     */
    public abstract E retrieveFromNetwork(BaseSpiceRequest<E> spiceRequest) throws Exception;

    /**
     * A null key makes forceRefresh skip cache removal.
     */
    public abstract String getSpiceCacheKey();

    public abstract long getSpiceCacheDuration();
}
