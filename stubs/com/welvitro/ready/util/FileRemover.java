/* Stand-in for the vendor framework's FileRemover: nothing here hands it files, so its shutdown hook has none to delete. */
package com.welvitro.ready.util;

public final class FileRemover {

    private FileRemover() {
    }

    /** Bound as an eager singleton by VirtServerModule. */
    public static class ShutdownHook {
    }
}
