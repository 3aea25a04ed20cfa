package com.welvitro.virtserver.resources.model;

/**
 * Audited server actions. The name is what VirtServerAuditMessage stores; toString is the label
 * the event handlers store, which the v1.1 activity log query matches ("Deploy", "Remove",
 * "Update", "Start", "Stop") and which upper-cases back to the name for the v3 audit log.
 */
public class Audit {

    public enum Action {
        SERVER_START("Server_Start"),
        SERVER_STOP("Server_Stop"),
        ANALYTICS("Analytics"),
        CONFIG_UPDATE("Config_Update"),
        DEPLOYMENT_GROUP("Deployment_Group"),
        DEPLOYMENT_UNGROUP("Deployment_Ungroup"),
        LOGIN("Login"),
        LOGOUT("Logout"),
        AUTO_START("Auto_Start"),
        START("Start"),
        STOP("Stop"),
        DEPLOY("Deploy"),
        UPDATE("Update"),
        DEPLOYMENT_REMOVE("Remove"),
        HAR_REMOVE("HAR_Remove"),
        HAR_FETCH("HAR_Fetch"),
        LICENSE_INSTALL("License_Install"),
        LICENSE_UNINSTALL("License_Uninstall");

        private final String label;

        Action(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
