package com.evlevan.crossdj.utils.iabTools;

/**
 * Outcome of a billing operation: the billing service's response code (0 is success) and a
 * message that IabException carries as its own.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
}
