// Stand-in for Google's User Messaging Platform (com.google.android.ump), which cannot be had here.
package com.google.android.ump;

public final class ConsentRequestParameters {
    public static final class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
