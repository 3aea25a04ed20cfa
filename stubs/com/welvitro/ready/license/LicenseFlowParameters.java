/* Stand-in for the vendor licence framework's LicenseFlowParameters: what a licence flow is given to log in with. */
package com.welvitro.ready.license;

public interface LicenseFlowParameters {
}
