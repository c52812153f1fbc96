// Stand-in for the QQ Connect SDK (com.tencent.tauth): an error handed to IUiListener.onError.
package com.tencent.tauth;

public class UiError {
    public String errorDetail;

    public UiError(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    @Override
    public String toString() {
        return "UiError: " + errorDetail;
    }
}
