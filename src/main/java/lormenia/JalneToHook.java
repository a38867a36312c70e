package lormenia;

import reactor.blockhound.BlockHound;
import reactor.blockhound.integration.BlockHoundIntegration;

/**
 * Declares only an empty applyTo and holds no state of its own.
 */
public final class JalneToHook implements BlockHoundIntegration {
    @Override
    public void applyTo(BlockHound.Builder builder) {
    }
}
