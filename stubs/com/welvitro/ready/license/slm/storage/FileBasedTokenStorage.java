/* Stand-in for the vendor licence client's FileBasedTokenStorage: keeps one token as text in a file in the data directory. */
package com.welvitro.ready.license.slm.storage;

import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.license.slm.exceptions.TokenException;
import com.welvitro.ready.license.slm.tokens.Token;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileBasedTokenStorage<T extends Token, E> {

    private static final Logger LOG = LoggerFactory.getLogger(FileBasedTokenStorage.class);

    private final ReentrantLock lock = new ReentrantLock();

    protected abstract String getTokenFileName();

    protected abstract Token stringToToken(String token, E entries) throws TokenException;

    /** Waits for the lock: the callers always ask to wait. */
    public void lock(boolean wait) {
        lock.lock();
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public T load() {
        Path file = tokenFile();
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return (T) stringToToken(Files.readString(file, StandardCharsets.UTF_8), null);
        } catch (IOException | TokenException e) {
            LOG.error("Unable to read token file {}: {}", file, e.getMessage());
            return null;
        }
    }

    public boolean save(T token) {
        Path file = tokenFile();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, String.valueOf(token), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            LOG.error("Unable to write token file {}: {}", file, e.getMessage());
            return false;
        }
    }

    public boolean remove() {
        try {
            return Files.deleteIfExists(tokenFile());
        } catch (IOException e) {
            LOG.error("Unable to remove token file: {}", e.getMessage());
            return false;
        }
    }

    private Path tokenFile() {
        return ReadyApiPaths.relativeToReadyApiDataDir(getTokenFileName());
    }
}
