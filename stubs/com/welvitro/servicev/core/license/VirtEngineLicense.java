/* Stand-in for the vendor virtualization engine's VirtEngineLicense: only bound by this server, no member is called. */
package com.welvitro.servicev.core.license;

public interface VirtEngineLicense {
}
