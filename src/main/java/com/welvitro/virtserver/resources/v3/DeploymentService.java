/*
 * Keeps every known deployment in an in-memory map keyed by its database id as a decimal string,
 * and coordinates starting, stopping, port choice, autostart, tags and the audit, analytics and
 * metadata events that go with them. The constructor stores its collaborators, runs the
 * file-to-database migration, loads deployments from the database and then schedules autostart.
 * How many virts may run is capped by the license-derived limit from getMaxRunningVirts;
 * startVirtChecked and hasFreeSlot synchronize on this instance, while allocatePort synchronizes
 * on the DAO object. Every stop path persists the accumulated running time before posting its stop
 * message. An environment switch enables lazy loading, which narrows the rows loaded at startup
 * and makes listing and removal fall back to the database.
 */
package com.welvitro.virtserver.resources.v3;

import com.eviware.soapui.model.mock.GenericMockService;
import com.google.inject.Inject;
import com.welvitro.ready.core.ThreadPools;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.ready.core.exception.ReadyApiException;
import com.welvitro.ready.core.utils.MachineResourceService;
import com.welvitro.ready.license.ModuleLicenseInfo;
import com.welvitro.ready.license.util.LicenseUtil;
import com.welvitro.readyapi.license.slm.SlmLicenseState;
import com.welvitro.servicev.core.ProjectContentToDeploymentIdOperation;
import com.welvitro.servicev.core.VirtItemHelper;
import com.welvitro.servicev.core.engine.SvpEngine;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIRestVirt;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.DeploymentSummary;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.TcpVirt;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.core.model.http.HttpVirt;
import com.welvitro.servicev.event.HttpRemoteVirtStartMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStopMessage;
import com.welvitro.servicev.event.VirtAutoStartedMessage;
import com.welvitro.servicev.event.VirtMetadataUpdatedMessage;
import com.welvitro.servicev.event.tags.TagUpdatedMessage;
import com.welvitro.virtserver.db.EncryptionUtils;
import com.welvitro.virtserver.db.dao.DeploymentDAO;
import com.welvitro.virtserver.db.dao.TagsDAO;
import com.welvitro.virtserver.gen.resource.model.v3.AuditLogEntry;
import com.welvitro.virtserver.license.LicenseInfoSupplier;
import com.welvitro.virtserver.license.VirtServerLicenseUtil;
import com.welvitro.virtserver.mixpanel.VirtServerAnalyticsManager;
import com.welvitro.virtserver.resources.DeploymentNotFoundException;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.model.Audit;
import com.welvitro.virtserver.resources.model.Deployment;
import com.welvitro.virtserver.resources.model.DeploymentBuilder;
import com.welvitro.virtserver.resources.model.VirtServerAuditMessage;
import com.welvitro.virtserver.resources.websocket.SocketOutput;
import com.welvitro.virtserver.resources.websocket.SocketServerEndpoint;
import com.welvitro.virtserver.storage.FilesToDbMigrator;
import com.welvitro.virtserver.storage.VirtStorage;
import com.welvitro.virtserver.virt.ProjectInputStreamCreator;
import com.welvitro.virtserver.virt.VirtBuilder;
import com.welvitro.virtserver.virt.VirtBuilderRegistry;
import com.welvitro.virtserver.virt.impl.SoapUIVirtBuilder;
import com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder;
import com.welvitro.virtserver.virt.impl.VirtCache;
import com.sun.security.auth.module.UnixSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang.StringUtils;
import org.jdbi.v3.core.statement.UnableToExecuteStatementException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ReadyApiEventHandler
public class DeploymentService
{
    /**
     * Name of the environment variable read by shouldLazyLoadVirts; lazy loading is on only when
     * its value equals "true", ignoring case.
     */
    public static final String VIRT_SERVER_ALWAYS_LAZY_LOAD = "VirtServerAlwaysLazyLoad";
    private static final Logger logger = LoggerFactory.getLogger( DeploymentService.class);
    /**
     * Keys of the analytics map from collectAnalyticsParameters; startVirtChecked also reads the
     * running count back through RUNNING_VIRTS_KEY.
     */
    private static final String RUNNING_VIRTS_KEY = "runningVirts";
    private static final String DEPLOYED_VIRTS_KEY = "deployedVirts";
    private static final String VIRT_TYPE_KEY = "virtType";
    /**
     * Stop reason used by stopVirtsIfTooManyIsRunning, while NO_LICENSE_STOP_MESSAGE is used by
     * stopAllVirts.
     */
    private static final String LICENSE_DOWNGRADE_STOP_MESSAGE = "Virtual service has been stopped as license downgrade has reduced the number of virtual services which can run concurrently.";
    private static final String NO_LICENSE_STOP_MESSAGE = "Virtual service has been stopped due to no license installed and expiry of grace period.";

    private final ReadyApiEventBus eventBus;
    private final DeploymentDAO deploymentDao;
    private final TagsDAO tagsDao;
    private final VirtStorage virtStorage;
    private final SvpEngine svpEngine;
    private final  VirtBuilderRegistry virtBuilderRegistry;
    private final MachineResourceService machineResourceService;
    private final  ConfigurationContainer configurationContainer;
    /**
     * Read and written by request threads, autostart pool tasks and executor tasks at the same
     * time; ConcurrentHashMap iteration does not throw ConcurrentModificationException and may or
     * may not reflect puts and removes made during the loop.
     */
    private final Map<String, Deployment> deployments = new ConcurrentHashMap<>();
    private final LicenseInfoSupplier licenseInfoSupplier;
    private final VirtCache virtCache;
    private final ProjectInputStreamCreator projectInputStreamCreator;
    private final VirtServerAnalyticsManager analyticsManager;
    private final VirtServerLicenseUtil licenseUtil;
    private final SlmLicenseState slmLicenseState;
    /**
     * Stop reason used by shutdown for every deployment that has a runner.
     */
    private static final String SERVER_SHUTDOWN_STOP_MESSAGE = "Virtual service has been stopped due to server shutdown.";
    /**
     * Read once when the class loads; compared case-insensitively against "linux" in
     * isReservedPortOnLinux.
     */
    private static final String osName = System.getProperty("os.name");
    private static final String ROOT_USER = "root";

    @Inject
    public DeploymentService( DeploymentDAO deploymentDao, TagsDAO tagsDao,
                             VirtStorage virtStorage, SvpEngine svpEngine, VirtBuilderRegistry virtBuilderRegistry,
                             MachineResourceService machineResourceService, ConfigurationContainer configurationContainer,
                             ReadyApiEventBus eventBus, LicenseInfoSupplier licenseInfoSupplier, FilesToDbMigrator filesToDbMigrator,
                             VirtCache virtCache, ProjectInputStreamCreator projectInputStreamCreator, SocketServerEndpoint socketServerEndpoint,
                             VirtServerAnalyticsManager analyticsManager, VirtServerLicenseUtil virtServerLicenseUtil, SlmLicenseState slmLicenseState )
    {
        this.slmLicenseState = slmLicenseState;
        this.deploymentDao = deploymentDao;
        this.tagsDao = tagsDao;
        this.virtStorage = virtStorage;
        this.svpEngine = svpEngine;
        this.virtBuilderRegistry = virtBuilderRegistry;
        this.machineResourceService = machineResourceService;
        this.configurationContainer = configurationContainer;
        this.eventBus = eventBus;
        this.licenseInfoSupplier = licenseInfoSupplier;
        this.virtCache = virtCache;
        this.projectInputStreamCreator = projectInputStreamCreator;
        this.analyticsManager = analyticsManager;
        this.licenseUtil = virtServerLicenseUtil;
        // Hands this instance to the socket endpoint before any deployment has been loaded, so the
        // map is still empty at this point and fills up in the steps below.
        socketServerEndpoint.setDeploymentService( this );

        // Runs before loadDeployments so that whatever the migrator writes to the database is
        // among the rows read next.
        filesToDbMigrator.migrate();

        loadDeployments( deploymentDao );

        // Must come last: it streams over the map that loadDeployments has just filled.
        autoStartVirts();
    }

    /**
     * Both counts are recomputed on every call from the map, and all values are strings; with 2 of
     * 5 deployments running the map holds runningVirts "2" and deployedVirts "5" plus the virt
     * type of the given state.
     */
    Map<String, String> collectAnalyticsParameters( RemoteVirtState virtState )
    {
        Map<String, String> map = new HashMap<>();
        map.put( RUNNING_VIRTS_KEY, String.valueOf( countRunningVirts() ) );
        map.put( DEPLOYED_VIRTS_KEY, String.valueOf( deployments.size() ) );
        map.put( VIRT_TYPE_KEY, virtState.getVirtType() );
        return map;
    }

    /**
     * Counts a deployment if its virt item reports either running or still starting up, so virts
     * in startup already use up a license slot.
     */
    private long countRunningVirts()
    {
        return deployments.values().stream().filter( this::isRunningOrStartup ).count();
    }

    /**
     * The in-memory autostart flag picks candidates and the limit caps how many tasks are
     * submitted; the cap is the license limit read once when the stream is built. Each candidate
     * becomes its own pool task, so the tasks run concurrently and each repeats its own checks
     * before starting.
     */
    private void autoStartVirts()
    {
        deployments.values()
                .stream()
                .filter( deployment -> deployment.getVirt().getAutoStart() )
                .limit( getMaxRunningVirts() )
                .forEach( d -> ThreadPools.getThreadPool().submit( () -> autoStartDeployment( d ) ) );
    }

    /**
     * The database autostart flag and a free slot are rechecked in the pool thread; if either is
     * false the deployment is skipped with no log or event. On success an audit entry and an
     * autostart event are posted, both with the loopback address as host and the deployment owner
     * as user. No exception is rethrown, so one failing virt does not affect the other tasks.
     */
    private void autoStartDeployment( Deployment deployment )
    {
        try
        {
            if( isAutoStartEnabled( deployment ) && hasFreeSlot() )
            {
                // prepare runs before startDeployment, the same order startVirtChecked leaves for
                // request-driven starts.
                deployment.prepare();
                startDeployment( deployment );
                AuditLogEntry auditLogEntry = new AuditLogEntry()
                        .description( deployment.getVirt().getName() )
                        .dateTime( new Date() )
                        .clientHost( "127.0.0.1" )
                        .userName( deployment.getDeploymentSummary().getUserId() )
                        .deploymentId( Long.parseLong( deployment.getDeploymentID() ) )
                        .extraInformation( "Virt auto started at server startup" )
                        .action( Audit.Action.AUTO_START.name() )
                        .result( AuditLogEntry.ResultEnum.SUCCESS );
                eventBus.postAsync(new VirtServerAuditMessage( auditLogEntry ));
                // A deployment id that is not numeric throws NumberFormatException here and ends
                // up in the generic catch below.
                long id = Long.parseLong( deployment.getDeploymentID() );
                String name = deployment.getVirt().getName();
                eventBus.postAsync( new VirtAutoStartedMessage( deployment.getDeploymentSummary().getUserId(), Instant.now(), name, id, AuditLog.ActivityResult.SUCCESS, "127.0.0.1" ) );
                logger.info( "Virtual service {} started automatically", deployment.getVirt().getName() );
            }
        }
        catch( SvpException e )
        {
            // Engine errors are expected during startup and only logged as a warning with the
            // message; other failures below are logged with the full stack trace.
            logger.warn( "Couldn't start the virtual service {} on VirtServer startup due to error: {}", deployment.getDeploymentID(), e.getMessage() );
        }
        catch( Exception e )
        {
            logger.error( "Unexpected error while starting the virtual service " + deployment.getVirt().getName(), e );
        }
    }

    /**
     * Reads the flag stored in the database, not the one cached on the in-memory virt.
     */
    private boolean isAutoStartEnabled( Deployment deployment )
    {
        return deploymentDao.getAutoStartForDeploymentID( Long.parseLong( deployment.getDeploymentID() ) );
    }

    /**
     * Builds a deployment from the shared engine, storage, builder registry and configuration; any
     * failure from build propagates, and loadDeployment turns it into a skipped row.
     */
    Deployment createDeployment( String deploymentId, String virtId, String userId, String contentType, String projectPassword ) throws Exception
    {
            return DeploymentBuilder.create()
                    .deploymentID( deploymentId )
                    .virtServerConfiguration( configurationContainer )
                    .virtID( virtId )
                    .userID( userId )
                    .contentType( contentType )
                    .projectPassword( projectPassword )
                    .svpEngine( svpEngine )
                    .virtStorage( virtStorage )
                    .virtBuilderRegistry( virtBuilderRegistry )
                    .build();
    }

    private void loadDeployments( DeploymentDAO deploymentDao )
    {
        // With lazy loading on, only the rows returned by findAllReadyApiProjects are loaded;
        // other rows are reached later through the database fallbacks in buildDeploymentList and
        // removeDeployment.
        List<Map<String, Object>> all = fetchDeploymentRows(deploymentDao);

        all.forEach( item ->
        {
            // The row's id, converted to a string, becomes the map key that every other lookup in
            // this class uses.
            String deploymentId = String.valueOf( item.get( "id" ) );
            loadDeployment( deploymentId, item )
                    .ifPresent( deployment -> deployments.put( deploymentId, deployment ) );
        } );
    }

    private List<Map<String, Object>> fetchDeploymentRows( DeploymentDAO deploymentDao )
    {
        return shouldLazyLoadVirts() ?
                deploymentDao.findAllReadyApiProjects()
                : deploymentDao.findAll();
    }

    /**
     * A missing variable makes getenv return null, which equalsIgnoreCase on the literal treats as
     * false.
     */
    public static boolean shouldLazyLoadVirts()
    {
        return "true".equalsIgnoreCase( System.getenv( VIRT_SERVER_ALWAYS_LAZY_LOAD ) );
    }

    /**
     * A null content type becomes an empty string and never matches; the substring test is
     * case-insensitive, so a value containing "Swagger" matches after lowercasing.
     */
    static boolean isLazyLoadSwagger( String contentType )
    {
        return shouldLazyLoadVirts()
                && StringUtils.defaultString( contentType ).toLowerCase().contains( "swagger" );
    }

    /**
     * Builds one deployment from a database row and copies the stored metadata onto it; any
     * exception, including a failed decrypt, a bad cast or a missing HTTP port, logs the id and
     * returns empty, so that row is left out of the map. String.valueOf turns a null column into
     * the text "null" rather than a null argument.
     */
    private Optional<Deployment> loadDeployment( String deploymentId, Map<String, Object> item )
    {
        try
        {
            Deployment deployment =
                    createDeployment( deploymentId, String.valueOf( item.get( "virtid" ) ), String.valueOf( item.get( "userid" ) ), String.valueOf( item.get( "contenttype" ) ),
                            item.get( "projectpassword" ) == null ? null : EncryptionUtils.decrypt( String.valueOf( item.get( "projectpassword" ) ) ) );
            if( VirtItemHelper.isHttpVirt( deployment.getDeploymentSummary().getVirtItem() ) )
            {
                // Only HTTP virts take their port from the database; a null stored port throws
                // inside refreshPort and drops the whole deployment.
                refreshPort( deploymentId, deployment );
            }
            applyAutoStart( item, deployment );
            applyDateDeployed( item, deployment );
            applyTotalTimeRunning( item, deployment );
            applyLastStarted( item, deployment );
            applyTags( deploymentId, deployment );
            return Optional.of( deployment );
        }
        catch( Exception e )
        {
            logger.info( "Failed to load the {} with the id [{}]- ignoring; {}", "virtual service", deploymentId, e.getMessage() );
            return Optional.empty();
        }
    }

    private void applyLastStarted( Map<String, Object> item, Deployment deployment )
    {
        // A null laststarted column gives a start time of 0 rather than leaving the previous
        // value.
        Instant instant = ( Instant )item.get( "laststarted" );
        deployment.getDeploymentSummary().getVirtItem().setStartTime( instant != null ? instant.toEpochMilli() : 0 );
    }

    private void applyTotalTimeRunning( Map<String, Object> item, Deployment deployment )
    {
        deployment.getDeploymentSummary().getVirtItem().setTotalTimeRunning( ( Long )item.get( "totaltimerunning" ) );
    }

    private void applyDateDeployed( Map<String, Object> item, Deployment deployment )
    {
        // The column is cast to Instant, so a column of another type throws ClassCastException,
        // which loadDeployment catches.
        deployment.getDeploymentSummary().setDateDeployed( ( Instant )item.get( "datedeployed" ) );
    }

    private void applyAutoStart( Map<String, Object> item, Deployment deployment )
    {
        deployment.updateAutoStart( ( Boolean )item.get( "autostart" ) );
    }

    void applyTags( String deploymentId, Deployment deployment )
    {
        // Replaces the tag list with what the tags table holds now; applyTags and
        // handleTagUpdatedMessage both refresh tags this way.
        deployment.getDeploymentSummary().getVirtItem().setTags( tagsDao.findTagsByDeploymentID( Long.parseLong( deploymentId ) ) );
    }

    /**
     * Returns the stored port but applies it only when positive: a stored 8080 updates the
     * deployment and returns 8080, while a stored 0 is returned and the deployment keeps its
     * current port. A null port throws, which callers treat as a failure.
     */
    private int refreshPort( String deploymentId, Deployment deployment ) throws Exception
    {
        Integer port = deploymentDao.findPortByDeploymentID( Long.parseLong( deploymentId ) );
        if( port == null )
        {
            throw new Exception( "Cannot update port from DB" );
        }
        if( port > 0 )
        {
            deployment.updatePort( port );
        }
        return port;
    }

    /**
     * Unlike requireDeployment this does not check the id: for an unknown id get returns null and
     * the call throws NullPointerException.
     */
    public DeploymentSummary getDeploymentSummary( long deploymentID )
    {
        return deployments.get( String.valueOf( deploymentID ) ).getDeploymentSummary();
    }

    /**
     * Returns true only when autostart is requested and no running HTTP virt holds the port; an
     * occupied port also posts a failed autostart event, while a non-autostart call returns false
     * without any event.
     */
    boolean checkAutoStartPort( int port, boolean isAutoStart, String userId, String virtName, Long deploymentId )
    {
        if( isAutoStart )
        {
            if( isPortUsedBy( port, new RunningVirtPredicate() ) )
            {
                eventBus.postAsync( new VirtAutoStartedMessage( userId, Instant.now(), virtName, deploymentId, AuditLog.ActivityResult.FAILURE, "Port occupied" ) );
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Only HTTP virts are checked. The in-use flag comes from the machine-level port check; when
     * the port is busy, a second flag records whether a running deployment in the map holds it,
     * and when the port is free that second flag is left unchanged.
     */
    void updatePortInUse( Deployment deployment )
    {
        if( deployment.getVirt() instanceof HttpVirt )
        {
            int port = (( HttpVirt )deployment.getVirt()).getPort();
            boolean portInUse = !isPortFree( port );
            RemoteVirtState virtItem = deployment.getDeploymentSummary().getVirtItem();
            VirtItemHelper.setPortInUse( virtItem, portInUse );
            if( portInUse )
            {
                VirtItemHelper.setPortInUseByVirt( virtItem, isPortUsedBy( port, new RunningVirtPredicate() ) );
            }
        }
    }


    /**
     * Linear scan of the map; a deployment matches only if it passes the predicate, is an HTTP
     * virt and has exactly this port.
     */
    boolean isPortUsedBy( int port, Predicate<Deployment> predicate )
    {
        for( Deployment d : deployments.values() )
        {
            if( predicate.test( d ) && d.getVirt() instanceof HttpVirt && (( HttpVirt )d.getVirt()).getPort() == port )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Inner class so it can call isVirtRunning on this service; a deployment counts as running
     * only when its runner exists and reports running.
     */
    private class RunningVirtPredicate implements Predicate<Deployment>
    {
        @Override
        public boolean test( @Nullable Deployment d )
        {
            return isVirtRunning( d );
        }
    }

    /**
     * Matches other deployments marked for autostart: the deployment with the given id and ones
     * without a virt are excluded, so a deployment never conflicts with itself in setAutoStart.
     */
    static class AutoStartedVirtPredicate implements Predicate<Deployment>
    {
        private final String deploymentId;

        AutoStartedVirtPredicate( String deploymentId )
        {
            this.deploymentId = deploymentId;
        }

        @Override
        public boolean test( Deployment d )
        {
            return d.getVirt() != null && !d.getDeploymentID().equals( deploymentId ) && VirtItemHelper.isAutoStartVirt( d.getDeploymentSummary().getVirtItem() );
        }
    }


    void allocatePort( Deployment deployment, String remoteHost, String userName ) throws ReadyApiException
    {
        // Locking on the DAO object serializes allocations that go through this method, and
        // updatePort writes the new port before the lock is released, so the next allocation
        // already sees it in getPorts.
        synchronized( deploymentDao )
        {
            // Only TCP virts take part in allocation; for any other virt the method does nothing.
            if( deployment.getVirt() instanceof TcpVirt )
            {
                TcpVirt tcpVirt = ( TcpVirt )deployment.getVirt();
                int requestedPort = tcpVirt.getPort();
                // Only stored ports at or above the virt's default starting port count as managed;
                // lower ports are ignored by the gap search.
                List<Integer> managedPorts = deploymentDao.getPorts()
                        .stream().filter( p -> p >= tcpVirt.getDefaultStartingPort() )
                        .collect( Collectors.toList());

                int freePort = findFreePort( requestedPort, tcpVirt.getDefaultStartingPort(), managedPorts );
                updatePort( deployment, freePort, remoteHost, userName );
                logger.debug( "Deployment requested port {} allocated port {}", requestedPort, freePort );
            }
        }
    }

    /**
     * Returns the requested port if it is neither listed nor busy on the machine; otherwise it
     * looks for a gap after the listed ports, then asks the machine for the first free port from
     * the end of the list. With [9000, 9001, 9003] and 9001 requested, 9002 lies in a gap and is
     * returned if free; with [9000, 9001, 9002] the search continues from 9003. The gap search
     * reads the list in the order it is given.
     */
    public int findFreePort( int requestedPort, int defaultStartingPort, List<Integer> ports ) throws ReadyApiException
    {
        if( ports == null || ports.isEmpty() )
        {
            // With no managed ports the requested port wins if it is free, otherwise the search
            // starts at the default starting port.
            return isPortFree( requestedPort ) ? requestedPort : findFreePortStartingFrom( defaultStartingPort );
        }

        if( !ports.contains( requestedPort ) && isPortFree(requestedPort) )
        {
            return requestedPort;
        }

        // The candidate starts just above the first listed port.
        int currentFreePort = ports.get( 0 ) + 1;

        // look for a free port in a gap between consecutive used ports
        for( int i = 1; i < ports.size(); i++ )
        {
            if( ports.get( i ) > currentFreePort && isPortFree( currentFreePort) )
            {
                return  currentFreePort;
            }
            // Moves the candidate past each listed port even when the previous gap port was busy
            // on the machine, so a busy gap port is not retried.
            currentFreePort = ports.get( i ) + 1;

        }
        return findFreePortStartingFrom( currentFreePort );


    }

    private int findFreePortStartingFrom( Integer startingFrom ) throws ReadyApiException
    {
        return machineResourceService.findFreePortStartingFrom( startingFrom );
    }

    private boolean isPortFree( int port )
    {
        return machineResourceService.isPortFree(port);
    }

    /**
     * Turns the spaced labels into keys for the flat format, for example "Expiry Information"
     * becomes "ExpiryInformation".
     */
    private String stripWhitespace( String key )
    {
        return key.replaceAll( "\\s+", "" );
    }

    /**
     * Lists summaries whose virt id starts with the given id, or all of them when it is null;
     * swagger summaries go through convertSummary first. A null notation flag means the simple map
     * with spaced keys; true gives the flat map with whitespace-free keys. Both hold the allowed
     * running count, the summaries and the days until license expiry.
     */
    StreamingOutput buildDeploymentList( String virtId, Boolean returnUsingSvpNotation )
    {
        List<DeploymentSummary> summaries = new ArrayList<>( deployments.size() );
        Set<String> virtIds = new HashSet<>();
        for( Deployment deployment : deployments.values() )
        {
            // A prefix match: a virt id of "abc" also lists "abcd".
            if( virtId == null || deployment.getDeploymentSummary().getVirtID().startsWith( virtId ) )
            {
                summaries.add( convertSummary( deployment.getDeploymentSummary() ) );
                virtIds.add( deployment.getDeploymentSummary().getVirtID() );
            }
        }
        // The fallback needs an exact match, so querying "abc" still reads the database when only
        // "abcd" was listed from memory. The summary built from the row has no project password.
        if( shouldLazyLoadVirts() && virtId != null && !virtIds.contains( virtId ) )
        {
            Map<String, Object> row = deploymentDao.findVirtByVirtid( virtId );
            if( row != null )
            {
                DeploymentSummary summary = new DeploymentSummary( new RemoteVirtState( virtId ),
                        String.valueOf( row.get( "contenttype" ) ),
                        String.valueOf( row.get( "id" ) ),
                        String.valueOf( row.get( "userid" ) ), null );
                summary.setDateDeployed( ( Instant )row.get( "datedeployed" ) );
                summaries.add( convertSummary( summary ) );
            }
        }
        // Computed once and placed in whichever output format is chosen below.
        long daysUntilLicenseExpiry = getDaysUntilLicenseExpiry();
        if( returnUsingSvpNotation != null && returnUsingSvpNotation )
        {
            return JsonOutput.flatDeploymentResourceMap(
                    stripWhitespace( "Number of Concurrent Running Virts Allowed" ), getMaxRunningVirts(),
                    stripWhitespace( "Deployment Summary List" ), summaries,
                    stripWhitespace( "Expiry Information" ), daysUntilLicenseExpiry );
        }
        return JsonOutput.simpleMap( "Number of Concurrent Running Virts Allowed", getMaxRunningVirts(),
                "Deployment Summary List", summaries,
                "Expiry Information", daysUntilLicenseExpiry );
    }


    public Deployment getDeployment( String deploymentId )
    {
        return deployments.get( deploymentId );
    }

    /**
     * Returns the deployment previously stored under the id, or null if there was none.
     */
    public Deployment putDeployment( String deploymentId, Deployment deployment )
    {
        return deployments.put( deploymentId, deployment );
    }


    /**
     * An SLM license with a known day count takes priority; otherwise the module license is used,
     * and with neither license the result is 0.
     */
    private long getDaysUntilLicenseExpiry()
    {
        if(slmLicenseState.hasLicense())
        {
            Integer days = slmLicenseState.getLicense().getDaysToExpiration();
            if(days != null)
            {
                return days;
            }
        }
        ModuleLicenseInfo licenseInfo = licenseInfoSupplier.getLicenseInfo();
        return licenseInfo != null ? LicenseUtil.getDaysUntilExpiration( licenseInfo ) : 0;
    }

    /**
     * Swagger content is reported as a project: the input's virt item is changed in place to the
     * REST virt type and shared with the returned summary, which carries the project content type.
     * Other content types return the input unchanged.
     */
    DeploymentSummary convertSummary( DeploymentSummary input )
    {
        VirtBuilder virtBuilder = virtBuilderRegistry.getVirtBuilder( input.getContentType() );
        if( virtBuilder instanceof SwaggerVirtBuilder )
        {
            input.getVirtItem().setVirtType( SoapUIRestVirt.class.getSimpleName() );
            return new DeploymentSummary( input.getVirtItem(),
                                          SoapUIVirtBuilder.READY_API_PROJECT_CONTENT_TYPE,
                    input.getDeploymentID(),
                    input.getUserId(),
                    input.getProjectPassword() );
        }
        return input;
    }

    /**
     * An explicit password wins; the request header is used only when the parameter is null and
     * the header is not blank. The result is URL-decoded as UTF-8, so "a%2Bb" becomes "a+b" and a
     * literal "+" becomes a space.
     */
    String resolveProjectPassword( String projectPassword, HttpServletRequest httpRequest ) throws UnsupportedEncodingException
    {
        if( projectPassword == null && StringUtils.isNotBlank( httpRequest.getHeader( "projectPassword" ) ) )
        {
            projectPassword = httpRequest.getHeader( "projectPassword" );
        }
        return projectPassword == null ? null : URLDecoder.decode( projectPassword, StandardCharsets.UTF_8.name() );
    }

    /**
     * Strictly greater than the limit: with a limit of 3, three autostarted virts give false and
     * four give true.
     */
    boolean tooManyAutoStarted()
    {
        int autoStartedVirts = deploymentDao.countNumberOfAutoStartedVirts();
        return autoStartedVirts > getMaxRunningVirts();
    }

    /**
     * When syncing, the port on the virt item is the source and is written to the database if it
     * is 0 or more. Otherwise the database is the source through refreshPort, and if that throws,
     * for instance because no port is stored, the virt item's port is returned instead.
     */
    int syncPort( Deployment deployment, boolean syncingVirt )
    {
        int port;
        if( syncingVirt )
        {
            port = VirtItemHelper.getPortFrom( deployment.getDeploymentSummary().getVirtItem() );
            if( port >= 0 )
            {
                deploymentDao.updatePort( Integer.parseInt( deployment.getDeploymentID() ), port );
            }
        }
        else
        {
            try
            {
                port = refreshPort( deployment.getDeploymentID(), deployment );
            }
            catch( Exception e )
            {
                port = VirtItemHelper.getPortFrom( deployment.getDeploymentSummary().getVirtItem() );
            }
        }
        return port;
    }

    void updatePort( Deployment deployment, int port, String remoteHost, String userName )
    {
        // The old port is read before the write so the metadata message can say "Port updated from
        // 8080 to 8081"; a missing old port prints as "null".
        Integer oldPort = deploymentDao.findPortByDeploymentID( Long.parseLong( deployment.getDeploymentID() ) );
        // The database is written before the in-memory deployment, so allocatePort's next getPorts
        // call under the DAO lock sees the new value.
        deploymentDao.updatePort( Integer.parseInt( deployment.getDeploymentID() ), port );
        deployment.updatePort( port );
        String virtName = deployment.getVirt().getName();
        long deploymentId = Long.parseLong( deployment.getDeploymentID() );
        eventBus.postAsync( new VirtMetadataUpdatedMessage( virtName, Instant.now(), deploymentId, userName, "Port updated from " + oldPort + " to " + port, remoteHost, AuditLog.ActivityResult.SUCCESS ) );
    }

    /**
     * An unknown id gives an empty name instead of an exception.
     */
    String getVirtName( String deploymentId )
    {
        try
        {
            return requireDeployment( deploymentId ).getVirt().getName();
        }
        catch( DeploymentNotFoundException e )
        {
            return "";
        }
    }

    /**
     * An id missing from the map with lazy loading on goes straight to the database: the cached
     * virt is invalidated, stored content is deleted and null is returned, so callers must handle
     * a null result. Otherwise the deployment is stopped if it has a runner, removed from the map,
     * its content deleted and its resources released; without lazy loading an unknown id throws
     * DeploymentNotFoundException.
     */
    Deployment removeDeployment( String deploymentId ) throws DeploymentNotFoundException, IOException
    {
        if( !deployments.containsKey(deploymentId) && shouldLazyLoadVirts() )
        {
            String virtId = deploymentDao.findVirtIDByDeploymentID( Integer.parseInt( deploymentId ) );
            if( virtId != null )
            {
                virtCache.invalidate( virtId );
            }
            virtStorage.deleteVirt( deploymentId );
            return null;
        }
        Deployment deployment = requireDeployment( deploymentId );
        if( deployment.getVirtRunner() != null )
        {
            deployment.stop();
        }
        deployments.remove( deploymentId );
        virtStorage.deleteVirt( deploymentId );
        deployment.release();
        return deployment;
    }

    void postRemoteStartFailed( String deploymentId, String userName, String remoteHost, String virtName, String message )
    {
        eventBus.postAsync(
                new HttpRemoteVirtStartMessage( virtName, Instant.now(), Long.parseLong( deploymentId ), userName, message, remoteHost, AuditLog.ActivityResult.FAILURE ) );
    }

    /**
     * The event's timestamp is the start time that startDeployment stored on the virt item, not
     * the time the event is posted.
     */
    void postRemoteStarted( String userName, Deployment deployment, String remoteHost, boolean willUpgradeSoapUISlm )
    {
        long deploymentId = Long.parseLong( deployment.getDeploymentID() );
        String virtName = deployment.getVirt().getName();
        long startTime = deployment.getDeploymentSummary().getVirtItem().getStartTime();
        eventBus.postAsync(
                new HttpRemoteVirtStartMessage( virtName, Instant.ofEpochMilli( startTime ), deploymentId, userName, "", remoteHost, AuditLog.ActivityResult.SUCCESS, willUpgradeSoapUISlm ) );
    }

    /**
     * A deployment that has never been started has no runner and counts as not running.
     */
    boolean isVirtRunning( Deployment deployment )
    {
        return deployment.getVirtRunner() != null && deployment.getVirtRunner().isRunning();
    }

    /**
     * Based on the virt item's state flags rather than the runner, unlike isVirtRunning;
     * countRunningVirts and stopVirtsIfTooManyIsRunning use this one.
     */
    private boolean isRunningOrStartup( Deployment d )
    {
        return d.getDeploymentSummary().getVirtItem().isRunningStartup() || d.getDeploymentSummary().getVirtItem().isRunning();
    }

    /**
     * The start time is stored in memory and in the database before startVirt runs, so a start
     * that throws still leaves the new last-started time recorded.
     */
    void startDeployment( Deployment deployment ) throws Exception
    {
        Instant startTime = Instant.now();
        deployment.getDeploymentSummary().getVirtItem().setStartTime( startTime.toEpochMilli() );
        deploymentDao.updateLastStarted( Long.parseLong( deployment.getDeploymentID() ), startTime );
        deployment.startVirt();
    }

    /**
     * Stops every deployment one after another on a single thread and waits at most 15 seconds. A
     * timeout or stop failure is only logged; the executor's shutdown does not interrupt the task,
     * so stops still in progress continue after this method returns. An interrupt is logged and
     * the thread's interrupt flag is restored.
     */
    public void shutdown()
    {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<?> future = executorService
                .submit( () -> deployments.values()
                        .forEach( deployment -> stopDeployment( deployment, SERVER_SHUTDOWN_STOP_MESSAGE ) ) );
        executorService.shutdown();
        try
        {
            future.get( 15, TimeUnit.SECONDS );
        }
        catch( InterruptedException e )
        {
            logger.error( e.getMessage(), e );
            Thread.currentThread().interrupt();
        }
        catch( Exception e )
        {
            logger.error( e.getMessage(), e );
        }
    }

    /**
     * Stops run in parallel on a pool sized to the processor count, and the method returns without
     * waiting for them.
     */
    public void stopAllVirts()
    {
        ExecutorService executorService = Executors.newFixedThreadPool( Runtime.getRuntime().availableProcessors() );
        deployments.values().forEach( deployment -> executorService.submit( () -> stopDeployment( deployment, NO_LICENSE_STOP_MESSAGE ) ) );
        executorService.shutdown();
    }

    /**
     * Only deployments with a runner are stopped. The name falls back to the deployment id when
     * there is no virt, and the stop message carries empty user and host fields with the downgrade
     * flag false.
     */
    private void stopDeployment( Deployment deployment, String stopMessage )
    {
        if( deployment.getVirtRunner() != null )
        {
            Virt virt = deployment.getDeploymentSummary().getVirt();
            String name = virt != null ? virt.getName() : deployment.getDeploymentID();
            logger.info( "Stopping deployment {}", name );
            stopAndPost( deployment, () -> new HttpRemoteVirtStopMessage( name, Instant.now(), Long.parseLong( deployment.getDeploymentID() ), "", stopMessage, "", AuditLog.ActivityResult.SUCCESS, false ) );
        }
    }

    /**
     * The analytics parameters are collected after the stop, with the deployment's own virt type.
     */
    void postRemoteStopped( String userName, Deployment deployment, String remoteHost, boolean willDowngradeSoapUISlm )
    {
        stopAndPost( deployment, () -> new HttpRemoteVirtStopMessage( deployment.getVirt().getName(), Instant
                .now(), Long.parseLong( deployment.getDeploymentID() ), userName, "", remoteHost, AuditLog.ActivityResult.SUCCESS, willDowngradeSoapUISlm ) );
        Map<String, String> parameters = collectAnalyticsParameters( deployment.getDeploymentSummary().getVirtItem() );
        analyticsManager.trackEvent( "StopVirt", parameters );
    }

    /**
     * Order matters: the virt is stopped first, then its accumulated running time is taken from
     * the virt item and written to the database, and only then is the message built, so its
     * timestamp is the time after the stop.
     */
    private void stopAndPost( Deployment deployment, Supplier<HttpRemoteVirtStopMessage> messageSupplier )
    {
        deployment.stop();
        deploymentDao.updateTotalTimeRunning( Long.parseLong( deployment.getDeploymentID() ), deployment.getDeploymentSummary().getVirtItem().getAndUpdateTotalTimeRunning() );
        eventBus.postAsync( messageSupplier.get() );
    }


    /**
     * Swagger content is converted from stored content into a project stream for the given virt
     * id; any other content is exported from the running mock service to a file that is opened for
     * reading. The caller must close the returned stream.
     */
    InputStream exportProject( Deployment deployment, String virtId, VirtBuilder virtBuilder ) throws Exception
    {
        if( virtBuilder instanceof SwaggerVirtBuilder )
        {
            SwaggerVirtBuilder swaggerVirtBuilder = (SwaggerVirtBuilder)virtBuilder;
            return swaggerVirtBuilder.convertToReadyApiVirt( virtStorage.readVirt( deployment.getDeploymentID() ), virtId );
        }
        else
        {
            return new FileInputStream( exportProjectFile( deployment ) );
        }
    }

    private File exportProjectFile( Deployment deployment )
    {
        GenericMockService mockService = deployment.getVirt().getGenericMockService();
        // Only exportProject is called on this operation; its apply override returns null.
        ProjectContentToDeploymentIdOperation<DeploymentSummary> operation = new ProjectContentToDeploymentIdOperation<DeploymentSummary>()
        {
            @Override
            public DeploymentSummary apply( byte[] content )
            {
                return null;
            }
        };
        return operation.exportProject( mockService );
    }

    /**
     * Serializes the deployment's tags with JsonOutput, then wraps them first with the
     * deployment-tags padding and then with the resource padding for the socket output.
     */
    String getTagsXml( String deploymentId ) throws IOException
    {
        String tags = SocketOutput.streamingToString( JsonOutput.output( tagsDao.findTagsByDeploymentID( Long.parseLong( deploymentId ) ) ) );
        tags = SocketOutput.addDeploymentTagsPadding( deploymentId, tags );
        return SocketOutput.addResourcePadding( SocketOutput.SocketInfo.DEPLOYMENTTAGS, tags );
    }

    /**
     * Refreshes the tags of each affected deployment from the database; an id not in the map
     * throws DeploymentNotFoundException and the remaining ids in the message are not refreshed.
     */
    @Handler
    public void handleTagUpdatedMessage( TagUpdatedMessage message ) throws DeploymentNotFoundException
    {
        for( String deploymentIdString : message.getAffectedDeploymentIds() )
        {
            Deployment deployment = requireDeployment( deploymentIdString );
            deployment.getDeploymentSummary().getVirtItem().setTags( tagsDao.findTagsByDeploymentID( Long.parseLong( deploymentIdString ) ) );
        }
    }

    /**
     * Writes the flag to the database and then to memory, posts a metadata change such as
     * "AutoStart updated from false to true", then recomputes both warning flags on the summary.
     * Turning autostart off clears both flags; the port conflict flag is recomputed only when a
     * port is stored. The too-many check counts the database after the update, so with a limit of
     * 2 enabling a third autostart virt sets the flag.
     */
    Response setAutoStart( Deployment deployment, boolean isAutoStart, String remoteHost, String userName )
    {
        deploymentDao.setAutoStartForDeploymentID( Long.parseLong( deployment.getDeploymentID() ), isAutoStart );
        deployment.updateAutoStart( isAutoStart );

        String virtName = deployment.getVirt().getName();
        long deploymentId = Long.parseLong( deployment.getDeploymentID() );
        eventBus.postAsync( new VirtMetadataUpdatedMessage( virtName, Instant.now(), deploymentId, userName, "AutoStart updated from " + !isAutoStart + " to " + isAutoStart, remoteHost, AuditLog.ActivityResult.SUCCESS ) );
        DeploymentSummary summary = deployment.getDeploymentSummary();
        Integer portInt = deploymentDao.findPortByDeploymentID( Long.parseLong( deployment.getDeploymentID() ) );
        if( portInt != null )
        {
            VirtItemHelper.setAutoStartPortConflict( summary.getVirtItem(), isAutoStart && isPortUsedBy( portInt , new AutoStartedVirtPredicate( deployment.getDeploymentID() ) ) );
        }
        VirtItemHelper.setTooManyAutoStartVirts( summary.getVirtItem(), isAutoStart && tooManyAutoStarted() );
        return SvpServerResponse.jsonOK( JsonOutput.output( summary ) );
    }

    /**
     * An unknown id throws DeploymentNotFoundException with a message meant for the API caller;
     * otherwise the mapped deployment is returned.
     */
    Deployment requireDeployment( String deploymentId ) throws DeploymentNotFoundException
    {
        if( !deployments.containsKey( deploymentId ) )
        {
            throw new DeploymentNotFoundException( "The Deployment ID used is invalid. Please specify a correct Deployment ID." );
        }
        return deployments.get( deploymentId );
    }

    boolean isUniqueConstraintViolation( Exception e )
    {
        // The check looks for "unique", in any case, in the cause's message (H2 and PostgreSQL word
        // it differently). Other statement failures do not match.
        return e instanceof UnableToExecuteStatementException && e.getCause().getMessage() != null && e.getCause().getMessage().toLowerCase().contains( "unique" );
    }

    /**
     * Latency is set to 0 and the delay becomes the minimum application delay; the project is then
     * written back to storage from the live mock service, and the stream is closed by the
     * try-with-resources block even if saving fails.
     */
    public void setResponseDelay( Deployment deployment, Integer delayInMs ) throws IOException
    {
        Virt virt = deployment.getVirt();
        virt.getConstraints().setLatency( 0 );
        virt.getConstraints().setMinApplicationDelay( delayInMs );
        try( InputStream projectInputReader =
                             projectInputStreamCreator.getProjectInputStream( virt.getGenericMockService().getProject() ) )
        {
            virtStorage.saveVirt( deployment.getDeploymentID(), projectInputReader );
        }
        // The stored content is a project now, whatever it was uploaded as.
        deploymentDao.updateContentType( Long.parseLong( deployment.getDeploymentID() ), SoapUIVirtBuilder.READY_API_PROJECT_CONTENT_TYPE );
        deployment.getDeploymentSummary().setContentType( SoapUIVirtBuilder.READY_API_PROJECT_CONTENT_TYPE );
    }


    /**
     * Keeps the first running or starting deployments up to the limit, in the map's iteration
     * order rather than by start time, and stops the rest in parallel: with 5 running and a limit
     * of 3, two are stopped. The method does not wait for the stops.
     */
    public void stopVirtsIfTooManyIsRunning()
    {
        ExecutorService executorService = Executors.newFixedThreadPool( Runtime.getRuntime().availableProcessors() );
        deployments.values().stream().filter( this::isRunningOrStartup ).skip( getMaxRunningVirts() ).forEach( d -> executorService.submit( () -> stopDeployment( d, LICENSE_DOWNGRADE_STOP_MESSAGE ) ) );
        executorService.shutdown();
    }

    /**
     * License-derived cap on concurrently running virts, used by every start, autostart and limit
     * check in this class.
     */
    private int getMaxRunningVirts()
    {
        return licenseUtil.getNumberOfAllowedRunningVirts();
    }

    /**
     * Synchronized with hasFreeSlot so the count and the limit check are not interleaved with each
     * other. At the limit it throws BadRequestException; with 3 running and a limit of 3 the
     * message reads "You are trying to run 4 virts. The limit is 3." Otherwise it tracks the start
     * and prepares the deployment; the caller starts it afterwards.
     */
    synchronized void startVirtChecked( Deployment deployment ) throws SvpException
    {
        Map<String, String> parameters = collectAnalyticsParameters( deployment.getDeploymentSummary().getVirtItem() );

        int runningVirts = Integer.parseInt( parameters.getOrDefault( RUNNING_VIRTS_KEY, "0" ) );
        int maxRunningVirts = getMaxRunningVirts();

        if( maxRunningVirts <= runningVirts )
        {
            throw new BadRequestException( String.format( "You are trying to run %s virts. The limit is %s.", runningVirts + 1, maxRunningVirts ) );
        }

        analyticsManager.trackEvent( "StartVirt", parameters );

        deployment.prepare();
    }

    /**
     * True only while fewer virts are running or starting up than the limit; a limit of 0 never
     * leaves a free slot.
     */
    synchronized boolean hasFreeSlot()
    {
        return getMaxRunningVirts() > countRunningVirts();
    }


    /**
     * True only on Linux for a non-root user and a port from 1 to 1023: port 80 is reserved for an
     * ordinary user but not for root, and port 0 or 1024 is never reserved. Other systems always
     * give false.
     */
    public boolean isReservedPortOnLinux( int port )
    {
        if( osName.equalsIgnoreCase( "linux" ) )
        {
            String user = new UnixSystem().getUsername();
            return port >= 1 && port <= 1023 && !user.equalsIgnoreCase( ROOT_USER );
        }
        return false;
    }
}
