package org.zennoren.plugins.securityapp.investigations.ai.service;

import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

/**
 * Builds the retryer of calls to the AI proxy: a call that fails with an IOException is tried
 * again, at most three times in all, one second apart.
 */
public class AIProxyCallsRetryerBuilder {
    public Retryer<Response> buildRetryer() {
        return RetryerBuilder.<Response>newBuilder()
                .retryIfExceptionOfType(IOException.class)
                .withWaitStrategy(WaitStrategies.fixedWait(1, TimeUnit.SECONDS))
                .withStopStrategy(StopStrategies.stopAfterAttempt(3))
                .build();
    }
}
