// Stand-in for the Webi HTTP library's GetResponseTime callback (the library itself is not served).
package com.ashrafi.webi.interfaces;

public interface GetResponseTime {
    void time(long responseTime);
}
