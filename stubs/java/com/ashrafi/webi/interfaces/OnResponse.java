// Stand-in for the Webi HTTP library's OnResponse callback (the library itself is not served).
package com.ashrafi.webi.interfaces;

public interface OnResponse {
    void Response(String response, String header);
}
