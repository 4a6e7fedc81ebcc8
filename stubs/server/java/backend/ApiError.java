/*
 * Replacement backend (stand-in for the app's unreachable server), see ReplacementServer.
 * A refused call: the HTTP status and the error body the app reads (models/Errors.java):
 * {"error": "message"} and, for validation, {"errors": {"field": ["message"]}} beside it.
 */
package backend;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ApiError extends RuntimeException {
    final int status;
    final Map<String, Object> body = new LinkedHashMap<>();

    private ApiError(int status, String message) {
        super(message);
        this.status = status;
        body.put("error", message);
    }

    static ApiError of(int status, String message) {
        return new ApiError(status, message);
    }

    static ApiError notFound(String what) {
        return new ApiError(404, what + " not found");
    }

    static ApiError signIn() {
        return new ApiError(401, "Please sign in");
    }

    /** A 422 naming one field ("base" for the whole request), e.g. phone: "number is invalid". */
    static ApiError invalid(String field, String message) {
        String text = "base".equals(field) ? message
                : Character.toUpperCase(field.charAt(0)) + field.substring(1) + " " + message;
        ApiError error = new ApiError(422, text);
        Map<String, List<String>> errors = new LinkedHashMap<>();
        errors.put(field, Collections.singletonList(message));
        error.body.put("errors", errors);
        return error;
    }
}
