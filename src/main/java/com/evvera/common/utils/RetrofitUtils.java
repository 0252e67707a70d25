/*
 * Wraps a failed Retrofit call in one unchecked exception. It holds either the cause of a failure
 * that produced no response, or the unsuccessful Response together with its error body, parsed by
 * Gson into a RestError class the caller chooses. The public Response constructor parses first and
 * hands the result to the private one, so the message and the stored error come from a single read
 * of the body.
 */
package com.evvera.common.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Helpers for Retrofit error handling.
 */
public class RetrofitUtils {

    private static final Logger log = Logger.getLogger(RetrofitUtils.class.getName());

    /**
     * A failed call: either a failure without a response (transport or runtime), or a response
     * that was not successful, whose error body is parsed into the given RestError class.
     */
    public static class RetrofitException extends RuntimeException {

        /**
         * The error a server describes in its error body.
         */
        public interface RestError {
            String getUserMessage();
        }

        private final Response<?> response;
        private final RestError error;

        public RetrofitException(Exception e) {
            super(e);
            this.response = null;
            this.error = null;
        }

        public RetrofitException(Response<?> response, Class<? extends RestError> errorClass) {
            // The error body is read here, once; body.string() consumes its stream, so reading
            // errorBody again from getResponse() later gives nothing.
            this(response, parseError(response, errorClass));
        }

        private RetrofitException(Response<?> response, RestError error) {
            // Gives, for example, "HTTP 404: Not found" when the parsed error has a user message,
            // and only "HTTP 404" when it has none or could not be parsed.
            super(String.format(Locale.ROOT, "HTTP %d%s", response.code(),
                    error == null || error.getUserMessage() == null ? "" : ": " + error.getUserMessage()));
            this.response = response;
            this.error = error;
        }

        /**
         * The response that was not successful, or null for a failure without a response.
         */
        public Response<?> getResponse() {
            return response;
        }

        /**
         * The error body parsed into the class given to the constructor, or null when there is no
         * response or its body does not parse.
         */
        public RestError getError() {
            return error;
        }

        public String getErrorMessage() {
            // For a failure with no response, this is the text that super(e) builds from the
            // cause, which is the cause's toString().
            return getMessage();
        }

        private static RestError parseError(Response<?> response, Class<? extends RestError> errorClass) {
            ResponseBody body = response.errorBody();
            if (body == null) {
                return null;
            }
            try {
                // Gson makes null from an empty body. Malformed JSON throws JsonSyntaxException, a
                // JsonParseException, which the catch below turns into null.
                return new Gson().fromJson(body.string(), errorClass);
            } catch (IOException | JsonParseException e) {
                log.warning(String.format("cannot parse error body: %s", e));
                return null;
            }
        }
    }
}
