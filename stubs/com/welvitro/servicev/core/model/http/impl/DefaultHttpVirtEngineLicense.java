/* Stand-in for the vendor virtualization engine's DefaultHttpVirtEngineLicense: the bound VirtEngineLicense; it grants nothing. */
package com.welvitro.servicev.core.model.http.impl;

import com.welvitro.servicev.core.license.VirtEngineLicense;

public class DefaultHttpVirtEngineLicense implements VirtEngineLicense {
}
