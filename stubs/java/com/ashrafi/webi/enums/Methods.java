// Stand-in for the Webi HTTP library's request methods (the library itself is not served).
package com.ashrafi.webi.enums;

public enum Methods {
    GET, POST
}
