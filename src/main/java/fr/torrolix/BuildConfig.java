package fr.torrolix;

/**
 * Provided by the project (no Gradle here). A release build.
 */
public final class BuildConfig {
    public static final boolean IS_DEBUG = false;
}
