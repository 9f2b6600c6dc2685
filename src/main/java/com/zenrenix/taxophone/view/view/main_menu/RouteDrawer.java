/*
 * Interface through which the main menu hides, clears and redraws the order route drawn on its
 * map.
 */
package com.zenrenix.taxophone.view.view.main_menu;

/**
 * Draws the order route on the map behind the main menu. The menu hides the route while the
 * auction is shown and resets and redraws it when it returns to the main screen.
 */
public interface RouteDrawer {
    void resetRoute();

    void setRouteVisible(boolean visible);

    void redrawRoute();
}
