/*
 * REST endpoints under /api/license for reading, installing, reclaiming and removing the server
 * license. Two license sources exist: LicenseService, which handles JPROD file or floating-server
 * licenses, and SlmLicenseService. While the license is a trial, both install paths first release
 * the SLM license and keep its activation token. If the install fails, they use the token to
 * acquire the SLM license again, so a failed install does not leave the server with neither
 * license. Library errors are mapped to 400, or to 503 when reclaiming.
 */
package com.welvitro.virtserver.resources.published;

import com.google.inject.Inject;
import com.welvitro.ready.license.exception.LicenseException;
import com.welvitro.readyapi.license.LicenseGracePeriod;
import com.welvitro.readyapi.license.LicenseService;
import com.welvitro.readyapi.license.models.LicenseDetails;
import com.welvitro.readyapi.license.slm.SlmActivationInfoStorage;
import com.welvitro.readyapi.license.slm.SlmActivationInfoToken;
import com.welvitro.readyapi.license.slm.SlmLicenseService;
import com.welvitro.readyapi.license.slm.SlmLicenseState;
import com.welvitro.readyapi.license.util.LicenseUtils;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.gen.resource.published.api.LicenseApiService;
import com.welvitro.virtserver.gen.resource.published.api.NotFoundException;
import com.welvitro.virtserver.gen.resource.published.model.ActivationInfo;
import com.welvitro.virtserver.gen.resource.published.model.FloatingLicenseServerInfo;
import com.welvitro.virtserver.gen.resource.published.model.Issuer;
import com.welvitro.virtserver.gen.resource.published.model.LicenseActivationInfoActivationInfo;
import com.welvitro.virtserver.gen.resource.published.model.NoLicenseDetails;
import com.welvitro.virtserver.gen.resource.published.model.SlmActivationInfo;
import com.welvitro.virtserver.license.LicenseInfoSupplier;
import com.welvitro.virtserver.resources.model.LicenseDetailsFactory;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/license")
public class LicenseResource implements LicenseApiService {
	private static final Logger logger = LoggerFactory.getLogger(LicenseResource.class);

	private final LicenseService licenseService;
	private final SlmLicenseState slmLicenseState;
	private final LicenseUtils licenseUtils;
	private final SlmLicenseService slmLicenseService;
	private final LicenseDetailsFactory licenseDetailsFactory;
	private final LicenseInfoSupplier licenseInfoSupplier;
	private final LicenseGracePeriod licenseGracePeriod;
	private final SlmActivationInfoStorage slmActivationInfoStorage;

	@Inject
	public LicenseResource(LicenseService licenseService,
						   SlmLicenseState slmLicenseState,
						   LicenseUtils licenseUtils,
						   SlmLicenseService slmLicenseService,
						   LicenseDetailsFactory licenseDetailsFactory,
						   LicenseInfoSupplier licenseInfoSupplier,
						   LicenseGracePeriod licenseGracePeriod,
						   SlmActivationInfoStorage slmActivationInfoStorage) {
		this.licenseService = licenseService;
		this.slmLicenseState = slmLicenseState;
		this.licenseUtils = licenseUtils;
		this.slmLicenseService = slmLicenseService;
		this.licenseDetailsFactory = licenseDetailsFactory;
		this.licenseInfoSupplier = licenseInfoSupplier;
		this.licenseGracePeriod = licenseGracePeriod;
		this.slmActivationInfoStorage = slmActivationInfoStorage;
	}

	@Override
	@RequiresAuthentication
	public Response licenseGet(SecurityContext securityContext, HttpServletRequest servletRequest) {
		if (licenseInfoSupplier.isLicenseInstalled()) {
			final LicenseDetails licenseDetails = licenseService.getLicenseDetails();
			if (licenseDetails != null) {
				return Response.ok().entity(licenseDetailsFactory.convertLicenseDetailsAndAddMaxVirts(licenseDetails)).build();
			}
		}
		if (slmLicenseState.getLicenseToken() != null) {
			return slmLicenseDetailsResponse();
		}
		return Response.ok(noLicenseDetails()).build();
	}

	private Response slmLicenseDetailsResponse() {
		return Response.ok().entity(slmLicenseService.getLicenseDetails()).build();
	}

	private NoLicenseDetails noLicenseDetails() {
		return new NoLicenseDetails()
				.issuer(NoLicenseDetails.IssuerEnum.NO_LICENSE)
				.gracePeriodEndDateTime(licenseGracePeriod.getGracePeriodEndDateTime());
	}

	@Override
	@RequiresAuthentication
	@AllowedUsers({Role.ADMIN})
	public Response licenseReclaimPost(SecurityContext securityContext, HttpServletRequest servletRequest) {
		try {
			licenseService.reactivateLicense();
		} catch (LicenseException e) {
			throw new ServiceUnavailableException("Unable to reclaim the license");
		}
		return Response.ok().build();
	}

	@Override
	@Consumes({"application/json"})
	@Produces({"application/json"})
	@POST
	@RequiresAuthentication
	@AllowedUsers({Role.ADMIN})
	public Response licensePost(ActivationInfo activationInfo, @Context SecurityContext securityContext, @Context HttpServletRequest servletRequest) throws NotFoundException {
		String currentUserName = securityContext.getUserPrincipal().getName();
		validateActivationInfo(activationInfo);
		SlmActivationInfoToken slmToken = releaseSlmLicense(currentUserName);

		if (activationInfo.getIssuer().equals(Issuer.IssuerEnum.JPROD)) {
			FloatingLicenseServerInfo floatingLicenseServerInfo = new FloatingLicenseServerInfo()
					.host(activationInfo.getHost())
					.port(activationInfo.getPort());
			try {
				return addFloatingLicense(securityContext, floatingLicenseServerInfo);
			} catch (Exception e) {
				restoreSlmLicense(slmToken, currentUserName);
				throw e;
			}
		} else if (activationInfo.getIssuer().equals(Issuer.IssuerEnum.SLM)) {
			SlmActivationInfo slmActivationInfo = new SlmActivationInfo()
					.accessKey(activationInfo.getAccessKey())
					.server(activationInfo.getServer());
			try {
				Response response = acquireSlmLicense(slmActivationInfo, currentUserName);
				// Runs only after the SLM license was acquired. Whether it deactivates depends on
				// what licenseUtils reports at this point, and a failure is only logged, so the
				// new license stays.
				deactivateTrialLicense(securityContext);
				return response;
			} catch (Exception e) {
				restoreSlmLicense(slmToken, currentUserName);
				throw e;
			}
		}
		// Reached for any issuer value other than JPROD or SLM that gets past validation.
		throw new BadRequestException("Unknown license activation info.");
	}

	/**
	 * A null token means nothing was released, so there is nothing to restore. A failed re-acquire
	 * is only logged, so the caller still sees the original install error.
	 */
	private void restoreSlmLicense(SlmActivationInfoToken token, String currentUserName) {
		if (token != null) {
			try {
				slmLicenseService.acquire(
						new com.welvitro.readyapi.license.models.SlmActivationInfo()
								.server(token.getServer())
								.accessKey(token.getAccessKey()),
						currentUserName);
			} catch (LicenseException e) {
				logger.warn("Was unable to restore SLM license.");
			}
		}
	}

	/**
	 * The token is read before release so that the same server and access key can be re-acquired
	 * later. Outside a trial, nothing is released and null is returned.
	 */
	private SlmActivationInfoToken releaseSlmLicense(String currentUserName) {
		if (licenseUtils.isTrial()) {
			final SlmActivationInfoToken slmToken = slmActivationInfoStorage.getSlmActivationInfoToken();
			slmLicenseService.release(currentUserName);
			return slmToken;
		}
		return null;
	}

	/**
	 * Passes true as the second argument, unlike licenseDelete. A LicenseException is logged
	 * rather than rethrown.
	 */
	private void deactivateTrialLicense(SecurityContext securityContext) {
		if (licenseUtils.isTrial()) {
			try {
				licenseService.deactivateLicense(securityContext.getUserPrincipal().getName(), true);
			} catch (LicenseException e) {
				logger.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * Rejects a missing issuer and NO_LICENSE, which leaves JPROD and SLM as the expected values.
	 */
	private void validateActivationInfo(ActivationInfo activationInfo) {
		if (activationInfo.getIssuer() == null || Issuer.IssuerEnum.NO_LICENSE.equals(activationInfo.getIssuer())) {
			throw new BadRequestException("Error when reading json-body. Field 'issuer' is required and must be set to either 'SLM' or 'JPROD'.");
		}
	}

	/**
	 * Any exception from adding or converting becomes a 400 carrying its message, which
	 * licensePost then catches to restore SLM.
	 */
	private Response addFloatingLicense(SecurityContext securityContext, FloatingLicenseServerInfo floatingLicenseServerInfo) {
		String currentUserName = securityContext.getUserPrincipal().getName();
		try {
			return Response.ok().entity(
					licenseDetailsFactory.convertLicenseDetailsAndAddMaxVirts(licenseService.addLicense(
							currentUserName,
							licenseDetailsFactory.convertFloatingLicenseServerInfo(floatingLicenseServerInfo)))).build();
		} catch (Exception e) {
			throw new BadRequestException(e.getMessage());
		}
	}

	/**
	 * Only a LicenseException is mapped to 400. Other exceptions propagate, and the caller's catch
	 * still restores SLM.
	 */
	private Response acquireSlmLicense(SlmActivationInfo slmActivationInfo, String currentUserName) {
		try {
			return Response.ok(
					slmLicenseService.acquire(
							licenseDetailsFactory.convertSlmActivationInfo(slmActivationInfo),
							currentUserName)).build();
		} catch (LicenseException e) {
			throw new BadRequestException(e.getMessage());
		}
	}

	@Override
	@POST
	@Consumes({"multipart/form-data"})
	@Produces({"application/json"})
	@RequiresAuthentication
	@AllowedUsers(Role.ADMIN)
	public Response licensePost(@FormDataParam("file") InputStream file, @FormDataParam("file") FormDataContentDisposition formDataContentDisposition, @FormDataParam("activationInfo") LicenseActivationInfoActivationInfo activationInfo, @Context SecurityContext securityContext, @Context HttpServletRequest servletRequest) {
		String currentUserName = securityContext.getUserPrincipal().getName();
		SlmActivationInfoToken slmToken = releaseSlmLicense(currentUserName);
		try {
			return Response.ok().entity(
					licenseDetailsFactory.convertLicenseDetailsAndAddMaxVirts(
							licenseService.addLicense(
									currentUserName,
									file,
									formDataContentDisposition,
									licenseDetailsFactory.convertLicenseActivationInfo(activationInfo)))).build();
		} catch (Exception e) {
			restoreSlmLicense(slmToken, currentUserName);
			throw new BadRequestException(e.getMessage());
		}
	}

	@Override
	@RequiresAuthentication
	@AllowedUsers({Role.ADMIN})
	public Response licenseDelete(SecurityContext securityContext, HttpServletRequest servletRequest) {
		String currentUserName = securityContext.getUserPrincipal().getName();
		try {
			slmLicenseService.release(currentUserName);
			licenseService.deactivateLicense(currentUserName);
			return Response.ok().build();
		} catch (LicenseException e) {
			throw new BadRequestException("Uninstall of license failed: " + e.getMessage());
		}
	}
}
