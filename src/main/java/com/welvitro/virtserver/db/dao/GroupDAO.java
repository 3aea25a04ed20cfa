/*
 * Manages user groups: their members through the user_groups_users link table and their
 * deployments through deployment.group_id. The read methods share one left-join query that returns
 * one row per group, member and deployment combination. GroupsMapper builds a GroupInfo from the
 * first row of each group, and GroupsReducer folds the remaining rows into its user and deployment
 * lists without duplicates. The write methods and exists checks each touch a single table and
 * return counts, generated keys or booleans.
 */
package com.welvitro.virtserver.db.dao;

import com.welvitro.virtserver.gen.resource.model.v3.GroupInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.result.LinkedHashMapRowReducer;
import org.jdbi.v3.core.result.RowView;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.statement.UseRowReducer;

public interface GroupDAO {

    /**
     * Left joins keep groups that have no users or deployments, with login and deployment_id NULL.
     * They also multiply rows: a group with 2 users and 3 deployments yields 6 rows, which
     * GroupsReducer collapses into one GroupInfo.
     */
    String GET_GROUP_INFO_QUERY = "select user_groups.id, user_groups.name, users.login, deployment.id as deployment_id " +
            "from user_groups " +
            "left join user_groups_users on user_groups_users.group_id = user_groups.id " +
            "left join users on user_groups_users.user_id = users.id " +
            "left join deployment on user_groups.id = deployment.group_id ";

    @SqlQuery(GET_GROUP_INFO_QUERY + "where user_groups.id = :id")
    @RegisterRowMapper(GroupsMapper.class)
    @UseRowReducer(GroupsReducer.class)
    Optional<GroupInfo> getGroup(@Bind("id") int groupId);

    @SqlQuery(GET_GROUP_INFO_QUERY)
    @RegisterRowMapper(GroupsMapper.class)
    @UseRowReducer(GroupsReducer.class)
    List<GroupInfo> getGroups();

    /**
     * The filter applies to the joined deployment, so groups without a listed deployment are
     * omitted, and each group's deployments contain only the requested ids. BindList's default
     * handling rejects an empty list.
     */
    @SqlQuery(GET_GROUP_INFO_QUERY + "where deployment.id in(<deployment_ids>)")
    @RegisterRowMapper(GroupsMapper.class)
    @UseRowReducer(GroupsReducer.class)
    List<GroupInfo> getGroupsForDeployments(@BindList("deployment_ids") List<Integer> deploymentIds);

    @SqlUpdate("insert into user_groups (name) values (:name)")
    @GetGeneratedKeys
    int saveGroup(@Bind("name") String groupName);

    @SqlUpdate("delete from user_groups where id = :id")
    int deleteGroup(@Bind("id") int groupId);

    @SqlUpdate("insert into user_groups_users (user_id, group_id) values (:user_id, :group_id)")
    int addUserToGroup(@Bind("user_id") int userId, @Bind("group_id") int groupId);

    @SqlBatch("insert into user_groups_users (user_id, group_id) values (:user_id, :group_id)")
    void addUsersToGroup(@Bind("user_id") Collection<Integer> userIds, @Bind("group_id") int groupId);

    @SqlBatch("delete from user_groups_users where user_id = :user_id and group_id = :group_id")
    void removeUsersFromGroup(@Bind("user_id") Collection<Integer> userIds, @Bind("group_id") int groupId);

    @SqlUpdate("update user_groups set name = :name where id = :id")
    void updateName(@Bind("id") int groupId, @Bind("name") String name);

    @SqlUpdate("update deployment set group_id = :group_id where id = :deployment_id")
    void addDeploymentToGroup(@Bind("deployment_id") int deploymentId, @Bind("group_id") int groupId);

    @SqlUpdate("update deployment set group_id = null where id = :deployment_id")
    void removeDeploymentFromGroup(@Bind("deployment_id") int deploymentId);

    @SqlQuery("select exists(select 1 from user_groups where id = :id)")
    boolean groupExists(@Bind("id") int groupId);

    @SqlQuery("select exists(select 1 from deployment where id = :deployment_id)")
    boolean deploymentExists(@Bind("deployment_id") int deploymentId);

    @SqlQuery("select exists(select 1 from user_groups where name = :name)")
    boolean groupWithNameExists(@Bind("name") String name);

    @SqlQuery("select exists(select 1 from user_groups_users where user_id = :user_id and group_id = :group_id)")
    boolean userInGroupExists(@Bind("user_id") int userId, @Bind("group_id") int groupId);

    @SqlQuery("select exists(select 1 from deployment where id = :deployment_id and group_id is not null)")
    boolean deploymentGrouped(@Bind("deployment_id") int deploymentId);

    /**
     * Unlike the one-argument overload, which accepts any group, this checks membership in one
     * specific group.
     */
    @SqlQuery("select exists(select 1 from deployment where id = :deployment_id and group_id = :group_id)")
    boolean deploymentGrouped(@Bind("deployment_id") int deploymentId, @Bind("group_id") int groupId);

    @SqlQuery("select name from user_groups where id = :group_id")
    String getGroupName(@Bind("group_id") int groupId);

    class GroupsMapper implements RowMapper<GroupInfo> {

        @Override
        public GroupInfo map(ResultSet rs, StatementContext ctx) throws SQLException {
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setId(rs.getInt("id"));
            groupInfo.setName(rs.getString("name"));
            return groupInfo;
        }
    }

    /**
     * LinkedHashMapRowReducer keeps groups in the order their ids first appear in the result set.
     * The two maps remember which logins and deployment ids have already been added to each group
     * across rows.
     */
    class GroupsReducer implements LinkedHashMapRowReducer<Integer, GroupInfo> {

        private final Map<Integer, Set<String>> loginsByGroup = new HashMap<>();
        private final Map<Integer, Set<Integer>> deploymentsByGroup = new HashMap<>();

        @Override
        public void accumulate(Map<Integer, GroupInfo> container, RowView rowView) {

            // GroupsMapper is used only on the first row of each group id. Later rows reuse that
            // instance and contribute just their login and deployment_id.
            GroupInfo groupInfo = container.computeIfAbsent(rowView.getColumn("id", Integer.class), id -> rowView.getRow(GroupInfo.class));
            Set<String> loginsForGroup = loginsByGroup.computeIfAbsent(groupInfo.getId(), id -> new HashSet<>());
            Set<Integer> deploymentForGroup = deploymentsByGroup.computeIfAbsent(groupInfo.getId(), id -> new HashSet<>());

            String login = rowView.getColumn("login", String.class);
            // The seen-set check stops the join's repeated rows from adding a login twice. This
            // relies on getUsers() and getDeployments() returning modifiable lists.
            if (login != null && !loginsForGroup.contains(login)) {
                groupInfo.getUsers().add(login);
                loginsForGroup.add(login);
            }
            
            Integer deploymentId = rowView.getColumn("deployment_id", Integer.class);
            if (deploymentId != null && !deploymentForGroup.contains(deploymentId)) {
                groupInfo.getDeployments().add(deploymentId);
                deploymentForGroup.add(deploymentId);
            }
        }
    }
}
