/* Stand-in for the vendor framework's XDialogs: how messages are shown to the user. */
package com.eviware.x.dialogs;

import java.awt.Dimension;

public interface XDialogs {

    void showExtendedInfo(String title, String headerText, String details, Dimension size);

    void showInfoMessage(String message, String title);

    void showInfoMessage(String message);

    void showErrorMessage(String message);
}
