/*
 * Wraps an AuditLogEntry so it can travel as a ReadyApiMessage. Each constructor fills the entry
 * for a different origin: an entry built elsewhere, an action on a virt with no request, or an
 * action taken from an HTTP request. Every entry built here is stamped with the current time and
 * marked SUCCESS unless the three-argument form overrides the result.
 */
package com.welvitro.virtserver.resources.model;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.virtserver.gen.resource.model.v3.AuditLogEntry;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class VirtServerAuditMessage implements ReadyApiMessage {
	private final AuditLogEntry auditLogEntry;

	public VirtServerAuditMessage(AuditLogEntry auditLogEntry) {
		this.auditLogEntry = auditLogEntry;
	}

	/**
	 * Used when there is no request. The description, user name and client host are empty strings,
	 * the deployment id is -1, and the virt name goes into extraInformation.
	 */
	public VirtServerAuditMessage(Audit.Action action, String virtName) {
		this.auditLogEntry = new AuditLogEntry()
				.description("")
				.dateTime(new Date())
				.deploymentId(-1L)
				.userName("")
				.clientHost("")
				.action(action.name())
				.extraInformation(virtName)
				.result(AuditLogEntry.ResultEnum.SUCCESS);
	}

	/**
	 * The client host is taken from the servlet request's remote address. The action is stored by
	 * its enum name.
	 */
	public VirtServerAuditMessage(String description, HttpServletRequest req, String userName, long deploymentId, Audit.Action action, String extraInformation) {
		this.auditLogEntry = new AuditLogEntry()
				.description(description)
				.dateTime(new Date())
				.clientHost(req.getRemoteAddr())
				.userName(userName)
				.deploymentId(deploymentId)
				.extraInformation(extraInformation)
				.action(action.name())
				.result(AuditLogEntry.ResultEnum.SUCCESS);
	}

	/**
	 * Delegates to the two-argument form, then overwrites its default SUCCESS with the given
	 * result.
	 */
	public VirtServerAuditMessage(Audit.Action action, String virtName, AuditLogEntry.ResultEnum result) {
		this(action, virtName);
		this.auditLogEntry.result(result);
	}

	public AuditLogEntry getAuditLogEntry() {
		return auditLogEntry;
	}
}
