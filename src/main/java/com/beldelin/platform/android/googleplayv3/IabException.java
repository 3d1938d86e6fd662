package com.beldelin.platform.android.googleplayv3;

public class IabException extends Exception {
    private IabResult result;

    public IabException(int responseCode, String message){
        this(new IabResult(responseCode, message));
    }

    public IabException(int responseCode, String message, Exception e){
        this(new IabResult(responseCode, message), e);
    }

    public IabException(IabResult paramIabResult){
        this(paramIabResult, null);
    }

    public IabException(IabResult paramIabResult, Exception paramException){
        super(paramIabResult.getMessage(), paramException);
        this.result = paramIabResult;
    }
    public IabResult getResult()
    {
        return this.result;
    }
}
