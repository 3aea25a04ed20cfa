/*
 * Decides whether a named user may act on the given deployments, letting an empty list or an admin
 * pass before any group lookup.
 */
package com.welvitro.virtserver.resources.utils;

import com.google.inject.Inject;
import com.welvitro.virtserver.db.dao.GroupDAO;
import com.welvitro.virtserver.db.users.VirtServerUsers;
import com.welvitro.virtserver.gen.resource.model.v3.GroupInfo;

import java.util.List;
import java.util.stream.Collectors;

public class GroupsAuthorization {
    private final GroupDAO groupDAO;
    private final VirtServerUsers virtServerUsers;

    @Inject
    public GroupsAuthorization(GroupDAO groupDAO, VirtServerUsers virtServerUsers) {
        this.groupDAO = groupDAO;
        this.virtServerUsers = virtServerUsers;
    }

    public boolean isUserAuthorized(String deploymentId, String name) {
        return isUserAuthorized(List.of(deploymentId), name);
    }

    public boolean isUserAuthorized(List<String> deploymentIds, String name) {
        if (deploymentIds.isEmpty()) {
            return true;
        }

        if (virtServerUsers.isAdmin(name)) {
            return true;
        }

        // Ids are parsed as integers here, so a non-numeric id throws NumberFormatException
        // instead of returning false.
        List<GroupInfo> allGroups = groupDAO.getGroupsForDeployments(
                deploymentIds.stream().map(Integer::parseInt).collect(Collectors.toList()));

        // The user must belong to every returned group. If no group is returned, allMatch yields
        // true, so deployments with no groups admit any user.
        return allGroups.stream().allMatch(groupInfo -> groupInfo.getUsers().contains(name));
    }
}
