/*
 * Builds the Apache Commons CLI option set for the command line. It covers user management (add,
 * delete and edit a named user, list users), legacy license handling (floating server, license
 * prompt, deactivation), user-home settings and help. The short names are package-visible
 * constants, so code in this package can query parsed options by them.
 */
package com.welvitro.virtserver;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class VirtServerOptions {
    /**
     * Short option names. Only LICENSE_PROMPT_OPT is a full word, matching its long name
     * "licenseprompt".
     */
    static final String ADD_USER_OPT = "a";
    static final String DELETE_USER_OPT = "d";
    static final String LIST_USERS_OPT = "u";
    static final String EDIT_USER_OPT = "e";
    static final String SET_USER_HOME_OPT = "b";
    static final String CHANGE_USER_HOME_OPT = "w";
    static final String DEACTIVATE_LICENSE_OPT = "x";
    static final String FLOATING_OPT = "f";
    static final String LICENSE_PROMPT_OPT = "licenseprompt";
    static final String HELP_OPT = "h";

    public static Options createOptions() {
        Options options = new Options();

        // numberOfArgs(1) makes the option require exactly one value, as in "-a admin" or
        // "--adduser admin". Delete, edit and floating follow the same pattern.
        Option adduser = Option.builder(ADD_USER_OPT)
                .argName("user")
                .numberOfArgs(1)
                .longOpt("adduser")
                .desc("Adds a user")
                .build();

        Option deleteuser = Option.builder(DELETE_USER_OPT)
                .argName("user")
                .numberOfArgs(1)
                .longOpt("deleteuser")
                .desc("Deletes a user")
                .build();

        Option edituser = Option.builder(EDIT_USER_OPT)
                .argName("user")
                .numberOfArgs(1)
                .longOpt("edituser")
                .desc("Changes a user's password")
                .build();

        Option floating = Option.builder(FLOATING_OPT)
                .argName("floating license server address")
                .numberOfArgs(1)
                .longOpt("floating")
                .desc("Specify floating license server to check out a floating license from. Applies to legacy ProtectionLS licensing which is retiring, please refer to VirtServer CLI instead of the startup arguments for licensing commands.")
                .build();

        // No argument count is set, so -licenseprompt is a flag that takes no value.
        Option licenseprompt = Option.builder(LICENSE_PROMPT_OPT)
                .argName("prompt for license")
                .longOpt("licenseprompt")
                .desc("Prompt for license during upstart if a license could not be acquired any other way. Applies to legacy ProtectionLS licensing which is retiring, please refer to VirtServer CLI instead of the startup arguments for licensing commands.")
                .build();

        options.addOption(adduser);
        options.addOption(deleteuser);
        // A flag with no value.
        options.addOption(LIST_USERS_OPT, "listusers", false, "Lists all users");
        options.addOption(edituser);
        options.addOption(floating);
        options.addOption(licenseprompt);
        // This shorthand form passes hasArg as false, so -x or --deactivatelicense takes no value.
        options.addOption(DEACTIVATE_LICENSE_OPT, "deactivatelicense", false,
                "Deactivate license or check in floating license. Applies to legacy ProtectionLS licensing which is retiring, please refer to VirtServer CLI instead of the startup arguments for licensing commands.");
        // Here hasArg is true, so each of -w and -b needs one value, as in "-b /opt/home".
        options.addOption(CHANGE_USER_HOME_OPT, "changeUserHome", true, "Change the user home that the VirtServer will use when running as a service");
        options.addOption(SET_USER_HOME_OPT, "setUserHome", true, "Sets the user home of the VirtServer for the current execution");
        // Registered last, but Commons CLI does not depend on registration order when parsing.
        options.addOption(HELP_OPT, "help", false, "Print usage");
        return options;
    }
}
