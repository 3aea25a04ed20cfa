/*
 * Tracks one deployed virt: it wraps the virt's DeploymentSummary and configuration and drives its
 * run through the builder's engine. prepare must come before startVirt, because it obtains the
 * VirtRunner that startVirt runs. stop hands that runner back to the engine and clears it. The
 * @Handler methods act only on messages whose virt is this deployment's own instance, and they
 * update running flags, request counts, assertion results, data source status and a bounded
 * transaction log. release undoes the subscription through the builder.
 */
package com.welvitro.virtserver.resources.model;

import com.eviware.soapui.impl.rest.panels.mock.MockResultMessageExchange;
import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.ready.virt.SvpMockService;
import com.eviware.soapui.ready.virt.datasource.impl.DataSourceUpdatedMessage;
import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.core.event.ModelItemDeletionMessage;
import com.welvitro.servicev.core.VirtItemHelper;
import com.welvitro.servicev.core.engine.VirtRunner;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.DeploymentSummary;
import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.TcpVirt;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.core.model.http.impl.SerializableMockResultMessageExchange;
import com.welvitro.servicev.core.model.impl.jdbc.JdbcMockMessageExchange;
import com.welvitro.servicev.core.model.impl.jms.MessageRoute;
import com.welvitro.servicev.core.model.impl.tcp.TcpMockMessageExchange;
import com.welvitro.servicev.event.SvpOnRequestMessage;
import com.welvitro.servicev.event.SvpOnResponseMessage;
import com.welvitro.servicev.event.SvpOnVirtStartMessage;
import com.welvitro.servicev.event.SvpOnVirtStopMessage;
import com.welvitro.servicev.event.VirtStartedMessage;
import com.welvitro.servicev.event.VirtStartupFinishedMessage;

import java.util.concurrent.ConcurrentLinkedDeque;

import javax.annotation.Nullable;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a Virt deployment that can be added or removed
 */

public class Deployment {

	private static final Logger logger = LoggerFactory.getLogger(Deployment.class);

	private final DeploymentBuilder builder;
	private final DeploymentSummary summary;
	private ConfigurationContainer configuration;
	/**
	 * Null until prepare, and null again after stop.
	 */
	private VirtRunner virtRunner;

	/**
	 * Oldest entries sit at the head and are polled off first. Its iterators do not fail if
	 * entries are added or removed during iteration.
	 */
	private final ConcurrentLinkedDeque<SerializableMockResultMessageExchange> transactions = new ConcurrentLinkedDeque<>();

	Deployment(DeploymentBuilder deploymentBuilder, DeploymentSummary summary, ConfigurationContainer configuration) {
		this.builder = deploymentBuilder;
		this.summary = summary;
		this.configuration = configuration;
	}

	public void release(){
		// Unsubscribing first stops further handler calls. With a null virt, only this step runs.
		builder.unsubscribe();

		Virt virt = summary.getVirt();
		if(virt != null){
			GenericMockService genericMockService = virt.getGenericMockService();

			genericMockService.getProject().release();

			EventBus.getEventBus().post(new ModelItemDeletionMessage(genericMockService));
		}
	}

	public Virt getVirt() {
		return summary.getVirt();
	}

	public DeploymentSummary getDeploymentSummary() {
		return summary;
	}

	public String getDeploymentID() {
		return summary.getDeploymentID();
	}

	public VirtRunner startVirt() throws Exception {

		//Registering svp deployment in the engine.
		try {
			// Uses the runner set by prepare.
			builder.svpEngine.run(virtRunner);
		} catch (Exception e) {
			// A failed run is stopped: the runner is dropped and the engine's stop event gives
			// back the slot that prepare() took.
			stop();
			throw e;
		}

		// The startup flag is cleared and the start time recorded only after run returns normally.
		summary.getVirtItem().setRunningStartup(false);
		summary.getVirtItem().setStartTime(System.currentTimeMillis());

		// The deployment ID must be a numeric string; otherwise parseLong throws
		// NumberFormatException after the virt is already running.
		EventBus.getEventBus().post(new VirtStartupFinishedMessage(Long.parseLong(getDeploymentID())));
		return virtRunner;
	}

	public void prepare() throws SvpException {
		this.virtRunner = builder.svpEngine.prepare(getVirt());
		// Marks the virt as starting and running before run. VirtStartedMessage here pairs with
		// VirtStartupFinishedMessage in startVirt.
		summary.getVirtItem().setRunningStartup(true);
		summary.getVirtItem().setRunningAndResetTimerAndCounter(true);

		EventBus.getEventBus().post(new VirtStartedMessage(Long.parseLong(getDeploymentID())));
	}

	public void stop() {
		try {
			builder.svpEngine.stop(virtRunner);

		} catch (SvpException e) {
			logger.error("Failed to stop the virtual service [" + virtRunner.getVirt().getName() + "] - ignoring; " + e.getMessage());

		} finally {
			// The runner is dropped even if stop throws an unchecked exception.
			virtRunner = null;
		}
	}

	public void updatePort(int port) {
		Virt virt = summary.getVirt();
		// Only TcpVirt has a port here; other virt types are left unchanged without notice.
		if (virt instanceof TcpVirt) {
			((TcpVirt) virt).setPort(port);
			VirtItemHelper.setPortOn(summary.getVirtItem(), port);
		}
	}

	public void updateAutoStart(boolean autoStart) {
		Virt virt = summary.getVirt();
		if (virt != null) {
			virt.setAutoStart(autoStart);
		}
		// The item is updated even when there is no virt.
		VirtItemHelper.setAutoStartVirt(summary.getVirtItem(), autoStart);
	}

	public ConcurrentLinkedDeque<SerializableMockResultMessageExchange> getTransactions(){
		// Returns the live deque, so callers see later additions and trimming.
		return transactions;
	}

	@Nullable
	public VirtRunner getVirtRunner(){
		return virtRunner;
	}

	@Nullable
	public MessageExchange getMessageExchangeByTimestamp(long timestamp) {
		// Linear scan that returns the first exchange with the exact timestamp, or null.
		for(SerializableMockResultMessageExchange messageExchange : transactions) {
			if(messageExchange.getTimestamp() == timestamp) {
				return messageExchange;
			}
		}
		//not found
		return null;
	}

	@Handler
	public void handleOnStartMessage (SvpOnVirtStartMessage message) {
		if (matchesVirt(message.getVirtRunner().getVirt())) {
			summary.getVirtItem().setRunningStartup(true);
			summary.getVirtItem().setRunningAndResetTimerAndCounter(true);
			// Each start empties the transaction log and the assertion results, so data from
			// earlier runs is dropped.
			transactions.clear();
			summary.clearAssertionResults();
		}
	}

	@Handler
	public void handleOnStopMessage (SvpOnVirtStopMessage message) {
		if (matchesVirt(message.getVirtRunner().getVirt())) {
			summary.getVirtItem().setRunningStartup(false);
			summary.getVirtItem().setRunningAndResetTimerAndCounter(false);
		}
	}


	@Handler
	public void handleOnRequestMessage (SvpOnRequestMessage message) {
		if (matchesVirt(message.getVirtRunner().getVirt())) {
			summary.logRequest();
		}
	}

	@Handler
	public void handleOnResponseMessage (SvpOnResponseMessage svpOnResponseMessage) {
		if (matchesVirt(svpOnResponseMessage.getVirtRunner().getVirt())) {
			summary.addAssertionResults(svpOnResponseMessage.getVirtAssertionResults());
			recordTransaction(svpOnResponseMessage);
		}
	}


	private void recordTransaction(SvpOnResponseMessage svpOnResponseMessage) {
		int maxTransactionLog = configuration.getMaxTransactionLog();

		// A limit of 0 turns transaction recording off.
		if(maxTransactionLog == 0)
			return;

		// A MessageRoute container is checked before the exchange types, and the first match
		// chooses the wrapping constructor.
		if (svpOnResponseMessage.getMessageContainer() instanceof MessageRoute) {
			transactions.add(new SerializableMockResultMessageExchange((MessageRoute)svpOnResponseMessage.getMessageContainer()));
		} else if (svpOnResponseMessage.getMessageExchange() instanceof JdbcMockMessageExchange){
			transactions.add(new SerializableMockResultMessageExchange((JdbcMockMessageExchange)svpOnResponseMessage.getMessageExchange()));
		} else if (svpOnResponseMessage.getMessageExchange() instanceof TcpMockMessageExchange){
			transactions.add(new SerializableMockResultMessageExchange((TcpMockMessageExchange)svpOnResponseMessage.getMessageExchange()));
		} else if (svpOnResponseMessage.getMessageExchange() instanceof MockResultMessageExchange){
			transactions.add(new SerializableMockResultMessageExchange((MockResultMessageExchange)svpOnResponseMessage.getMessageExchange()));
		} else {
			logger.error("Unknown transaction type in onResponseMessage "+svpOnResponseMessage);
			// Unknown types are neither recorded nor trimmed.
			return;
		}

		// Trims from the oldest end. For example, with a limit of 3 and 3 stored, adding a fourth
		// gives size 4, and one poll brings it back to 3.
		while (transactions.size() > maxTransactionLog) {
			transactions.poll();
		}
	}

	@Handler
	public void handleDataSourceLoopMessage(DataSourceUpdatedMessage msg){
		GenericMockService genericMockService = getVirt().getGenericMockService();
		if(genericMockService instanceof SvpMockService){
			var dataSources = ((SvpMockService)genericMockService).getDataSources();
			var virtDataSource = dataSources.getVirtDataSource(msg.getDataSource().getName());

			//Updating the right instance
			if(virtDataSource == msg.getDataSource()){
				summary.addDataSourceStatus(msg.getDataSourceStatus());
			}
		}
	}

	private boolean matchesVirt(Virt virt) {
		// Identity, not equals, so only this deployment's exact Virt instance matches.
		return summary.getVirt() == virt;
	}

}
