package com.beldelin.platform.android.googleplayv3;

public class IabResult {
    private int response;
    private String message;

    public IabResult(int paramInt, String paramString){
        this.response = paramInt;
        if ((paramString == null) || (paramString.trim().length() == 0)) {
            paramString = IabHelper.getResponseDesc(paramInt);
        }
        this.message = paramString;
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
