// Stand-in for the host's one-off background job, run by the SystemJobManager.
package org.graylog2.system.jobs;

public abstract class SystemJob {
    public abstract void execute();

    public abstract void requestCancel();

    public abstract int getProgress();

    public abstract int maxConcurrency();

    public abstract boolean providesProgress();

    public abstract boolean isCancelable();

    public abstract String getDescription();

    public abstract String getClassName();

    public String getInfo() {
        return getDescription();
    }
}
