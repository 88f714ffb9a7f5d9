// Plain stand-in for the Google mobile ads SDK, which the registries here do not serve.
package com.google.ads.mediation.admob;

/**
 * Only names the adapter whose network extras a request carries.
 */
public final class AdMobAdapter {
}
