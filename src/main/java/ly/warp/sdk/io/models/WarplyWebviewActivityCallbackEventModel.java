/*
 * Request id and response code from a webview, the same fields as WarplyWebviewCallbackEventModel;
 * subscribers tell the two apart by which WarplyEventBusManager getter is non-null.
 */
package ly.warp.sdk.io.models;

public class WarplyWebviewActivityCallbackEventModel {

    private int requestId;
    private String responseCode;

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }
}
