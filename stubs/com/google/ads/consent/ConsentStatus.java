// Stand-in for the ads consent library (an ad service, not rebuilt here): the consent choices.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
