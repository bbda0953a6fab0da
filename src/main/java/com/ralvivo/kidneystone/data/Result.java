package com.ralvivo.kidneystone.data;

/**
 * A generic class that holds either a successful value or an error.
 * @param <T>
 */
public class Result<T> {
    // hide the private constructor to limit subclass types (Success, Error)
    private Result() {
    }

    @Override
    public String toString() {
        // Formats as "Success[data=...]" or "Error[exception=...]". A null payload makes this
        // throw NullPointerException.
        if (this instanceof Result.Success) {
            Result.Success success = (Result.Success) this;
            return "Success[data=" + success.getData().toString() + "]";
        } else if (this instanceof Result.Error) {
            Result.Error error = (Result.Error) this;
            return "Error[exception=" + error.getError().toString() + "]";
        }
        // The private constructor means only the nested Success and Error can extend Result, so
        // this line is not reached for them.
        return "";
    }

    // Success sub-class
    public final static class Success<T> extends Result {
        public T data;

        public Success(T data) {
            this.data = data;
        }

        public T getData() {
            return this.data;
        }
    }

    // Error sub-class
    public final static class Error extends Result {
        public Exception error;

        public Error(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return this.error;
        }
    }
}
