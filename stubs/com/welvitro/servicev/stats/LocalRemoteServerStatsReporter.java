/* Stand-in for the vendor virtualization engine's LocalRemoteServerStatsReporter: bound as an eager singleton; this server calls nothing on it and it reports nothing. */
package com.welvitro.servicev.stats;

public class LocalRemoteServerStatsReporter {
}
