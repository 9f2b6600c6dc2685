/*
 * Declares a suspendable execute taking a map, two transport handlers and continuation.
 */
package app.config;

import transport.SpecialTransportHandler;

import java.util.Map;

import kotlin.coroutines.Continuation;

public interface Processor {
    Object execute(Map cache, SpecialTransportHandler jaldaToHandler, SpecialTransportHandler jaldaToHandler2, Continuation it);
}
