/*
 * Outcome of one web call: a status code, an untyped result that callers cast, and error text.
 */
package com.zensatro.model;

public class ResponseModel {
    // The status of a call that threw before the server answered
    public static final int LOCAL_EXCEPTION = -1;
    private int statusCode;
    private Object result;
    private String error;

    public int getStatusCode() {
        return this.statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Object getResult() {
        return this.result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Only 200 to 299 pass. For example, 201 passes, while 404 and LOCAL_EXCEPTION's -1 fail.
     */
    public boolean isValid() {
        return this.statusCode >= 200 && this.statusCode < 300;
    }
}
