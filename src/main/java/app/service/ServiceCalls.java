package app.service;

/** Results of calls to outside services. */
public class ServiceCalls {

    /** The answer of one call: success with data, or failure with the server's message. */
    public static class ServiceResult<T> {
        public boolean success;
        public T data;
        public String message;
    }
}
