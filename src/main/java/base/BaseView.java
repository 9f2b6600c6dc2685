package base;

/**
 * Marker of the screen contracts in com.zenrenix.taxophone.ui (what a screen's presenter offers its
 * activity); each contract declares its own members.
 */
public interface BaseView {
}
