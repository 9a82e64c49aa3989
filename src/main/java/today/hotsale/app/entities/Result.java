/*
 * Gson reads the status answer into a nested Response, and callers go through
 * getResponse().getStatus(). toString prints both levels.
 */
package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Status answer of the calls that change something on the server:
 * {"response": {"status": "good"}} or "fail".
 */
public class Result {
    /**
     * This is null when the JSON lacks the response object, so check it before reading the status.
     */
    @SerializedName("response")
    @Expose
    private Response response;

    public Response getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "Result{" +
                "response=" + response +
                '}';
    }

    public static class Response {
        @SerializedName("status")
        @Expose
        private String status;

        /**
         * Returned as sent; nothing here maps it to a boolean.
         */
        public String getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "status='" + status + '\'' +
                    '}';
        }
    }
}
