/*
 * Persists SLM activation info tokens to a file named after the licensed module and keeps an
 * in-memory copy of the current token. The copy is loaded once at construction and then replaced
 * by save and cleared by remove. getSlmActivationInfoToken returns that copy without reading the
 * file.
 */
package com.welvitro.readyapi.license.slm;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.ready.license.slm.exceptions.TokenException;
import com.welvitro.ready.license.slm.storage.FileBasedTokenStorage;
import com.welvitro.ready.license.slm.tokens.Token;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;

@Singleton
public class SlmActivationInfoStorage extends FileBasedTokenStorage<SlmActivationInfoToken, Object> {

    private SlmActivationInfoToken activationInfoToken;
    private final LicenseModuleConfiguration moduleConfiguration;

    @Inject
    public SlmActivationInfoStorage(LicenseModuleConfiguration moduleConfiguration) {
        this.moduleConfiguration = moduleConfiguration;
        try {
            // The load runs under the storage lock, and the finally block releases the lock even
            // if load throws.
            lock(true);
            this.activationInfoToken = load();
        } finally {
            unlock();
        }
    }

    @Override
    public synchronized boolean save(SlmActivationInfoToken token) {
        // The cached token is replaced before writing, so it holds the new token even when
        // super.save returns false.
        activationInfoToken = token;
        try {
            lock(true);
            return super.save(token);
        } finally {
            unlock();
        }
    }

    @Override
    public synchronized boolean remove() {
        activationInfoToken = null;
        return super.remove();
    }

    @Override
    protected String getTokenFileName() {
        // For a module whose modern name is Api this yields Api-token.dat.
        return moduleConfiguration.getLicensedModule().getModernName() + "-token.dat";
    }

    public SlmActivationInfoToken getSlmActivationInfoToken() {
        return activationInfoToken;
    }

    @Override
    protected Token stringToToken(String token, Object entries) throws TokenException {
        return new SlmActivationInfoToken(token);
    }
}
