// Stand-in for the Webi HTTP library's OnTimeOut callback (the library itself is not served).
package com.ashrafi.webi.interfaces;

public interface OnTimeOut {
    void timeOut();
}
