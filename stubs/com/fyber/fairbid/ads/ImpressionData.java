/*
 * Stand-in for FairBid's impression data (com.fyber.fairbid.ads.ImpressionData): what is known of
 * one rewarded ad, worked out by Rewarded from the request and the ad network's offer that filled
 * it. Fields the network did not tell are null.
 */
package com.fyber.fairbid.ads;

import java.util.Locale;
import java.util.UUID;

public final class ImpressionData {
    public enum PlacementType { BANNER, INTERSTITIAL, REWARDED }

    /** How sure netPayout is: none given, estimated, or the winning bid's own price. */
    public enum PriceAccuracy { UNDISCLOSED, PREDICTED, PROGRAMMATIC }

    private final String impressionId = UUID.randomUUID().toString();
    private final String countryCode;
    private final PlacementType placementType;
    private final PriceAccuracy priceAccuracy;
    private final Rewarded.Offer offer;

    ImpressionData(PlacementType placementType, Rewarded.Offer offer) {
        String country = Locale.getDefault().getCountry();
        this.countryCode = country.isEmpty() ? null : country;
        this.placementType = placementType;
        this.offer = offer;
        this.priceAccuracy = offer.netPayout == 0 ? PriceAccuracy.UNDISCLOSED
                : offer.estimated ? PriceAccuracy.PREDICTED : PriceAccuracy.PROGRAMMATIC;
    }

    public String getImpressionId() { return impressionId; }
    public String getCountryCode() { return countryCode; }
    public PlacementType getPlacementType() { return placementType; }
    public PriceAccuracy getPriceAccuracy() { return priceAccuracy; }
    public double getNetPayout() { return offer.netPayout; }
    public String getCurrency() { return offer.currency; }
    public String getDemandSource() { return offer.demandSource; }
    public String getNetworkInstanceId() { return offer.networkInstanceId; }
    public String getRenderingSdk() { return offer.renderingSdk; }
    public String getRenderingSdkVersion() { return offer.renderingSdkVersion; }
    public String getAdvertiserDomain() { return offer.advertiserDomain; }
    public String getCampaignId() { return offer.campaignId; }
    public String getCreativeId() { return offer.creativeId; }
}
