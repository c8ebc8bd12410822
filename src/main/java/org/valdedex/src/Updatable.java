package org.valdedex.src;

/**
 * Told by InputForm once the user has answered it.
 */
public interface Updatable {
    void execute();
}
