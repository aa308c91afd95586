// Stand-in for the FileLoader library's request handle (the library itself is not served).
package com.krishna.fileloader.request;

public class FileLoadRequest {
}
