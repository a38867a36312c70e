package jalneto;

import reactor.blockhound.integration.BlockHoundIntegration;

/**
 * Declares no members of its own; it only implements BlockHoundIntegration.
 */
public final class JalneToRegistrar implements BlockHoundIntegration {
}
