package jalneto;

import reactor.blockhound.BlockHound;
import reactor.blockhound.integration.BlockHoundIntegration;

/**
 * Implements BlockHoundIntegration with a configuration that adds nothing.
 */
public final class JalneToRegistrar implements BlockHoundIntegration {

    @Override
    public void applyTo(BlockHound.Builder builder) {
    }
}
