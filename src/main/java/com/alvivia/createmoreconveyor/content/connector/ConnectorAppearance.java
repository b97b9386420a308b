package com.alvivia.createmoreconveyor.content.connector;

import com.alvivia.createmoreconveyor.content.items.ConnectorType;

import java.util.Objects;

/**
 * The render state of a connector: its type and the key of the variant it currently wears.
 *
 * <p>Both parts are plain values. The variant is only resolved through the type when
 * needed ({@link #variant()}). A null or blank variant key falls back to
 * {@link ConnectorType#defaultVariantKey()}.
 */
public record ConnectorAppearance(ConnectorType type, String variantKey) {

    /**
     * The type must be non-null. A null or blank key is replaced here, so withVariant(null) yields
     * the default appearance.
     */
    public ConnectorAppearance {
        Objects.requireNonNull(type, "type");
        if (variantKey == null || variantKey.isBlank()) {
            variantKey = type.defaultVariantKey();
        }
    }

    /** The default appearance of a type. */
    public static ConnectorAppearance of(ConnectorType type) {
        return new ConnectorAppearance(type, type.defaultVariantKey());
    }

    // ── Resolved variant ────────────────────────────────────────────

    /** The type's variant registered for {@link #variantKey()}. */
    public ConnectorVariant variant() {
        return type.variant(variantKey);
    }

    /** Index of the current variant within the type's variants. */
    public int variantIndex() {
        return type.variantIndex(variantKey);
    }

    /** The same appearance with the variant key replaced. */
    public ConnectorAppearance withVariant(String newKey) {
        return new ConnectorAppearance(type, newKey);
    }

    /** Cycles to the type's next variant. */
    public ConnectorAppearance cycle() {
        // The index is resolved from the stored key first, so cycling starts from whatever variant
        // the key names.
        return new ConnectorAppearance(type, type.nextVariantKey(variantIndex()));
    }

    /** Whether this is the chain type with its first variant, the default for storage. */
    public boolean isDefaultForStorage() {
        // True only for CHAIN at index 0; any other CHAIN variant counts as non-default.
        return type == ConnectorType.CHAIN && variantIndex() == 0;
    }
}
