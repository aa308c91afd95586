// Stand-in for the Webi HTTP library's OnRedirect callback (the library itself is not served).
package com.ashrafi.webi.interfaces;

public interface OnRedirect {
    void redirect(int redirectCode, String url);
}
