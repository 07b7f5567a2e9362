package cache;

/**
 * Told on the writing thread whether CacheStore.putAsync stored its value.
 */
public interface CacheCallback {
    void onSuccess();

    void onFailure(Exception e);
}
