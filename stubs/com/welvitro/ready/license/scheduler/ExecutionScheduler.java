/* Stand-in for the vendor licence framework's ExecutionScheduler: handed to the licence facade. */
package com.welvitro.ready.license.scheduler;

public class ExecutionScheduler {
}
