package app.actiondata;

import android.text.TextUtils;

import java.util.List;

/**
 * An API answer as JSON. It is an error when it carries "errors", "error" or "errorCode";
 * a success when it has a body and no error.
 */
public class ApiResponse extends JsonData {
    private final String raw;

    public ApiResponse(String raw) {
        super(raw == null ? "" : raw);
        this.raw = raw;
    }

    public boolean isError() {
        List<JsonData> errors = getList("errors");
        return errors != null && !errors.isEmpty() || has("error") || has("errorCode");
    }

    public boolean isErrorResponse() {
        return isError();
    }

    public boolean isSuccess() {
        return !TextUtils.isEmpty(raw) && !isError();
    }

    public boolean isSuccessful() {
        return isSuccess();
    }

    /** The first error's code, or "". */
    public String getErrorCode() {
        List<JsonData> errors = getList("errors");
        return errors != null && !errors.isEmpty() ? errors.get(0).getString("errorCode") : getString("errorCode");
    }

    /** True for an error about the request's token: the session has to start over. */
    public boolean isSessionExpired() {
        return isError() && getErrorCode().toUpperCase().contains("TOKEN");
    }

    /** Popup data (title, message) for this error; an entry of suppression under the error's key replaces it. */
    public JsonData withSuppression(JsonData suppression) {
        List<JsonData> errors = getList("errors");
        JsonData error = errors != null && !errors.isEmpty() ? errors.get(0) : this;
        JsonData popup = new JsonData();
        popup.putString("title", "Error");
        popup.putString("message", error.has("message") ? error.getString("message") : getString("error"));
        String key = error.has("CustomErrorCodeKey") ? error.getString("CustomErrorCodeKey") : error.getString("errorCode");
        if (suppression != null && !key.isEmpty() && suppression.getObject(key) != null) {
            popup.merge(suppression.getObject(key));
        }
        return popup;
    }
}
