package org.zennoren.plugins.datatiering.rollover;

/**
 * Thrown when the repository is still busy with the snapshot of another index; names that index.
 */
public class RunningRolloverException extends RuntimeException {
    private final String index;
    private final String repository;

    public RunningRolloverException(String index, String repository) {
        super("Rollover of index <" + index + "> into repository <" + repository + "> is still running");
        this.index = index;
        this.repository = repository;
    }

    public String getIndex() {
        return index;
    }

    public String getRepository() {
        return repository;
    }
}
