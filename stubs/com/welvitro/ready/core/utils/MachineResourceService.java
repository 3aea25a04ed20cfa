/* Stand-in for the vendor framework's MachineResourceService: free ports on this machine and the instance lock, held for the life of the process. */
package com.welvitro.ready.core.utils;

import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.core.exception.ReadyApiException;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MachineResourceService {

    private static final int MAX_PORT = 65535;
    private static final Map<String, FileLock> HELD = new ConcurrentHashMap<>();

    public int findFreePortStartingFrom(Integer startingFrom) throws ReadyApiException {
        for (int port = Math.max(1, startingFrom); port <= MAX_PORT; port++) {
            if (isPortFree(port)) {
                return port;
            }
        }
        throw new ReadyApiException("No free port from " + startingFrom + " up to " + MAX_PORT);
    }

    /** True only when the port can be bound on all interfaces. */
    public boolean isPortFree(int port) {
        if (port <= 0 || port > MAX_PORT) {
            return false;
        }
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Locks the file name + ".lock" in the data dir and keeps the lock for the rest of this
     * process's life, so another process asking for the same name gets
     * OverlappingFileLockException. The lock stays held here: null is returned, as the caller has
     * nothing to release.
     */
    public FileLock tryAcquireLock(String name) throws IOException {
        if (HELD.containsKey(name)) {
            return null;
        }
        Path file = ReadyApiPaths.moduleDataDir("virt-server").resolve(name + ".lock");
        FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock lock;
        try {
            lock = channel.tryLock();
        } catch (IOException | RuntimeException e) {
            channel.close();
            throw e;
        }
        if (lock == null) {
            channel.close();
            throw new OverlappingFileLockException();
        }
        HELD.put(name, lock);
        return null;
    }
}
