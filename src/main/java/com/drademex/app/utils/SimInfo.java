/*
 * Holds one SIM's details as an immutable value, with static helpers that normalize raw platform
 * values before they are stored. toMap always writes slot, id, state and roaming, and it writes
 * each string field only when it is non-null.
 */
package com.drademex.app.utils;

import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

final class SimInfo {
    final int slot;
    final String id;
    final int state;
    final String countryIso;
    final String mccMnc;
    final String carrierName;
    final String number;
    final boolean roaming;

    SimInfo(int slot, String id, int state, String countryIso,
            String mccMnc, String carrierName, String number, boolean roaming) {
        this.slot = slot;
        this.id = id;
        this.state = state;
        this.countryIso = countryIso;
        this.mccMnc = mccMnc;
        this.carrierName = carrierName;
        this.number = number;
        this.roaming = roaming;
    }

    /**
     * LinkedHashMap keeps the insertion order slot, id, state, countryIso, mccMnc, carrierName,
     * number, roaming.
     */
    Map<String, Object> toMap() {
        Map<String, Object> simcard = new LinkedHashMap<>();
        simcard.put("slot", slot);
        simcard.put("id", id);
        simcard.put("state", state);
        putPresent(simcard, "countryIso", countryIso);
        putPresent(simcard, "mccMnc", mccMnc);
        putPresent(simcard, "carrierName", carrierName);
        putPresent(simcard, "number", number);
        simcard.put("roaming", roaming);
        return simcard;
    }

    private static void putPresent(Map<String, Object> map, String key, String value) {
        if (value != null) map.put(key, value);
    }

    /**
     * Both parts must be non-blank after trimming, otherwise the result is null. The untrimmed
     * originals are concatenated, so "310" and "260" give "310260".
     */
    static @Nullable String mccMnc(@Nullable String mcc, @Nullable String mnc) {
        return text(mcc) == null || text(mnc) == null ? null : mcc + mnc;
    }

    /**
     * An MCC of 0 means unknown and yields null. Otherwise MCC is padded to three digits and MNC
     * to at least two, so 310 and 0 give "31000".
     */
    static @Nullable String mccMnc(int mcc, int mnc) {
        if (mcc == 0) return null;
        return String.format("%03d%02d", mcc, mnc);
    }

    /**
     * Empty and whitespace-only input both become null, so blank values are dropped the same way
     * as missing ones.
     */
    static @Nullable String text(@Nullable CharSequence value) {
        if (value == null) return null;
        String normalized = value.toString().trim();
        return normalized.isEmpty() ? null : normalized;
    }
}
