/*
 * Stand-in for the outside API type io.papermc.paper.registry.RegistryBuilderFactory, written from the plugin's calls; not the real library.
 */
package io.papermc.paper.registry;

/**
 * Hands out the builder of a registry value.
 *
 * @param <T> the value built
 * @param <B> the builder type
 */
@FunctionalInterface
public interface RegistryBuilderFactory<T, B> {

    /** A builder with nothing set yet. */
    B empty();
}
