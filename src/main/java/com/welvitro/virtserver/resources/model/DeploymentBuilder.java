/*
 * Builds a Deployment in a fixed order of steps, with each step setting exactly one field.
 * create() returns the first stage. Each stage stores its value on the shared enclosing
 * DeploymentBuilder and returns the next stage, so the compiler enforces this order: deployment
 * id, configuration, virt id, user id, content type, project password, engine, storage, builder
 * registry, then build(). build() turns the stored virt into a Virt, records its data source
 * statuses, wraps everything in a Deployment and subscribes it to the engine. The builder keeps
 * that Deployment so that unsubscribe() can later remove it from the same engine.
 */
package com.welvitro.virtserver.resources.model;

import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.ready.virt.SvpMockService;
import com.eviware.soapui.ready.virt.datasource.VirtDataSource;
import com.eviware.soapui.ready.virt.datasource.VirtDataSources;
import com.eviware.soapui.ready.virt.datasource.impl.DataSourceStatus;
import com.welvitro.servicev.core.engine.SvpEngine;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.DeploymentSummary;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.virtserver.storage.VirtStorage;
import com.welvitro.virtserver.virt.VirtBuilder;
import com.welvitro.virtserver.virt.VirtBuilderRegistry;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentBuilder {
	private final static Logger logger = LoggerFactory.getLogger(DeploymentBuilder.class);

	private String deploymentID;
	private String virtID;
	private String contentType;
	/**
	 * Used both by build(), to subscribe, and by unsubscribe(), so it must still refer to the same
	 * engine when unsubscribe() runs.
	 */
	SvpEngine svpEngine;
	private VirtStorage virtStorage;
	private VirtBuilderRegistry virtBuilderRegistry;
	private ConfigurationContainer virtConfiguration;
	private String userID;
	/**
	 * Set by build() and cleared by unsubscribe(). It holds the one Deployment this builder
	 * subscribed.
	 */
	private Deployment deployment;
	private String projectPassword;

	/**
	 * The stages are inner classes, so they need an enclosing instance. Each call therefore starts
	 * a fresh builder whose fields are empty until the stages fill them.
	 */
	public static DeploymentBuilder.WithDeploymentID create() {
		return new DeploymentBuilder().new WithDeploymentID();
	}

	public class WithDeploymentID {

		/**
		 * Every stage writes to the outer builder, not to itself. Calling an earlier stage object
		 * again overwrites the value for the whole chain.
		 */
		public WithVirtConfiguration deploymentID(String deploymentID) {
			DeploymentBuilder.this.deploymentID = deploymentID;
			return new WithVirtConfiguration();
		}
	}

	public class WithVirtConfiguration {
		public WithVirtID virtServerConfiguration(ConfigurationContainer configurationContainer) {
			DeploymentBuilder.this.virtConfiguration = configurationContainer;

			return new WithVirtID();
		}
	}

	public class WithVirtID {
		public WithUserID virtID(String virtID) {
			DeploymentBuilder.this.virtID = virtID;
			return new WithUserID();
		}
	}

	public class WithUserID {
		public WithContentType userID(String userID) {
			DeploymentBuilder.this.userID = userID;
			return new WithContentType();
		}
	}

	public class WithContentType {
		public WithProjectPassword contentType(String contentType) {
			DeploymentBuilder.this.contentType = contentType;
			return new WithProjectPassword();
		}
	}

	public class WithProjectPassword {
		public WithSvpEngine projectPassword(String projectPassword) {
			DeploymentBuilder.this.projectPassword = projectPassword;
			return new WithSvpEngine();
		}
	}

	public class WithSvpEngine {
		public WithVirtStorage svpEngine(SvpEngine svpEngine) {
			DeploymentBuilder.this.svpEngine = svpEngine;
			return new WithVirtStorage();
		}
	}

	public class WithVirtStorage {
		public WithVirtBuilderRegistry virtStorage(VirtStorage virtStorage) {
			DeploymentBuilder.this.virtStorage = virtStorage;
			return new WithVirtBuilderRegistry();
		}
	}

	public class WithVirtBuilderRegistry {
		/**
		 * Last setter. It returns the creator rather than another stage, so build() becomes
		 * reachable only after all nine values are set.
		 */
		public DeploymentBuilder.DeploymentCreator virtBuilderRegistry(VirtBuilderRegistry virtBuilderRegistry) {
			DeploymentBuilder.this.virtBuilderRegistry = virtBuilderRegistry;
			return new DeploymentCreator();
		}
	}

	public class DeploymentCreator {
		/**
		 * The summary must exist first because buildVirt reads the content type, deployment id,
		 * virt item and password from it. If buildVirt throws, nothing is subscribed and no
		 * Deployment is kept.
		 */
		public Deployment build() throws Exception {
			RemoteVirtState remoteVirtState = new RemoteVirtState(virtID);
			DeploymentSummary model = new DeploymentSummary(remoteVirtState, contentType,
					deploymentID, userID, projectPassword);

			final Virt virt = buildVirt(model);
			model.setVirt(virt);

			addDataSourceStatuses(model, virt);

			// The Deployment receives this builder itself, and the field is assigned before
			// subscribing because subscribe and unsubscribe both use this field.
			DeploymentBuilder.this.deployment = new Deployment(DeploymentBuilder.this, model, virtConfiguration);
			svpEngine.subscribe(deployment);

			return deployment;
		}

		/**
		 * Only an SvpMockService exposes data sources, so any other mock service adds no statuses.
		 * Each named source adds one status holding its name, its data source type and its loop
		 * count.
		 */
		private void addDataSourceStatuses(DeploymentSummary model, Virt virt) {
			GenericMockService genericMockService = virt.getGenericMockService();

			if (genericMockService instanceof SvpMockService) {
				final VirtDataSources virtDataSources = ((SvpMockService) genericMockService).getDataSources();
				for (String dataSourceName : virtDataSources.getVirtDataSourceNames()) {
					VirtDataSource virtDataSource = virtDataSources.getVirtDataSource(dataSourceName);
					model.addDataSourceStatus(new DataSourceStatus(virtDataSource.getName(),
							virtDataSource.getDataSource().getType(), virtDataSource.getLoopCount()));
				}
			}
		}

		/**
		 * The VirtBuilder is chosen by content type, and the stored virt is read by deployment id.
		 * Try-with-resources closes the stream whether build returns or throws.
		 */
		private Virt buildVirt(DeploymentSummary deploymentSummary) throws Exception {
			VirtBuilder virtBuilder = virtBuilderRegistry.getVirtBuilder(deploymentSummary.getContentType());
			try (InputStream is = virtStorage.readVirt(deploymentSummary.getDeploymentID())) {
				logger.debug("Building a virtual service for the deployment id " + deploymentSummary.getDeploymentID());
				return virtBuilder.build(is, deploymentSummary.getVirtItem(), deploymentSummary.getProjectPassword());
			}
		}

	}

	/**
	 * Expects build() to have run. Afterwards the builder holds no deployment.
	 */
	void unsubscribe() {
		svpEngine.unsubscribe(deployment);
		deployment = null;
	}
}
