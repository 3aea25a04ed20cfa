/*
 * Converts license data between the generated published-API models and the license library models.
 * Most methods copy fields one to one. The exception is convertLicenseDetailsAndAddMaxVirts, which
 * also asks the injected VirtServerLicenseUtil for the allowed number of running virts and merges
 * it into the JProdLicenseDetails response. One shared instance is injected as a singleton.
 */
package com.welvitro.virtserver.resources.model;

import com.welvitro.readyapi.license.models.FloatingLicenseServerInfo;
import com.welvitro.readyapi.license.models.LicenseActivationInfo;
import com.welvitro.readyapi.license.models.LicenseDetails;
import com.welvitro.readyapi.license.models.SlmActivationInfo;
import com.welvitro.virtserver.gen.resource.published.model.JProdLicenseDetails;
import com.welvitro.virtserver.gen.resource.published.model.LicenseActivationInfoActivationInfo;
import com.welvitro.virtserver.license.VirtServerLicenseUtil;

import java.time.OffsetDateTime;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LicenseDetailsFactory {

	private final VirtServerLicenseUtil licenseUtil;

	@Inject
	public LicenseDetailsFactory(VirtServerLicenseUtil licenseUtil) {
		this.licenseUtil = licenseUtil;
	}

	/**
	 * Copies only the access key and the server.
	 */
	public SlmActivationInfo convertSlmActivationInfo(com.welvitro.virtserver.gen.resource.published.model.SlmActivationInfo activationInfo) {
		return new SlmActivationInfo()
				.accessKey(activationInfo.getAccessKey())
				.server(activationInfo.getServer());
	}

	/**
	 * Returns one of two shapes. An inactive license with no id, meaning nothing is installed,
	 * gets only the active flag, the issuer and the grace period end. In every other case,
	 * including inactive with an id, every field is filled in. For example, active false with id
	 * null gives the short form, while active false with an id gives the full form with its
	 * expired and trial flags. Both forms set the issuer to JPROD.
	 */
	public JProdLicenseDetails convertLicenseDetailsAndAddMaxVirts(LicenseDetails licenseDetails) {
		if (!licenseDetails.isActive() && licenseDetails.getLicenseId() == null) {
			return new JProdLicenseDetails()
					.active(licenseDetails.isActive())
					.issuer(JProdLicenseDetails.IssuerEnum.JPROD)
					.gracePeriodEndDateTime(licenseDetails.getGracePeriodEndDateTime());
		}
		// maxVirts does not come from licenseDetails. It is read from licenseUtil at the moment of
		// conversion.
		return new JProdLicenseDetails()
				.licensedModule(licenseDetails.getLicensedModule())
				.userName(licenseDetails.getUserName())
				.organization(licenseDetails.getOrganization())
				.startDate(toDate(licenseDetails.getStartDate()))
				.expireDate(toDate(licenseDetails.getExpireDate()))
				.licenseId(licenseDetails.getLicenseId())
				.professional(licenseDetails.isProfessional())
				.fixed(licenseDetails.isFixed())
				.expired(licenseDetails.isExpired())
				.trial(licenseDetails.isTrial())
				.maxVirts(licenseUtil.getNumberOfAllowedRunningVirts())
				.active(licenseDetails.isActive())
				.issuer(JProdLicenseDetails.IssuerEnum.JPROD)
				.gracePeriodEndDateTime(licenseDetails.getGracePeriodEndDateTime());
	}

	/**
	 * Converts through epoch milliseconds, so precision finer than a millisecond is dropped. For
	 * example, 1,500,000 nanoseconds past a second becomes 1 ms. The offset is not kept because a
	 * Date holds only an instant.
	 */
	private Date toDate(OffsetDateTime offsetDateTime) {
		long milliseconds = offsetDateTime.toInstant().toEpochMilli();
		return new Date(milliseconds);
	}

	/**
	 * Copies only the host and the port.
	 */
	public FloatingLicenseServerInfo convertFloatingLicenseServerInfo(com.welvitro.virtserver.gen.resource.published.model.FloatingLicenseServerInfo floatingLicenseServerInfo) {
		return new FloatingLicenseServerInfo()
				.host(floatingLicenseServerInfo.getHost())
				.port(floatingLicenseServerInfo.getPort());
	}

	/**
	 * Copies eleven contact fields one by one. Any other field of the source model is not carried
	 * over.
	 */
	public LicenseActivationInfo convertLicenseActivationInfo(LicenseActivationInfoActivationInfo licenseActivationInfo) {
		return new LicenseActivationInfo()
				.address(licenseActivationInfo.getAddress())
				.city(licenseActivationInfo.getCity())
				.company(licenseActivationInfo.getCompany())
				.country(licenseActivationInfo.getCountry())
				.email(licenseActivationInfo.getEmail())
				.firstName(licenseActivationInfo.getFirstName())
				.lastName(licenseActivationInfo.getLastName())
				.phone(licenseActivationInfo.getPhone())
				.state(licenseActivationInfo.getState())
				.title(licenseActivationInfo.getTitle())
				.zipCode(licenseActivationInfo.getZipCode());
	}
}
