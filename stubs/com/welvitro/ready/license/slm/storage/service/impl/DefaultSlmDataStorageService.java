/* Stand-in for the vendor licence client's data storage: the client's own storage holds no licence data. */
package com.welvitro.ready.license.slm.storage.service.impl;

import java.io.IOException;

public class DefaultSlmDataStorageService {

    public byte[] getSlmData() throws IOException {
        return new byte[0];
    }
}
