/* Stand-in for the vendor virtualization engine's HttpVirt: a virt answering HTTP on its port. */
package com.welvitro.servicev.core.model.http;

import com.welvitro.servicev.core.model.TcpVirt;

public interface HttpVirt extends TcpVirt {
}
