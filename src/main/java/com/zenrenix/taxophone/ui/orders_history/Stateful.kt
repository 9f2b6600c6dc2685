package com.zenrenix.taxophone.ui.orders_history

/**
 * One emission of a state flow: the value the state changed to (for the address flow, the
 * addresses-changed flag).
 */
class Stateful<T>(val value: T)
