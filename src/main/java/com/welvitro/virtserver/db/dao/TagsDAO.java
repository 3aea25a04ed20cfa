/*
 * Stores deployment tags and their many-to-many links to deployments in the tags and
 * deploymentstotags tables. Lookups, renames and deletes match names case-insensitively by
 * comparing lower() of both sides. Inserts and renames store a name in the case given. The link
 * and unlink methods take numeric ids, which findTagIdByName supplies from a name. Both row
 * mappers build DeploymentTag values from the name column alone.
 */
package com.welvitro.virtserver.db.dao;

import com.welvitro.servicev.core.model.DeploymentTag;
import com.welvitro.servicev.core.model.DeploymentTagUsage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

public interface TagsDAO {

    /**
     * Returns the generated id of the new tag.
     */
    @SqlUpdate("insert into tags (name) values (:name)")
    @GetGeneratedKeys
    int saveTagToDB(@Bind("name") String tagName);

    /**
     * Matches ignoring case, so "Prod" and "prod" find the same row.
     */
    @SqlQuery("select id from tags where lower(name) = lower(:name)")
    long findTagIdByName(@Bind("name") String tagName);

    @RegisterRowMapper(DeploymentTagMapper.class)
    @SqlQuery("select * from tags")
    List<DeploymentTag> findAll();

    /**
     * The left join keeps tags that have no links. Counting deploymentid skips the NULL that the
     * join produces for such a tag, so it reports 0 rather than 1.
     */
    @RegisterRowMapper(DeploymentTagUsageMapper.class)
    @SqlQuery("select tags.name as name, count(deploymenttags.deploymentid) as count " +
            "from tags as tags left join deploymentstotags as deploymenttags on tags.id = deploymenttags.tagid " +
            "group by tags.id")
    List<DeploymentTagUsage> findAllTagsWithUsage();

    class DeploymentTagMapper implements RowMapper<DeploymentTag> {

        @Override
        public DeploymentTag map(ResultSet rs, StatementContext ctx) throws SQLException {
            return new DeploymentTag(rs.getString("name"));
        }

    }

    class DeploymentTagUsageMapper implements RowMapper<DeploymentTagUsage> {

        @Override
        public DeploymentTagUsage map(ResultSet rs, StatementContext ctx) throws SQLException {
            return new DeploymentTagUsage(new DeploymentTag(rs.getString("name")), rs.getInt("count"));
        }

    }

    /**
     * Returns the rows deleted; 0 means no tag had this name in any case.
     */
    @SqlUpdate("delete from tags where lower(name) = lower(:name)")
    int deleteTagFromDB(@Bind("name") String tagName);

    /**
     * The old name is matched ignoring case, but the new one is stored exactly as passed. Returns
     * the rows updated.
     */
    @SqlUpdate("update tags set name = :newName where lower(name) = lower(:oldName)")
    int updateTagInDB(@Bind("oldName") String oldTagName, @Bind("newName") String newTagName);

    /**
     * An inner join, so a deployment without tags gives an empty list.
     */
    @RegisterRowMapper(DeploymentTagMapper.class)
    @SqlQuery("select tags.name as name from tags as tags join deploymentstotags as deploymenttags " +
            "on tags.id = deploymenttags.tagid where deploymenttags.deploymentid = :deploymentid")
    List<DeploymentTag> findTagsByDeploymentID(@Bind("deploymentid") long deploymentId);

    /**
     * Returns one id per link row, as strings rather than numbers.
     */
    @SqlQuery("select deploymenttags.deploymentid from tags as tags " +
            "join deploymentstotags as deploymenttags on tags.id = deploymenttags.tagid " +
            "where lower(tags.name) = lower(:name)")
    List<String> findDeploymentIDsByTagName(@Bind("name") String tagName);

    @SqlUpdate("insert into deploymentstotags (deploymentid, tagid) values (:deploymentid,:tagid)")
    void linkTagIdToDeploymentId(@Bind("deploymentid") long deploymentId, @Bind("tagid") long tagId);

    /**
     * Returns the rows removed, which is 0 when the deployment and tag were not linked.
     */
    @SqlUpdate("delete from deploymentstotags where deploymentid = :deploymentid and tagid = :tagid")
    int unlinkTagIdFromDeploymentId(@Bind("deploymentid") long deploymentId, @Bind("tagid") long tagId);


}
