/*
 * Outcome of a billing call as a response code and message. Only code 0 counts as success, and a
 * null or blank message is replaced by IabHelper's description for the code.
 */
package com.beldelin.platform.android.googleplayv3;

public class IabResult {
    private int response;
    private String message;

    public IabResult(int response, String message){
        this.response = response;
        if ((message == null) || (message.trim().length() == 0)) {
            message = IabHelper.getResponseDesc(response);
        }
        this.message = message;
    }

    public String getMessage(){
        return this.message;
    }

    public int getResponse(){
        return this.response;
    }

    public boolean isFailure(){
        return !isSuccess();
    }

    public boolean isSuccess(){
        return this.response == 0;
    }

    public String toString() {
        return String.valueOf(getMessage());
    }
}
