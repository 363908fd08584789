package fr.torrolix.beans;

/**
 * Result of an asynchronous bean operation (feed load, article update...).
 */
public interface BeansCallback {
    void onSuccess();

    void onFailure();
}
