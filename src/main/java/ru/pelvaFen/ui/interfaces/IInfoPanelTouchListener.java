/*
 * Two no-argument callbacks, one to open and one to close a panel, which an implementer supplies.
 */
package ru.pelvaFen.ui.interfaces;

public interface IInfoPanelTouchListener {

    void openPanel();

    void closePanel();
}
