/*
 * Fetches bundle archives, the bundle index and release notes from the Illuminate Hub over HTTP,
 * with a license token header on each request. Which bundle variant is requested, and which index
 * entries are kept, depend on cloud mode and on the licenses the license manager reports. Each
 * fetch builds a URL from the base URI, sends it through buildRequest, and turns an unsuccessful
 * response or an I/O failure into IlluminateHubClientException. License state is queried again on
 * every call. Prerelease bundles are kept only when a feature flag is set at construction.
 */
package org.zennoren.plugins.illuminate.illuminatehub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.joschi.jadconfig.util.Duration;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndex;
import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndexEntry;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubReleaseNotes;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.graylog2.Configuration;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class IlluminateHubClientImpl implements IlluminateHubClient {
    private static final Logger LOG = LoggerFactory.getLogger(IlluminateHubClientImpl.class);
    public static final String FEATURE_FLAG = "illuminate_hub_show_prerelease";
    private static final String ENTERPRISE_LICENSE_HEADER = "X-GraylogEnterpriseLicense";

    public static final String CLOUD_OPERATIONS_LOCATION = "cloud_operations";
    public static final String STANDARD_OPERATIONS_LOCATION = "standard_operations";
    public static final String CLOUD_SECURITY_LOCATION = "cloud_security";
    public static final String STANDARD_SECURITY_LOCATION = "standard_security";
    public static final String OPEN_LOCATION = "open";

    // 5 GiB
    public static final long MIN_PAID_TRAFFIC_LIMIT = 5368709120L;

    private final URI baseUri;
    private final URI indexUri;
    private final Configuration configuration;
    private final LicenseManager licenseManager;
    private final ObjectMapper objectMapper;
    private final OkHttpClient httpClient;
    private final boolean showPrerelease;

    @Inject
    public IlluminateHubClientImpl(final FeatureFlags featureFlags,
                                   final Configuration configuration,
                                   final LicenseManager licenseManager,
                                   final ObjectMapper objectMapper,
                                   final OkHttpClient httpClient,
                                   @Named("illuminate_hub_base_uri") final URI baseUri,
                                   @Named("illuminate_hub_http_connect_timeout") final Duration connectTimeout,
                                   @Named("illuminate_hub_index_base") final String indexBase) {
        this.baseUri = baseUri;
        // Plain string concatenation with no separator added, so the slash between base and index
        // path must come from one of the two values.
        this.indexUri = URI.create(baseUri + indexBase);
        this.configuration = configuration;
        this.licenseManager = licenseManager;
        this.objectMapper = objectMapper;
        // Derived client, so redirect and timeout settings apply here without changing the
        // injected client.
        this.httpClient = httpClient.newBuilder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(connectTimeout.getQuantity(), connectTimeout.getUnit())
                .build();
        // The flag must both appear among the flag names, compared in lower case, and be on. It is
        // read once, so later flag changes are not seen by this instance.
        showPrerelease = featureFlags.getAll().keySet().stream()
                .map(StringUtils::toLowerCase)
                .anyMatch(s -> s.equals(FEATURE_FLAG)) && featureFlags.isOn(FEATURE_FLAG);
    }

    @Override
    public InputStream getBundle(final String version) {
        final String formattedVersion = stripVersionMetadata(version);
        final Request bundleRequest = buildRequest(getBundleUrl(formattedVersion));
        try (Response response = this.httpClient.newCall(bundleRequest).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                // The whole body is read into memory because try-with-resources closes the
                // response, and its live stream with it, when this method returns.
                return IOUtils.toBufferedInputStream(response.body().byteStream());
            } else {
                // If reading the error body fails, the IOException goes to the catch below and the
                // generic message is thrown instead.
                throw new IlluminateHubClientException(formatExceptionError("Illuminate bundle", bundleRequest, response));
            }
        } catch (IOException e) {
            throw new IlluminateHubClientException(f("Unable to retrieve Illuminate bundle with version [%s] from Illuminate Hub.",
                    formattedVersion), e);
        }
    }

    @Override
    public BundleIndex getIndex() {
        final Request indexRequest = buildRequest(getIndexUrl());
        try (Response response = this.httpClient.newCall(indexRequest).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                final BundleIndex bundleIndex = this.objectMapper.readValue(response.body().bytes(), BundleIndex.class);
                // The index is filtered before returning, so callers only see entries allowed by
                // the license, deployment and prerelease settings.
                return getFilteredIndex(bundleIndex);
            } else {
                throw new IlluminateHubClientException(formatExceptionError("bundle index", indexRequest, response));
            }
        } catch (IOException e) {
            throw new IlluminateHubClientException("Unable to retrieve bundle index from Illuminate Hub.", e);
        }
    }

    @Override
    public HubReleaseNotes getReleaseNotes(final String version) {
        final String formattedVersion = stripVersionMetadata(version);
        final Request releaseNotesRequest = buildRequest(getReleaseNotesUrl(formattedVersion));
        try (Response response = this.httpClient.newCall(releaseNotesRequest).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                return this.objectMapper.readValue(response.body().bytes(), HubReleaseNotes.class);
            } else {
                throw new IlluminateHubClientException(formatExceptionError("release notes", releaseNotesRequest, response));
            }
        } catch (IOException e) {
            throw new IlluminateHubClientException("Unable to retrieve release notes from Illuminate Hub.", e);
        }
    }

    private static String formatExceptionError(final String resource, final Request request, final Response response) throws IOException {
        // The response body is decoded as UTF-8, or left empty when there is none.
        return f("Unable to retrieve [%s] from Illuminate Hub with URL [%s]. Response code [%s] Body [%s].",
                resource,
                request.url(),
                response.code(),
                response.body() != null ? new String(response.body().bytes(), StandardCharsets.UTF_8) : "");
    }

    @Override
    public boolean hasValidLicense() {
        // Turns an IlluminateHubClientException from validateLicenses into false.
        try {
            validateLicenses();
            return true;
        } catch (IlluminateHubClientException e) {
            return false;
        }
    }

    @VisibleForTesting
    public BundleIndex getFilteredIndex(final BundleIndex bundleIndex) {
        // Each entry must pass isValidType and, unless prereleases are shown, must not be a
        // prerelease; the result is a new index holding only these bundles.
        final List<BundleIndexEntry> filteredBundles = bundleIndex.bundles()
                .stream()
                .filter(this::isValidType)
                .filter((b) -> showPrerelease ? true : !b.prerelease())
                .toList();

        return BundleIndex.Builder.create()
                .bundles(filteredBundles)
                .build();
    }

    @VisibleForTesting
    public void validateLicenses() {
        // Cloud deployments skip every license check.
        if (isCloud()) {
            return;
        }

        // At least one of the enterprise or security licenses must be valid.
        if (!licenseManager.hasValidLicense(URI.create("/license/enterprise")) &&
                !licenseManager.hasValidLicense(URI.create("/license/security"))) {
            throw new IlluminateHubClientException("Illuminate Hub access is not allowed without a valid license.");
        }

        final Optional<LicenseStatus> enterpriseStatus = licenseManager.getLicenseStatus(URI.create("/license/enterprise"));
        final Optional<LicenseStatus> securityStatus = licenseManager.getLicenseStatus(URI.create("/license/security"));

        // At least one present status must also be draw-down or have a limit of at least 5 GiB.
        // For example, an enterprise limit of 2 GiB and no security status ends in the
        // free-license exception.
        if ((!enterpriseStatus.isEmpty() &&
                (enterpriseStatus.get().license().isDrawDownLicense() ||
                        enterpriseStatus.get().trafficLimit() >= MIN_PAID_TRAFFIC_LIMIT)) ||
                !securityStatus.isEmpty() &&
                        (securityStatus.get().license().isDrawDownLicense() ||
                                securityStatus.get().trafficLimit() >= MIN_PAID_TRAFFIC_LIMIT)) {
            return;
        }

        throw new IlluminateHubFreeLicenseException("Illuminate Hub access is not allowed with a free license.");
    }

    private boolean isValidType(final BundleIndexEntry bundleIndexEntry) {
        // Licensed: the entry must match both the deployment (cloud or standard) and the license
        // kind (security or operations); unlicensed: only OPEN entries pass. For example, a
        // standard node with a security license keeps only STANDARD_SECURITY. In cloud
        // hasValidLicense is true, so OPEN entries are dropped.
        return (hasValidLicense() && isValidCloudType(bundleIndexEntry) && isValidSecurityType(bundleIndexEntry))
                || (!hasValidLicense() && (bundleIndexEntry.type() == BundleIndexEntry.Type.OPEN));
    }

    private boolean isValidCloudType(final BundleIndexEntry bundleIndexEntry) {
        final BundleIndexEntry.Type bundleType = bundleIndexEntry.type();
        // OPEN entries never pass this check.
        return (isCloud() && (bundleType == BundleIndexEntry.Type.CLOUD_OPERATIONS || bundleType == BundleIndexEntry.Type.CLOUD_SECURITY))
                || (!isCloud() && (bundleType == BundleIndexEntry.Type.STANDARD_OPERATIONS || bundleType == BundleIndexEntry.Type.STANDARD_SECURITY));
    }

    private boolean isValidSecurityType(final BundleIndexEntry bundleIndexEntry) {
        final BundleIndexEntry.Type bundleType = bundleIndexEntry.type();
        // With a security license only security types pass; without one only operations types
        // pass.
        return (hasSecurityLicense() && (bundleType == BundleIndexEntry.Type.STANDARD_SECURITY || bundleType == BundleIndexEntry.Type.CLOUD_SECURITY))
                || (!hasSecurityLicense() && (bundleType == BundleIndexEntry.Type.STANDARD_OPERATIONS || bundleType == BundleIndexEntry.Type.CLOUD_OPERATIONS));
    }

    private boolean isCloud() {
        return this.configuration.isCloud();
    }

    private boolean hasSecurityLicense() {
        return this.licenseManager.hasValidLicense(URI.create("/license/security"));
    }

    @VisibleForTesting
    public Request buildRequest(final URL url) {
        final Request.Builder requestBuilder = new Request.Builder().url(url);
        final String licenseToken = getLicenseToken();
        // Without a token the request is still built, just without the license header.
        if (licenseToken != null) {
            requestBuilder.addHeader(ENTERPRISE_LICENSE_HEADER, licenseToken);
        } else {
            LOG.debug("A valid license was not found.");
        }

        return requestBuilder.build();
    }

    @VisibleForTesting
    public String getLicenseToken() {
        // The enterprise token takes precedence; the security token is the fallback, and null is
        // returned when neither exists.
        final Optional<String> enterpriseToken = this.licenseManager.getToken(LicenseConstants.LICENSE_ENTERPRISE_URI);
        if (enterpriseToken.isPresent()) {
            return enterpriseToken.get();
        }
        LOG.debug("A valid Enterprise license was not found. Attempting to retrieve Security license");
        return this.licenseManager.getToken(LicenseConstants.LICENSE_SECURITY_URI).orElse(null);
    }

    @VisibleForTesting
    public URL getBundleUrl(final String formattedVersion) {
        // Cloud picks only between security and operations, with no open variant; standard falls
        // back to open when unlicensed. For example, version 5.1.0 on a standard node with a
        // security license gives base + "5.1.0/standard_security".
        final String type;
        if (this.isCloud()) {
            if (hasSecurityLicense()) {
                type = CLOUD_SECURITY_LOCATION;
            } else {
                type = CLOUD_OPERATIONS_LOCATION;
            }
        } else {
            if (!hasValidLicense()) {
                type = OPEN_LOCATION;
            } else if (hasSecurityLicense()) {
                type = STANDARD_SECURITY_LOCATION;
            } else {
                type = STANDARD_OPERATIONS_LOCATION;
            }
        }
        try {
            return new URL(this.baseUri + formattedVersion + "/" + type);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private URL getIndexUrl() {
        try {
            // toURL throws IllegalArgumentException for a non-absolute URI; both failures are
            // rethrown unchecked.
            return this.indexUri.toURL();
        } catch (MalformedURLException | IllegalArgumentException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private URL getReleaseNotesUrl(final String version) {
        try {
            // Appended directly to the base URI, so the base must end with a slash for the path to
            // join correctly.
            return new URL(this.baseUri + "release-notes/" + version);
        } catch (MalformedURLException | IllegalArgumentException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private String stripVersionMetadata(final String illuminateVersion) {
        // Drops build metadata after '+', e.g. "5.1.0+build7" becomes "5.1.0"; a version without
        // '+' is returned unchanged.
        final int startMetadata = illuminateVersion.indexOf('+');
        String version = illuminateVersion;
        if (startMetadata != -1) {
            version = version.substring(0, startMetadata);
        }

        return version;
    }
}
