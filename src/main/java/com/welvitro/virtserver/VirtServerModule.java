/*
 * Guice module that wires the server. It installs the shared core, database and engine modules and
 * binds licensing, analytics, storage, virt builders, security filters, REST resources and
 * scheduled jobs. It also provides one Jdbi and the DAOs built on it. configure() runs once while
 * the injector is built. Eager singletons are then created right away; the other bindings are
 * created on first injection. Each DAO depends on the singleton Jdbi named "svp-db", which in turn
 * needs VirtServerConfiguration and Environment to be bound in the injector.
 */
package com.welvitro.virtserver;

import com.eviware.soapui.SoapUICoreModule;
import com.eviware.soapui.support.MessageSupport;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.welvitro.analytics.Analytics;
import com.welvitro.analytics.AnalyticsManager;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.core.analytics.ReadyApiAnalytics;
import com.welvitro.ready.db.DashboardDbModule;
import com.welvitro.ready.db.DbModule;
import com.welvitro.ready.license.RunMode;
import com.welvitro.ready.util.FileRemover;
import com.welvitro.readyapi.license.LicenseCheckerTask;
import com.welvitro.readyapi.license.LicenseLostHandler;
import com.welvitro.readyapi.license.audit.LicenseAuditLog;
import com.welvitro.servicev.ServiceVCoreModule;
import com.welvitro.servicev.core.license.VirtEngineLicense;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.http.impl.DefaultHttpVirtEngineLicense;
import com.welvitro.servicev.core.model.http.impl.HttpVirtEngine;
import com.welvitro.servicev.stats.LocalRemoteServerStatsReporter;
import com.welvitro.virtserver.config.Preview;
import com.welvitro.virtserver.config.VirtServerConfiguration;
import com.welvitro.virtserver.config.VirtServerConfigurationContainer;
import com.welvitro.virtserver.db.JdbiUtils;
import com.welvitro.virtserver.db.dao.AuditDAO;
import com.welvitro.virtserver.db.dao.BlackListDAO;
import com.welvitro.virtserver.db.dao.DeploymentDAO;
import com.welvitro.virtserver.db.dao.GroupDAO;
import com.welvitro.virtserver.db.dao.RoleDAO;
import com.welvitro.virtserver.db.dao.StatisticsDAO;
import com.welvitro.virtserver.db.dao.TagsDAO;
import com.welvitro.virtserver.db.dao.UsageEventsDAO;
import com.welvitro.virtserver.db.dao.UserDAO;
import com.welvitro.virtserver.db.users.VirtServerUsers;
import com.welvitro.virtserver.license.LicenseGracePeriodListener;
import com.welvitro.virtserver.mixpanel.VirtServerAnalyticsInitializer;
import com.welvitro.virtserver.pdf.PdfReportGenerator;
import com.welvitro.virtserver.quartz.AuditLogCleanupJob;
import com.welvitro.virtserver.quartz.HarLogJob;
import com.welvitro.virtserver.quartz.JobScheduler;
import com.welvitro.virtserver.quartz.SendBackUpEventsJob;
import com.welvitro.virtserver.quartz.ShutdownJob;
import com.welvitro.virtserver.quartz.UsageTrackingCleanupJob;
import com.welvitro.virtserver.quartz.UsageTrackingJob;
import com.welvitro.virtserver.quartz.VirtHeartbeatJob;
import com.welvitro.virtserver.resources.published.IAMResource;
import com.welvitro.virtserver.resources.published.LicenseResource;
import com.welvitro.virtserver.resources.published.TokensResource;
import com.welvitro.virtserver.resources.published.UsersResource;
import com.welvitro.virtserver.resources.utils.GroupsAuthorization;
import com.welvitro.virtserver.resources.v1.DeploymentResource;
import com.welvitro.virtserver.resources.v1.InfoResource;
import com.welvitro.virtserver.resources.v1.TagsResource;
import com.welvitro.virtserver.resources.v2.DeploymentResourceV2;
import com.welvitro.virtserver.resources.v2.HarResourceV2;
import com.welvitro.virtserver.resources.v2.InfoResourceV2;
import com.welvitro.virtserver.resources.v2.PasswordResourceV2;
import com.welvitro.virtserver.resources.v2.ReportResourceV2;
import com.welvitro.virtserver.resources.v2.StatisticsResourceV2;
import com.welvitro.virtserver.resources.v3.AdminResourceV3;
import com.welvitro.virtserver.resources.v3.AnalyticsResourceV3;
import com.welvitro.virtserver.resources.v3.ConfigResourceV3;
import com.welvitro.virtserver.resources.v3.DeploymentResourceV3;
import com.welvitro.virtserver.resources.v3.DeploymentService;
import com.welvitro.virtserver.resources.v3.InfoResourceV3;
import com.welvitro.virtserver.resources.v3.LdapResourceV3;
import com.welvitro.virtserver.resources.v3.PasswordResourceV3;
import com.welvitro.virtserver.resources.v3.StatisticsResourceV3;
import com.welvitro.virtserver.resources.v3.TagsResourceV3;
import com.welvitro.virtserver.resources.v3.UsersResourceV3;
import com.welvitro.virtserver.resources.websocket.SocketServerEndpoint;
import com.welvitro.virtserver.security.authentication.AuthenticationFilter;
import com.welvitro.virtserver.security.authentication.TokenHandlerPeriodicallyTask;
import com.welvitro.virtserver.security.impl.FailedAuthenticationTools;
import com.welvitro.virtserver.security.roles.AuthorizationFilter;
import com.welvitro.virtserver.storage.VirtStorage;
import com.welvitro.virtserver.storage.impl.FileVirtStorage;
import com.welvitro.virtserver.storage.impl.SqlVirtStorage;
import com.welvitro.virtserver.virt.VirtBuilder;
import com.welvitro.virtserver.virt.VirtBuilderRegistry;
import com.welvitro.virtserver.virt.impl.SoapUIVirtBuilder;
import com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder;

import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.setup.Environment;

import org.jdbi.v3.core.Jdbi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtServerModule extends AbstractModule {
    private static final Logger LOG = LoggerFactory.getLogger(VirtServerModule.class);
    private static final MessageSupport MESSAGES = MessageSupport.getMessages(VirtServerModule.class);

    /**
     * The configuration file path. It is used twice: to build the configuration container and as
     * the named "configFilePath" string.
     */
    private final String configPath;

    public VirtServerModule(String configPath) {
        this.configPath = configPath;
    }

    @Override
    protected void configure() {
        bind(FileRemover.ShutdownHook.class).asEagerSingleton();
        // Installed modules add their bindings to this injector. Duplicate keys between them and
        // the bindings below would fail injector creation.
        install(new ReadyApiCoreModule());
        install(new DbModule());
        install(new DashboardDbModule());
        install(new SoapUICoreModule());
        install(new ServiceVCoreModule());

        bind(LicenseLostHandler.class).asEagerSingleton();
        bind(LicenseCheckerTask.class).asEagerSingleton();
        // Binds a lambda that ignores every event, so license audit events are dropped.
        bind(LicenseAuditLog.class).toInstance((event) -> {
        });
        // These objects come from existing static accessors, so Guice injects the given instances
        // and never constructs or scopes them itself.
        bind(AnalyticsManager.class).toInstance(Analytics.getAnalyticsManager());

        bind(ReadyApiAnalytics.class).toInstance(ReadyApiAnalytics.getInstance());
        bind(VirtServerAnalyticsInitializer.class).asEagerSingleton();

        bind(VirtEngineLicense.class).to(DefaultHttpVirtEngineLicense.class);
        bind(LicenseGracePeriodListener.class).asEagerSingleton();

        // Set during configure, which is before Guice creates any eager singleton, so those
        // singletons already see the VIRT_SERVER run mode.
        RunMode.setActiveRunMode(RunMode.VIRT_SERVER);

        // An injection point marked @Named("fileVirtStorage") receives the file-backed storage. An
        // unqualified VirtStorage gets the SQL one from the next line. No scope is set on either
        // binding here.
        bind(VirtStorage.class).annotatedWith(Names.named("fileVirtStorage")).to(FileVirtStorage.class);
        bind(VirtStorage.class).to(SqlVirtStorage.class);
        bind(VirtBuilderRegistry.class);
        bind(LocalRemoteServerStatsReporter.class).asEagerSingleton();

        // Named constants that any class can inject with @Named("restrictOutsideTraffic") or
        // @Named("commandLine").
        bind(Boolean.class).annotatedWith(Names.named("restrictOutsideTraffic")).toInstance(false);
        bind(Boolean.class).annotatedWith(Names.named("commandLine")).toInstance(true);

        // Injecting Set<VirtBuilder> yields both builders below. Guice's multibinder keeps them in
        // the order they are added here: SoapUI first, then Swagger.
        Multibinder<VirtBuilder> virtBuildersMultiBinder = Multibinder.newSetBinder(binder(), VirtBuilder.class);

        virtBuildersMultiBinder.addBinding().to(SoapUIVirtBuilder.class);
        virtBuildersMultiBinder.addBinding().to(SwaggerVirtBuilder.class);

        bind(PdfReportGenerator.class);
        // Scopes.SINGLETON gives one shared instance but may create it lazily, depending on the
        // injector stage. asEagerSingleton on the authorization filter always builds it at
        // startup.
        bind(FailedAuthenticationTools.class).in(Scopes.SINGLETON);
        bind(AuthenticationFilter.class).in(Scopes.SINGLETON);
        bind(TokenHandlerPeriodicallyTask.class).in(Scopes.SINGLETON);
        bind(AuthorizationFilter.class).asEagerSingleton();

        bind(AdminResourceV3.class).in(Scopes.SINGLETON);
        bind(AnalyticsResourceV3.class).in(Scopes.SINGLETON);
        bind(DeploymentResourceV3.class).in(Scopes.SINGLETON);
        bind(InfoResourceV3.class).in(Scopes.SINGLETON);
        bind(TagsResourceV3.class).in(Scopes.SINGLETON);
        bind(UsersResourceV3.class).in(Scopes.SINGLETON);
        bind(LicenseResource.class).in(Scopes.SINGLETON);
        bind(ConfigResourceV3.class).in(Scopes.SINGLETON);
        bind(PasswordResourceV3.class).in(Scopes.SINGLETON);
        bind(StatisticsResourceV3.class).in(Scopes.SINGLETON);
        bind(LdapResourceV3.class).in(Scopes.SINGLETON);

        bind(DeploymentResource.class).in(Scopes.SINGLETON);
        bind(InfoResource.class).in(Scopes.SINGLETON);
        bind(TagsResource.class).in(Scopes.SINGLETON);

        bind(DeploymentResourceV2.class).in(Scopes.SINGLETON);
        bind(InfoResourceV2.class).in(Scopes.SINGLETON);
        bind(StatisticsResourceV2.class).in(Scopes.SINGLETON);
        bind(HarResourceV2.class).in(Scopes.SINGLETON);
        bind(ReportResourceV2.class).in(Scopes.SINGLETON);
        bind(PasswordResourceV2.class).in(Scopes.SINGLETON);
        bind(IAMResource.class).in(Scopes.SINGLETON);

        // The users and tokens resources are bound here only when the PUBLISHED_APIS preview
        // feature is enabled at configure time.
        if (Preview.isEnabled(Preview.PUBLISHED_APIS)) {
            bind(UsersResource.class).in(Scopes.SINGLETON);
            bind(TokensResource.class).in(Scopes.SINGLETON);
        }

        bind(LicenseResource.class).in(Scopes.SINGLETON);

        // No scope is set here for this job or VirtHeartbeatJob, unlike the jobs around them.
        bind(SendBackUpEventsJob.class);
        bind(UsageTrackingJob.class).in(Scopes.SINGLETON);
        bind(VirtHeartbeatJob.class);
        bind(UsageTrackingCleanupJob.class).in(Scopes.SINGLETON);
        bind(HttpVirtEngine.class).in(Scopes.SINGLETON);
        bind(HarLogJob.class).in(Scopes.SINGLETON);
        bind(AuditLogCleanupJob.class).in(Scopes.SINGLETON);
        bind(ShutdownJob.class).in(Scopes.SINGLETON);
        bind(SocketServerEndpoint.class).in(Scopes.SINGLETON);

        bind(DeploymentService.class).in(Scopes.SINGLETON);

        // Built while the module configures. The one instance is bound under both its concrete
        // type and ConfigurationContainer, so injection by either type shares the same object.
        VirtServerConfigurationContainer configurationContainer = new VirtServerConfigurationContainer(configPath);
        bind(VirtServerConfigurationContainer.class).toInstance(configurationContainer);
        bind(ConfigurationContainer.class).toInstance(configurationContainer);
        bind(JobScheduler.class);
        // The injector hands out the object returned by VirtServerUsers.getInstance() rather than
        // building its own.
        bind(VirtServerUsers.class).toInstance(VirtServerUsers.getInstance());
        bind(GroupsAuthorization.class);

        bind(String.class).annotatedWith(Names.named("configFilePath")).toInstance(configPath);
    }

    @Provides
    @Singleton
    @Named("svp-db")
    public Jdbi configuresDBI(VirtServerConfiguration configuration, Environment environment) {
        try {
            final DataSourceFactory factory = configuration.getDataSourceFactory();
            return JdbiUtils.createJdbi(factory.getUrl(), factory.getUser(), factory.getPassword());
        } catch (Exception e) {
            // The error is logged and then rethrown unchecked. Guice then reports it as a
            // provisioning failure for whatever needed the Jdbi or any DAO.
            LOG.error(MESSAGES.get("VirtServerModule.Unable.To.Configure.Deployments.Database"));
            throw new RuntimeException(e);
        }
    }

    @Provides
    @Singleton
    public DeploymentDAO providesDeploymentDAO(@Named("svp-db") final Jdbi jdbi) {
        // onDemand returns a proxy that opens a Jdbi handle for each call and releases it
        // afterwards, so the DAO itself holds no open connection.
        return jdbi.onDemand(DeploymentDAO.class);
    }

    @Provides
    @Singleton
    public TagsDAO providesTagsDAO(@Named("svp-db") final Jdbi jdbi) {
        return jdbi.onDemand(TagsDAO.class);
    }

    /**
     * The method name differs from the type it provides. Guice keys providers by return type and
     * annotations, so the name does not matter.
     */
    @Provides
    @Singleton
    public UsageEventsDAO providesEventsDAO(@Named("svp-db") final Jdbi jdbi) {
        return jdbi.onDemand(UsageEventsDAO.class);
    }

    @Provides
    @Singleton
    public AuditDAO providesAuditDAO(@Named("svp-db") final Jdbi jdbi) {
        return jdbi.onDemand(AuditDAO.class);
    }

    @Provides
    @Singleton
    public StatisticsDAO providesStatisticsDAO(@Named("svp-db") final Jdbi jdbi) {
        return jdbi.onDemand(StatisticsDAO.class);
    }

    @Provides
    @Singleton
    public BlackListDAO providesBlackListDAO(@Named("svp-db") final Jdbi jdbi) {
        return jdbi.onDemand(BlackListDAO.class);
    }

    @Provides
    @Singleton
    public UserDAO providesUserDAO(@Named("svp-db") final Jdbi jdbi) {
        return jdbi.onDemand(UserDAO.class);
    }

    @Provides
    @Singleton
    public GroupDAO providesGroupDAO(@Named("svp-db") final Jdbi jdbi) {
        return jdbi.onDemand(GroupDAO.class);
    }

    /**
     * All nine DAO providers take the same "svp-db" Jdbi, so they share one set of database
     * connection settings.
     */
    @Provides
    @Singleton
    public RoleDAO providesRoleDAO(@Named("svp-db") final Jdbi jdbi) {
        return jdbi.onDemand(RoleDAO.class);
    }

}
