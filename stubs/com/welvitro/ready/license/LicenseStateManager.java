/* Stand-in for the vendor licence framework's LicenseStateManager: tracks which modules hold a licence. */
package com.welvitro.ready.license;

public interface LicenseStateManager {
}
