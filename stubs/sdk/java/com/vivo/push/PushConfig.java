// Stand-in for the Vivo Push SDK (com.vivo.push), which Maven Central does not serve.
// Written from this project's calls only: the settings handed to PushClient.initialize.
package com.vivo.push;

public final class PushConfig {

    public static final class Builder {
        private boolean agreePrivacyStatement;

        public Builder agreePrivacyStatement(boolean agree) {
            agreePrivacyStatement = agree;
            return this;
        }

        public PushConfig build() {
            return new PushConfig(agreePrivacyStatement);
        }
    }

    final boolean agreePrivacyStatement;

    private PushConfig(boolean agreePrivacyStatement) {
        this.agreePrivacyStatement = agreePrivacyStatement;
    }
}
