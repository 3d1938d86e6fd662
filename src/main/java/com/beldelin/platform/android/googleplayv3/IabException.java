/*
 * Exception that carries an IabResult. Constructors that take a code and a message build the
 * result first, and the exception message is the result's message, so a blank message becomes the
 * response description.
 */
package com.beldelin.platform.android.googleplayv3;

public class IabException extends Exception {
    private IabResult result;

    public IabException(int responseCode, String message){
        this(new IabResult(responseCode, message));
    }

    public IabException(int responseCode, String message, Exception e){
        this(new IabResult(responseCode, message), e);
    }

    public IabException(IabResult result){
        this(result, null);
    }

    public IabException(IabResult result, Exception e){
        super(result.getMessage(), e);
        this.result = result;
    }
    public IabResult getResult()
    {
        return this.result;
    }
}
