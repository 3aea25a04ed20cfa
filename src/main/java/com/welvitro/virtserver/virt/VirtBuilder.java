/*
 * Contract for turning an uploaded project stream into a Virt, stating which content types a
 * builder accepts and whether it needs a virt id.
 */
package com.welvitro.virtserver.virt;

import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.Virt;

import java.io.InputStream;
import java.util.List;

public interface VirtBuilder {

    Virt build(InputStream projectInputStream, RemoteVirtState virtState, String projectPassword) throws Exception;

    List<String> getContentTypes();

    boolean requiresVirtId();
}
