/* Stand-in for the vendor framework's DbModule: nothing of it is bound here; the server configures its own database. */
package com.welvitro.ready.db;

import com.google.inject.AbstractModule;

public class DbModule extends AbstractModule {
}
