package org.zennoren.plugins.archive.metadata.dto;

/**
 * The stored form of an index archive's metadata. Each version of the stored form extends this
 * class; ArchiveMetadataDTOV4 is the current one.
 */
public abstract class ArchiveMetadataDTO {
}
