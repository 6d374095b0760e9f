/*
 * Asset kind for machines: it wraps an AssetDto and reads the dto's details as machine details,
 * which hold lists of host names, IP addresses and MAC addresses. The nested Factory builds one
 * from a dto.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A machine, known by its host names, IP addresses and MAC addresses.
 */
public class MachineAsset extends Asset {
    public static final String TYPE = "machine";

    public MachineAsset(AssetDto dto) {
        super(dto);
    }

    @Override
    public Details getAssetDetails() {
        // The cast throws ClassCastException when the dto holds details of another asset kind.
        return (Details) dto.details();
    }

    public record Details(@JsonProperty("hostnames") List<String> hostnames,
                          @JsonProperty("ip_addresses") List<String> ipAddresses,
                          @JsonProperty("mac_addresses") List<String> macAddresses) implements Asset.Details {
        /**
         * Writes a fixed "type" field into the serialized details, so stored details carry the
         * machine kind.
         */
        @Override
        @JsonProperty("type")
        public String type() {
            return TYPE;
        }
    }

    public static class Factory implements Asset.Factory {
        @Override
        public MachineAsset create(AssetDto dto) {
            return new MachineAsset(dto);
        }
    }
}
