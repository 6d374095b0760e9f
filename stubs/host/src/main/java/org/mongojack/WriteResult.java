// Stand-in for the legacy mongojack 2 write result (gone from mongojack 4).
package org.mongojack;

public class WriteResult<T, K> {
    private final T savedObject;
    private final int n;

    WriteResult(T savedObject, int n) {
        this.savedObject = savedObject;
        this.n = n;
    }

    public T getSavedObject() {
        return savedObject;
    }

    public int getN() {
        return n;
    }
}
