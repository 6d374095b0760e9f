package com.dravator.util;

import com.dravator.generated.BuildInfo;

import java.util.Optional;
import java.util.Properties;

/**
 * The commit facts recorded at build time in {@link BuildInfo}.
 */
public final class CommitInfo
{
	private CommitInfo()
	{
	}

	/**
	 * Each recorded fact under its name; facts not recorded are left out. Empty when none was
	 * recorded.
	 */
	public static Optional<Properties> getProperties()
	{
		final Properties props = new Properties();
		BuildInfo.GIT_COMMIT_SHORT.ifPresent(v -> props.put("git_commit_short", v));
		BuildInfo.GIT_COMMIT_TIME.ifPresent(v -> props.put("git_commit_time", v));
		BuildInfo.GIT_COMMIT_AUTHOR_NAME.ifPresent(v -> props.put("git_commit_author_name", v));
		BuildInfo.GIT_COMMIT_AUTHOR_EMAIL.ifPresent(v -> props.put("git_commit_author_email", v));
		BuildInfo.GIT_DIRTIED_COMMIT_SHORT.ifPresent(v -> props.put("git_dirtied_commit_short", v));
		BuildInfo.BUILD_USER.ifPresent(v -> props.put("build_user", v));
		BuildInfo.BUILD_TIMESTAMP.ifPresent(v -> props.put("build_timestamp", v));
		return props.isEmpty() ? Optional.empty() : Optional.of(props);
	}
}
