/*
 * What a record field means: its units, a short description, an optional spec (where the value
 * comes from, or null) and notes.
 */
package com.lanmeno.log.model.api;

import java.util.List;

public record FieldDescription(LogUnits units, String shortDescription, String fieldSpec, List<String> notes) {
}
