/* Stand-in for the vendor framework's DashboardDbModule: nothing of it is bound here; the server has no dashboard database. */
package com.welvitro.ready.db;

import com.google.inject.AbstractModule;

public class DashboardDbModule extends AbstractModule {
}
