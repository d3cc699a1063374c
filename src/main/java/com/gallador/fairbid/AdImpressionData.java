package com.gallador.fairbid;

import com.fyber.fairbid.ads.ImpressionData;

/**
 * A plain copy of FairBid impression data that is handed to the native adShown and adFailedToShow
 * hooks.
 */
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

    public static AdImpressionData FromFyberImpressionData(ImpressionData data)
    {
        AdImpressionData amzData = new AdImpressionData();

        if (data.getAdvertiserDomain() != null)
        {
            amzData.advertiserDomain = data.getAdvertiserDomain();
        }

        if (data.getCampaignId() != null)
        {
            amzData.campaignId = data.getCampaignId();
        }

        if (data.getCountryCode() != null)
        {
            amzData.countryCode = data.getCountryCode();
        }

        if (data.getCreativeId() != null)
        {
            amzData.creativeId = data.getCreativeId();
        }

        // Currency is copied without a null check, so it can be null, unlike the other string
        // fields.
        amzData.currency = data.getCurrency();

        if (data.getDemandSource() != null)
        {
            amzData.demandSource = data.getDemandSource();
        }

        amzData.netPayout = data.getNetPayout();

        if (data.getNetworkInstanceId() != null)
        {
            amzData.networkInstanceId = data.getNetworkInstanceId();
        }

        if (data.getImpressionId() != null)
        {
            amzData.impressionId = data.getImpressionId();
        }

        if (data.getRenderingSdk() != null)
        {
            amzData.renderingSdk = data.getRenderingSdk();
        }

        if (data.getRenderingSdkVersion() != null)
        {
            amzData.renderingSdkVersion = data.getRenderingSdkVersion();
        }

        // Both enums are sent as ordinals, so native code depends on their declaration order; for
        // example, the third constant arrives as 2.
        amzData.placementType = data.getPlacementType().ordinal();
        amzData.priceAccuracy = data.getPriceAccuracy().ordinal();

        return amzData;
    }

    /**
     * These empty-string defaults stand whenever FairBid returns null for the matching field.
     */
    public String  demandSource = "";
    public String  renderingSdk = "";
    public String  renderingSdkVersion = "";
    public String  networkInstanceId = "";
    public String  countryCode = "";
    public String  advertiserDomain = "";
    public String  creativeId = "";
    public String  campaignId = "";
    public String  currency;
    public String  impressionId = "";
    public double  netPayout;
    public int     placementType;
    public int     priceAccuracy;
}
