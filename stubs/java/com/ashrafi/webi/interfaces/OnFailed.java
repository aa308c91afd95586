// Stand-in for the Webi HTTP library's OnFailed callback (the library itself is not served).
package com.ashrafi.webi.interfaces;

public interface OnFailed {
    void failed(int errorCode);
}
