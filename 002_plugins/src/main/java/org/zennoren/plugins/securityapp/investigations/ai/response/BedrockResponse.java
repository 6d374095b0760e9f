package org.zennoren.plugins.securityapp.investigations.ai.response;

/**
 * The AI proxy's answer to a prompt.
 */
@Deprecated
public record BedrockResponse() {
}
