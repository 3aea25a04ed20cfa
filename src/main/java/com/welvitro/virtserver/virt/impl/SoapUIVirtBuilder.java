/*
 * Builds a Virt from an uploaded, zipped project. It extracts the project file, opens it with the
 * password when one is given, and finds the mock service whose id equals the virt state's id. For
 * a WSDL mock service, interface operations the service does not mock are deleted before the
 * service is handed to the virt factory. The builder accepts the project-zip and plain zip content
 * types and always requires a virt id.
 */
package com.welvitro.virtserver.virt.impl;

import com.eviware.soapui.export.ProjectExporter;
import com.eviware.soapui.impl.wsdl.WsdlInterface;
import com.eviware.soapui.impl.wsdl.WsdlOperation;
import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.model.iface.Interface;
import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.model.project.ProjectFactory;
import com.eviware.soapui.model.support.ModelSupport;
import com.eviware.soapui.ready.virt.SvpMockService;
import com.eviware.soapui.ready.virt.wsdl.WsdlMockServicePro;
import com.eviware.soapui.support.SoapUIException;
import com.eviware.soapui.support.StringUtils;
import com.google.inject.Inject;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIVirtFactory;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.virtserver.virt.VirtBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import org.apache.tika.mime.MediaType;
import org.apache.xmlbeans.XmlException;

public class SoapUIVirtBuilder implements VirtBuilder {

    public static final String READY_API_PROJECT_CONTENT_TYPE = "application/ready-api-project-zip";

    private final ProjectFactory projectFactory;
    private final SoapUIVirtFactory virtFactory;

    @Inject
    public SoapUIVirtBuilder(ProjectFactory projectFactory, SoapUIVirtFactory virtFactory) {
        this.projectFactory = projectFactory;
        this.virtFactory = virtFactory;
    }

    @Override
    public Virt build(InputStream readyApiProjectInputStream, RemoteVirtState virtState, String projectPassword) throws XmlException, IOException, SoapUIException {
        File readyApiProjectFile = ProjectExporter.extractReadyApiProjectFromProjectZip(readyApiProjectInputStream);
        WsdlProjectPro project;
        // A null or empty password opens the project without one.
        if (StringUtils.hasContent(projectPassword)) {
            project = (WsdlProjectPro) projectFactory.createNew(readyApiProjectFile.getAbsolutePath(), projectPassword);
        } else {
            project = (WsdlProjectPro) projectFactory.createNew(readyApiProjectFile.getAbsolutePath());
        }
        if (project != null) {
            // The virt id must be a valid UUID string, or UUID.fromString throws
            // IllegalArgumentException.
            Virt virt = buildVirt(project, UUID.fromString(virtState.getVirtID()));
            virt.synchTo(virtState);
            return virt;
        } else {
            throw new SoapUIException("Failed to extract the virtual service [" + virtState.getVirtID() + "] from the packaged project");
        }
    }

    @Override
    public List<String> getContentTypes() {
        return List.of(READY_API_PROJECT_CONTENT_TYPE, MediaType.APPLICATION_ZIP.toString());
    }

    @Override
    public boolean requiresVirtId() {
        return true;
    }

    private Virt buildVirt(WsdlProjectPro project, UUID targetVirtId) throws SoapUIException {
        GenericMockService requiredMockService = findMockService(project, targetVirtId);
        if (requiredMockService == null) {
            throw new SoapUIException("ReadyAPI project does not contain a virtual service with id " + targetVirtId.toString());
        }

        // Only WSDL mock services are pruned, and other mock service types pass through unchanged.
        // Pruning removes operations from the project's interfaces, so the built virt exposes only
        // the operations this service mocks.
        if (requiredMockService instanceof WsdlMockServicePro wsdlMockService) {
            List<?> mockedOperations = wsdlMockService.getMockedOperations();
            List<? extends Interface> interfaces = project.getInterfaceList();
            for (Interface anInterface : interfaces) {
                if (anInterface instanceof WsdlInterface wsdlInterface) {
                    for (WsdlOperation wsdlOperation : (List<WsdlOperation>) (List<?>) wsdlInterface.getOperationList()) {
                        if (!mockedOperations.contains(wsdlOperation)) {
                            wsdlInterface.deleteOperation(wsdlOperation.getBindingOperationName());
                        }
                    }
                }
            }
        }
        // The found service must be an SvpMockService, or the cast throws ClassCastException.
        return virtFactory.getVirt(SvpMockService.class.cast(requiredMockService));
    }

    private GenericMockService findMockService(WsdlProjectPro project, UUID mockServiceId) {
        return (GenericMockService) ModelSupport.findModelItemById(project.getAllMockServices().values(), mockServiceId);
    }


}
