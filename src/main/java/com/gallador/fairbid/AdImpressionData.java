/*
 * Copies the fields of a FairBid ImpressionData into a plain object with public fields and
 * getters, so impression details can be handed to native callbacks such as adShown and
 * adFailedToShow. FromFyberImpressionData is the only builder. Text fields that come back null
 * keep their empty-string default, while the two enum fields are flattened to their ordinal ints.
 */
package com.gallador.fairbid;

import com.fyber.fairbid.ads.ImpressionData;

public class AdImpressionData
{
    public String  getAdvertiserDomain()           { return advertiserDomain; }
    public String  getCampaignId()                 { return campaignId; }
    public String  getCountryCode()                { return countryCode; }
    public String  getCreativeId()                 { return creativeId; }
    public String  getCurrency()                   { return currency; }
    public String  getDemandSource()               { return demandSource; }
    public String  getImpressionId()               { return impressionId; }
    public double  getNetPayout()                  { return netPayout; }
    public String  getNetworkInstanceId()          { return networkInstanceId; }
    public int     getPlacementType()              { return placementType;}
    public int     getPriceAccuracy()              { return priceAccuracy;}
    public String  getRenderingSdk()               { return renderingSdk; }
    public String  getRenderingSdkVersion()        { return renderingSdkVersion; }

    /**
     * Each null-checked field is left as "" when the source value is null, so readers of those
     * fields never see null.
     */
    public static AdImpressionData FromFyberImpressionData(ImpressionData data)
    {
        AdImpressionData adData = new AdImpressionData();

        if (data.getAdvertiserDomain() != null)
        {
            adData.advertiserDomain = data.getAdvertiserDomain();
        }

        if (data.getCampaignId() != null)
        {
            adData.campaignId = data.getCampaignId();
        }

        if (data.getCountryCode() != null)
        {
            adData.countryCode = data.getCountryCode();
        }

        if (data.getCreativeId() != null)
        {
            adData.creativeId = data.getCreativeId();
        }

        // Currency is not null-checked and its field has no default, so a null currency from the
        // source stays null here.
        adData.currency = data.getCurrency();

        if (data.getDemandSource() != null)
        {
            adData.demandSource = data.getDemandSource();
        }

        // Copied as a raw double, with no rounding or currency conversion.
        adData.netPayout = data.getNetPayout();

        if (data.getNetworkInstanceId() != null)
        {
            adData.networkInstanceId = data.getNetworkInstanceId();
        }

        if (data.getImpressionId() != null)
        {
            adData.impressionId = data.getImpressionId();
        }

        if (data.getRenderingSdk() != null)
        {
            adData.renderingSdk = data.getRenderingSdk();
        }

        if (data.getRenderingSdkVersion() != null)
        {
            adData.renderingSdkVersion = data.getRenderingSdkVersion();
        }

        // Each enum value becomes its position in the enum's declaration, so the first constant
        // gives 0 and the third gives 2. The native side must read these with the same ordering.
        adData.placementType = data.getPlacementType().ordinal();
        adData.priceAccuracy = data.getPriceAccuracy().ordinal();

        return adData;
    }

    public String  demandSource = "";
    public String  renderingSdk = "";
    public String  renderingSdkVersion = "";
    public String  networkInstanceId = "";
    public String  countryCode = "";
    public String  advertiserDomain = "";
    public String  creativeId = "";
    public String  campaignId = "";
    /**
     * This is the only String field without a "" default, because the builder always overwrites
     * it.
     */
    public String  currency;
    public String  impressionId = "";
    /**
     * Stays at zero until the builder copies the payout.
     */
    public double  netPayout;
    public int     placementType;
    public int     priceAccuracy;
}
