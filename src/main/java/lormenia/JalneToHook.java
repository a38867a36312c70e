package lormenia;

import reactor.blockhound.integration.BlockHoundIntegration;

/**
 * Declares no members and holds no state of its own.
 */
public final class JalneToHook implements BlockHoundIntegration {
}
