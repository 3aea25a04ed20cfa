/* Stand-in for the vendor virtualization engine's VirtItemHelper: reads and writes the virt properties kept in a RemoteVirtState. */
package com.welvitro.servicev.core;

import com.welvitro.servicev.core.model.RemoteVirtState;

public final class VirtItemHelper {

    private static final String PORT = "Port";
    private static final String AUTO_START = "autoStart";
    /** Written by HTTP virts only (SoapUIHttpVirt.synchTo and the swagger builder). */
    private static final String HTTP_SECURE = "isHttpSecure";

    private VirtItemHelper() {
    }

    public static void setPortOn(RemoteVirtState state, int port) {
        state.setProperty(PORT, String.valueOf(port));
    }

    /** -1 when the state has no (numeric) port. */
    public static int getPortFrom(RemoteVirtState state) {
        try {
            return Integer.parseInt(state.getProperty(PORT));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static void setAutoStartVirt(RemoteVirtState state, boolean autoStart) {
        state.setProperty(AUTO_START, String.valueOf(autoStart));
    }

    public static boolean isAutoStartVirt(RemoteVirtState state) {
        return Boolean.parseBoolean(state.getProperty(AUTO_START));
    }

    public static boolean isHttpVirt(RemoteVirtState state) {
        return state.getProperty(HTTP_SECURE) != null;
    }

    public static void setPortInUse(RemoteVirtState state, boolean inUse) {
        state.setProperty("portInUse", String.valueOf(inUse));
    }

    public static void setPortInUseByVirt(RemoteVirtState state, boolean inUse) {
        state.setProperty("portInUseByVirt", String.valueOf(inUse));
    }

    public static void setAutoStartPortConflict(RemoteVirtState state, boolean conflict) {
        state.setProperty("autoStartPortConflict", String.valueOf(conflict));
    }

    public static void setTooManyAutoStartVirts(RemoteVirtState state, boolean tooMany) {
        state.setProperty("tooManyAutoStartVirts", String.valueOf(tooMany));
    }
}
