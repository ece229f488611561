/*
 * Enumerates four entity kinds in the order Units, Scenarios, Chains and Assets, and keeps an
 * EnumEntries list built from values().
 */
package app.assets;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/**
 * Kinds of entity.
 */
public enum EntityKind {
    Units,
    Scenarios,
    Chains,
    Assets;

    @NotNull private static final EnumEntries entries = EnumEntriesKt.enumEntries((Enum[]) values());
}
