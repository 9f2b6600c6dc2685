/*
 * Empty abstract base; concrete subclasses must supply ITitled's methods themselves.
 */
package address.model;

import com.zenrenix.taxophone.utils.ITitled;

public abstract class TitledBase implements ITitled { }
