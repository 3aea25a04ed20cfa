/*
 * Manages deployment rows: creating them, reading their metadata, ports, autostart flags and
 * stored data, and updating single columns. A deployment is first created by insert, whose
 * generated id is then passed to the update methods such as insertVirt, updatePort or
 * updateLastStarted. The row-mapper factory on the interface handles every method that returns a
 * Map, turning each row into a map keyed by lower-case column names with time values converted to
 * Instant. Methods returning scalars, lists of scalars or byte arrays fall through to Jdbi's own
 * mappers.
 */
package com.welvitro.virtserver.db.dao;

import com.welvitro.virtserver.db.JdbiUtils;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jdbi.v3.core.config.ConfigRegistry;
import org.jdbi.v3.core.generic.GenericTypes;
import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.mapper.RowMapperFactory;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.SingleValue;
import org.jdbi.v3.sqlobject.config.RegisterRowMapperFactory;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * Registered on the interface, so the factory is consulted for every method here, but it only
 * builds a mapper for Map results.
 */
@RegisterRowMapperFactory(DeploymentDAO.DeploymentMapperFactory.class)
public interface DeploymentDAO {

    String AUTO_START = "autostart";

    @SqlUpdate("insert into deployment (virtid, contenttype, userid, projectpassword) "
            + "values (:virtid,:contenttype, :userid, :projectpassword);")
    @GetGeneratedKeys
    int insert(@Bind("virtid") String virtId, @Bind("contenttype") String contenttype,
            @Bind("userid") String userid, @Bind("projectpassword") String password);

    @SqlQuery("select virtid from deployment where id = :id LIMIT 1")
    String findVirtIDByDeploymentID(@Bind("id") long deploymentID);

    @SqlQuery("select id, virtid, contenttype, userid, datedeployed, totaltimerunning, laststarted, port, autostart, projectpassword from deployment")
    List<Map<String, Object>> findAll();

    @SqlQuery("select id, virtid, contenttype, userid, datedeployed, totaltimerunning, laststarted, port, autostart, projectpassword from deployment where contenttype = 'application/ready-api-project-zip'")
    List<Map<String, Object>> findAllReadyApiProjects();

    /**
     * Unlike findAll, this select and findVirtByVirtid omit port and projectpassword, so those
     * keys are absent from the returned map.
     */
    @SqlQuery("select id, virtid, contenttype, userid, datedeployed, totaltimerunning, laststarted, autostart from deployment where id = :id LIMIT 1")
    Map<String, Object> findOne(@Bind("id") long id);

    /**
     * Several deployments can share a virtid; ordering by id descending picks the one with the
     * highest id.
     */
    @SqlQuery("select id, virtid, contenttype, userid, datedeployed, totaltimerunning, laststarted, autostart from deployment where virtid = :virtid ORDER BY id desc LIMIT 1")
    @SingleValue
    Map<String, Object> findVirtByVirtid(@Bind("virtid") String virtId);

    /**
     * Selects deployments whose data column is empty, meaning insertVirt has not stored bytes for
     * them.
     */
    @SqlQuery("select id from deployment where data is null")
    List<String> findFileBasedDeployments();

    @SqlQuery("select group_id from deployment where id = :id")
    Integer getDeploymentGroup(@Bind("id") long id);

    @SqlUpdate("delete from deployment where id = :id")
    void delete(@Bind("id") long id);

    /**
     * Zero and negative ports are left out, and the result is sorted ascending.
     */
    @SqlQuery("select port from deployment where port > 0 order by port ASC")
    List<Integer> getPorts();

    @SqlUpdate("update deployment set contenttype = :contenttype where id = :id")
    void updateContentType(@Bind("id") long id, @Bind("contenttype") String contentType);

    @SqlUpdate("update deployment set port = :port where id = :id")
    void updatePort(@Bind("id") long deploymentId, @Bind("port") int port);

    @SqlUpdate("update deployment set totaltimerunning = :totaltimerunning where id = :id")
    void updateTotalTimeRunning(@Bind("id") long id, @Bind("totaltimerunning") long totalTimeRunning);

    @SqlUpdate("update deployment set userid = :userid, datedeployed = CURRENT_TIMESTAMP where id = :id")
    void updateDeploymentActivityNow(@Bind("id") long deploymentId, @Bind("userid") String user);

    @SqlUpdate("update deployment set laststarted = :laststarted where id = :id")
    void updateLastStarted(@Bind("id") long id, @Bind("laststarted") Instant lastStarted);

    @SqlQuery("select port from deployment where id = :id LIMIT 1")
    Integer findPortByDeploymentID(@Bind("id") long id);

    @SqlUpdate("update deployment set autostart = :autostart where id = :id")
    void setAutoStartForDeploymentID(@Bind("id") long id, @Bind("autostart") boolean autoStart);

    @SqlQuery("select autostart from deployment where id = :id LIMIT 1")
    boolean getAutoStartForDeploymentID(@Bind("id") long id);

    @SqlQuery("select count(autostart) from deployment where autostart = true")
    int countNumberOfAutoStartedVirts();

    @SqlQuery("select id from deployment where autostart = true")
    List<Long> getAutoStartedDeploymentIDs();

    @SqlQuery("select data from deployment where id = :deploymentid")
    @SingleValue
    byte[] findVirtByDeploymentId(@Bind("deploymentid") long deploymentId);

    /**
     * This is an update, so the deployment row must already exist; with an unknown id, no row
     * changes and nothing is reported.
     */
    @SqlUpdate("update deployment set data = :data where id = :deploymentid")
    void insertVirt(@Bind("deploymentid") long deploymentId, @Bind("data") byte[] data);

    @SqlQuery("select datedeployed from deployment where id = :id LIMIT 1")
    Instant getDateDeployedForDeploymentID(@Bind("id") long deploymentID);

    @SqlQuery("select datedeployed from deployment where virtid = :virtid LIMIT 1")
    Instant getDateDeployedForVirtID(@Bind("virtid") String virtId);

    class DeploymentMapperFactory implements RowMapperFactory {
        @Override
        public Optional<RowMapper<?>> build(Type type, ConfigRegistry config) {
            // Returning empty tells Jdbi to try its other mappers, which is how the String,
            // Integer, Long, boolean, byte[] and Instant results here are mapped.
            if (!Map.class.equals(GenericTypes.getErasedType(type))) {
                return Optional.empty();
            }
            return Optional.of((RowMapper<Map<String, Object>>) (rs, ctx) -> {
                Map<String, Object> map = new HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Keys are lower-cased, so callers look up names such as virtid or
                    // datedeployed regardless of the case the driver reports.
                    String columnName = rs.getMetaData().getColumnName(i).toLowerCase();
                    map.put(columnName, readColumnValue(columnName, i, rs, ctx));
                }
                return map;
            });
        }

        private Object readColumnValue(String columnName, int i, ResultSet resultSet, StatementContext ctx) throws SQLException {
            Object value = resultSet.getObject(i);
            // Type checks come before the name check. A Timestamp column goes through
            // JdbiUtils.getInstant and an OffsetDateTime column is re-read as Instant, so callers
            // get Instant for date values either way.
            if (value instanceof Timestamp) {
                return JdbiUtils.getInstant(resultSet, i);
            } else if (value instanceof OffsetDateTime) {
                return resultSet.getObject(i, Instant.class);
            } else if (AUTO_START.equalsIgnoreCase(columnName)) {
                return resultSet.getBoolean(i);
            }
            return value;
        }
    }
}
