// Stand-in for Amazon Mobile Analytics (SDK not here): a manager could not be made.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class InitializationException extends RuntimeException {

    public InitializationException(String message) {
        super(message);
    }
}
