// Stand-in replacement for the maker's separate library interface com.rd.lib.ui.Rotatable.
package com.rd.lib.ui;

/**
 * A control that turns with the device so it stays upright to the user.
 */
public interface Rotatable {

    /**
     * degree is the device orientation (0, 90, 180, 270); the control turns the other way.
     */
    void setOrientation(int degree);
}
