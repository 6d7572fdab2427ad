// Stand-in for the Facebook sign-in service (com.facebook.*): why a Graph request failed.
package com.facebook;

public final class FacebookRequestError {
    /**
     * The SDK's enum also has TRANSIENT.
     */
    public enum Category {
        LOGIN_RECOVERABLE,
        OTHER
    }

    private final int errorCode;
    private final Category category;
    private final String errorMessage;

    FacebookRequestError(int errorCode, Category category, String errorMessage) {
        this.errorCode = errorCode;
        this.category = category;
        this.errorMessage = errorMessage;
    }

    public Category getCategory() {
        return category;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorCode: " + errorCode + ", category: " + category
                + ", errorMessage: " + errorMessage + "}";
    }
}
